/*
 * Lists every file a launcher skin needs and the game-data entry each one is taken from, for the
 * classic and the Reforged look. items(reforged) builds a fresh ordered list of Item records: a
 * few entries that differ by skin, a shared block, then the classic or the Reforged block, then a
 * shared tail. Each Item pairs an output file name with a source path and a Kind that says how the
 * source is read; WEB images also carry a slice width and a centre flag. Helpers such as
 * portraitFile, badge, buttonFile and raceIcon build names by the same rules the lists use, so
 * other code can find the files they name. revision hashes the list, and Palette and PortraitGroup
 * give each skin's colours and portrait grouping.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.GraphicsSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The files the launcher's menus are drawn with, for the classic and the
 * Reforged look, and the game data each of them is taken from.
 */
public final class SkinArt {

	/**
	 * Skin key for the classic look; the Reforged key is REFORGED, also reachable as
	 * REFORGED_SKIN.
	 */
	public static final String CLASSIC_SKIN = "classic";

	/**
	 * Also the name of the MARK item that items adds with the Reforged home screen image as its
	 * path, so the one string is both a skin key and that item's name.
	 */
	public static final String REFORGED = "reforged";

	// --- Files ---------------------------------------------------------------

	public static final String BACKGROUND = "background.jpg";

	/**
	 * Every .9.png name here comes from an EDGE item in the classic list, or under Reforged from a
	 * WEB item with a non-zero slice; SLIDER_BORDER is the exception and stays EDGE in both skins.
	 */
	public static final String BUTTON_BORDER = "button-border.9.png";

	/**
	 * Only the classic list supplies the three button backgrounds; the Reforged list has only the
	 * border images for the normal, down and disabled states.
	 */
	public static final String BUTTON_BACKGROUND = "button-background.png";

	/**
	 * The green and red button images are added only by reforgedItems, each with a slice of 30 and
	 * the centre flag set.
	 */
	public static final String BUTTON_GREEN = "button-green.png";
	public static final String BUTTON_GREEN_DOWN = "button-green-down.png";

	public static final String BUTTON_BORDER_DOWN = "button-border-down.9.png";
	public static final String BUTTON_BACKGROUND_DOWN = "button-background-down.png";
	public static final String BUTTON_BORDER_DISABLED = "button-border-disabled.9.png";
	public static final String BUTTON_BACKGROUND_DISABLED = "button-background-disabled.png";

	public static final String BUTTON_RED = "button-red.png";
	public static final String BUTTON_RED_DOWN = "button-red-down.png";

	public static final String CHECKBOX = "checkbox.png";
	public static final String CHECKBOX_CHECK = "checkbox-check.png";

	public static final String CHEVRON_RIGHT = "chevron-right.png";
	public static final String CHEVRON_DOWN = "chevron-down.png";
	public static final String CHEVRON_DOWN_DISABLED = "chevron-down-disabled.png";

	public static final String CAMPAIGN_ARROW = "campaign-arrow.png";
	public static final String DIALOG_BACKGROUND = "dialog-background.png";

	public static final String DIALOG_BORDER = "dialog-border.9.png";
	/**
	 * Both click sounds are COPY items taken from the game data as they are, in both skins.
	 */
	public static final String CLICK = "click.ogg";
	public static final String CLICK_BIG = "click-big.ogg";

	public static final String EDIT_BACKGROUND = "edit-background.png";
	public static final String EDIT_BORDER = "edit-border.9.png";

	/**
	 * FONT and FONT_GLOBAL are in the shared block; FONT_MASTER and FONT_BOLD are added only for
	 * Reforged.
	 */
	public static final String FONT = "frizqt.ttf";
	public static final String FONT_GLOBAL = "blizzardglobal.ttf";
	public static final String FONT_MASTER = "master.ttf";
	public static final String FONT_BOLD = "master-bold.ttf";
	/**
	 * Names of MARK items whose paths come from GraphicsSet, added in both skins.
	 */
	public static final String GRAPHICS_HD = "graphics-hd";
	public static final String GRAPHICS_DE = "graphics-de";

	public static final String GLOWSTAR = "glowstar.png";
	public static final String PANEL_BORDER = "panel-border.9.png";
	public static final String ICON_EDIT = "icon-edit.png";
	public static final String ICON_FILE = "icon-file.png";
	public static final String ICON_UMS = "icon-file-ums.png";
	public static final String ICON_MELEE = "icon-file-melee.png";

	public static final String ICON_FOLDER = "icon-folder.png";
	public static final String ICON_FOLDER_GOLD = "icon-folder-gold.png";
	public static final String ICON_SEARCH = "icon-search.png";

	public static final String KNOB = "knob.png";
	public static final String HOLDER = "holder.png";

	public static final String LOGO_ROC = "logo-roc.png";
	public static final String LOGO_TFT = "logo-tft.png";

	public static final String MINIMAP_UNKNOWN = "minimap-unknown.png";
	/**
	 * Output name of the single MISSIONS item, whose path is MISSION_FOLDER; it exists only in the
	 * Reforged list.
	 */
	public static final String MISSIONS = "missions/index.txt";
	public static final String MISSION_FOLDER = "webui\\loadingscreen\\campaign\\";

	/**
	 * MUSIC is taken from war3XMainScreen.mp3 and MUSIC_ROC from MainScreen.mp3, both as COPY
	 * items in both skins.
	 */
	public static final String MUSIC = "menu-music.mp3";
	public static final String MUSIC_ROC = "menu-music-roc.mp3";

	public static final String PBAR_BACK = "profile-bar-back.png";
	public static final String PBAR_CAP = "profile-bar-cap.png";
	public static final String PBAR_FILL = "profile-bar-fill.png";
	public static final String PBAR_FRAME = "profile-bar-frame.png";

	public static final String PORTRAIT_ACTIVE = "portrait-active.png";
	public static final String PORTRAIT_FRAME = "profile-portrait-frame.png";
	public static final String PORTRAIT_RANDOM = "portrait-random.png";

	public static final float PORTRAIT_RANDOM_FRAME = 0.046875f;
	public static final String QUESTION = "dialog-question.png";
	public static final String RADIO = "radio.png";
	public static final String RADIO_BUTTON = "radio-button.png";
	public static final String RAIL_BACKGROUND = "rail-background.jpg";
	/**
	 * Same string as REFORGED, so comparing a skin key against either constant gives the same
	 * result.
	 */
	public static final String REFORGED_SKIN = REFORGED;
	/**
	 * Only the Reforged list has this file; setupBackground falls back to BACKGROUND for the
	 * classic skin.
	 */
	public static final String SETUP_BACKGROUND = "setup-background.jpg";
	public static final String SLIDER_BACKGROUND = "slider-background.png";
	public static final String SLIDER_BORDER = "slider-border.9.png";
	public static final String SLOT_CLOSED = "slot-closed.png";
	public static final String STRINGS = "strings.txt";
	/**
	 * Both version banners are added only by reforgedItems.
	 */
	public static final String VERSION_CLASSIC = "version-classic.png";
	public static final String VERSION_REFORGED = "version-reforged.png";
	/**
	 * reforgedItems rebuilds these six names from its own banners array with the same
	 * "result-banner-" pattern, not from these constants, so a renamed constant stops matching the
	 * file that list produces.
	 */
	public static final String RESULT_BANNER_HUMAN = "result-banner-human.png";
	public static final String RESULT_BANNER_HORDE = "result-banner-horde.png";
	public static final String RESULT_BANNER_UNDEAD = "result-banner-undead.png";
	public static final String RESULT_BANNER_NIGHTELF = "result-banner-nightelf.png";
	public static final String RESULT_BANNER_FK = "result-banner-fk.png";
	public static final String RESULT_BANNER_RANDOM = "result-banner-random.png";
	public static final String RESULT_DIVIDER = "result-divider.png";
	public static final String RESULT_HEROES = "result-heroes.png";
	public static final String RESULT_STRUCTURES = "result-structures.png";
	public static final String RESULT_UNITS = "result-units.png";
	/**
	 * Ready marks come only from the Reforged list, from the ranked victory and defeat icons.
	 */
	public static final String READY_YES = "ready-yes.png";
	public static final String READY_NO = "ready-no.png";
	/**
	 * DIFFICULTY_NORMAL and CHAPTER_WON are made from the same Reforged source image.
	 */
	public static final String DIFFICULTY_EASY = "difficulty-easy.png";
	public static final String DIFFICULTY_NORMAL = "difficulty-normal.png";
	public static final String DIFFICULTY_HARD = "difficulty-hard.png";
	public static final String HEADER_ORNAMENT = "header-ornament.png";
	public static final String CHAPTER_CINEMATIC = "chapter-cinematic.png";

	public static final String CHAPTER_OPEN = "chapter-open.png";

	public static final String CHAPTER_WON = "chapter-won.png";

	/**
	 * Names of the Reforged versus icons, by race index.
	 */
	private static final String[] RACE_FILES = {"random", "human", "orc", "undead", "nightelf"};

	/**
	 * Index i here must match index i of the races array in items (Human, Orc, Undead, NightElf),
	 * which supplies the symbol each file is made from.
	 */
	public static final String[] RACE_SYMBOLS = {"race-human.png", "race-orc.png", "race-undead.png",
			"race-nightelf.png"};

	public static final String ROW_BACK = "profile-row-back.png";
	public static final String ROW_GOLD = "profile-row-gold.png";
	public static final String ROW_HIGHLIGHT = "row-highlight.png";
	public static final String SECTION_HEADER = "profile-section-header.png";
	public static final String GOLD_LINE = "profile-gold-line.png";
	public static final String CHIP_FRAME = "profile-chip-frame.9.png";

	public static final String ICON_LEADER = "profile-leader.png";

	public static final String SILVER_LINE = "profile-silver-line.png";

	/**
	 * Reforged portraits are the images p001 to p256; id n is taken from p(n+1), so id 0 comes
	 * from p001.png.
	 */
	private static final int REFORGED_PORTRAITS = 256;

	/**
	 * One file to produce: name is the output file, path the source entry, and shown the label for
	 * it.
	 */
	public static final class Item {
		public final String name;
		/**
		 * image and web fill this with the part of the path after its last backslash; item takes
		 * it as given.
		 */
		public final String shown;
		public final Kind kind;
		public final String path;
		/**
		 * Zero except on some WEB borders: 30 for buttons, 90 for the metal frame, 14 for text
		 * fields and 34 for the chip frame.
		 */
		public final int slice;
		/**
		 * Set only on the Reforged button borders (slice 30) and the text-field border (slice 14).
		 */
		public final boolean centre;
		/**
		 * A second path to try for this item, or null.
		 */
		public final String alternative;

		/**
		 * Leaves alternative null; only the Reforged command-button items pass a second path.
		 */
		public Item(final String name, final String shown, final Kind kind, final String path, final int slice,
				final boolean centre) {
			this(name, shown, kind, path, slice, centre, null);
		}

		public Item(final String name, final String shown, final Kind kind, final String path, final int slice,
				final boolean centre, final String alternative) {
			this.name = name;
			this.shown = shown;
			this.kind = kind;
			this.path = path;
			this.slice = slice;
			this.centre = centre;
			this.alternative = alternative;
		}

	}

	/**
	 * How an item's path is read. revision hashes each item's ordinal, so inserting or reordering
	 * constants changes every skin's revision even when no item changed.
	 */
	public enum Kind {
		PLAIN,
		EDGE,
		HOLDER,
		TILES,
		WEB,
		COPY,
		STRINGS,
		MARK,
		POSTER,
		SCENE,
		MISSIONS
	}

	/**
	 * Column and row pairs on a three by three grid: the four edges first, then
	 * the four corners.
	 */
	public static final int[][] EDGE_PLACES = {{0, 1}, {2, 1}, {1, 0}, {1, 2}, {0, 0}, {2, 0}, {0, 2}, {2, 2}};

	/**
	 * Index i is the badge tier in badge(i); its eight entries match the eight ranked badges
	 * reforgedItems adds, so both skins produce mastery-badge-0 to mastery-badge-7. The first two
	 * tiers share one button.
	 */
	private static final String[] CLASSIC_BADGES = {"BTNBlueDragonSpawn", "BTNBlueDragonSpawn", "BTNAzureDragon",
			"BTNRedDragon", "BTNBlackDragon", "BTNSeaWitch", "BTNNagaSeaWitch", "BTNEvilIllidan"};

	/**
	 * Five entries indexed like RACE_FILES, random first, so raceIcon(0) to raceIcon(4) exist in
	 * both skins.
	 */
	private static final String[] CLASSIC_RACE_BUTTONS = {"BTNBlueDragonSpawn", "BTNPeasant", "BTNPeon", "BTNAcolyte",
			"BTNWisp"};

	/**
	 * Classic portrait buttons by group; the first entry of each row is the
	 * group's key.
	 */
	private static final String[][] CLASSIC_PORTRAIT_RACES = {
			{"HUMAN", "BTNHeroPaladin", "BTNHeroArchMage", "BTNHeroMountainKing", "BTNHeroBloodElfPrince", "BTNArthas",
					"BTNJaina", "BTNGarithos", "BTNFootman", "BTNKnight", "BTNRifleman", "BTNPriest", "BTNSorceress",
					"BTNSpellBreaker", "BTNGryphonRider", "BTNDragonHawk", "BTNMortarTeam", "BTNSteamTank", "BTNPeasant"},
			{"ORC", "BTNHeroBlademaster", "BTNHeroFarSeer", "BTNHeroTaurenChieftain", "BTNShadowHunter", "BTNThrall",
					"BTNRexxar", "BTNChaosGrom", "BTNGrunt", "BTNHeadhunter", "BTNRaider", "BTNShaman",
					"BTNWitchDoctor", "BTNSpiritWalker", "BTNTauren", "BTNWyvernRider", "BTNTrollBatRider", "BTNPeon"},
			{"UNDEAD", "BTNHeroDeathKnight", "BTNHeroLich", "BTNHeroDreadlord", "BTNHeroCryptLord", "BTNKelThuzad",
					"BTNTichondrius", "BTNBansheeRanger", "BTNGhoul", "BTNCryptFiend", "BTNAbomination", "BTNNecromancer",
					"BTNBanshee", "BTNGargoyle", "BTNFrostWyrm", "BTNDestroyer", "BTNAcolyte"},
			{"NIGHT_ELF", "BTNHeroDemonHunter", "BTNKeeperOfTheGrove", "BTNHeroMoonPriestess", "BTNHeroWarden",
					"BTNFurion", "BTNPriestessOfTheMoon", "BTNEvilIllidan", "BTNWarden2", "BTNArcher", "BTNHuntress",
					"BTNDryad", "BTNDruidOfTheClaw", "BTNDruidOfTheTalon", "BTNMountainGiant", "BTNHippogriffRider",
					"BTNChimaera", "BTNFaerieDragon", "BTNWisp"},
			{"KEY_NEUTRAL", "BTNHeroTinker", "BTNHeroAlchemist", "BTNHeroAvatarOfFlame", "BTNPandarenBrewmaster",
					"BTNBeastmaster", "BTNPitLord", "BTNNagaSeaWitch", "BTNArchimonde", "BTNMannoroth", "BTNAkama",
					"BTNMedivh", "BTNNagaMyrmidon", "BTNMurloc", "BTNSatyr", "BTNFurbolg", "BTNOgreMagi",
					"BTNCentaurKhan", "BTNHarpyQueen", "BTNGnollKing", "BTNInfernal", "BTNDoomGuard", "BTNFelguard",
					"BTNBanditLord", "BTNRanger"},
	};

	/**
	 * Buttons appear more than once between the groups, so they are listed once.
	 * Must stay below {@link #CLASSIC_PORTRAIT_RACES}, which it is built from.
	 */
	private static final String[] CLASSIC_PORTRAITS = classicPortraits();

	/**
	 * Source files for string lookup; the STRINGS item itself carries a null path.
	 */
	public static final String[] STRING_FILES = {"UI\\FrameDef\\GlobalStrings.fdf",
			"UI\\FrameDef\\SmashUI\\SmashStrings.fdf"};

	public static final String PULLDOWN_ARROW = "pulldown-arrow.png";
	/**
	 * Each name becomes one SCENE item in items, after sceneName adds the classic suffix where
	 * needed.
	 */
	public static final String[] SCENES = {"mainmenu", "mainmenu_tft", "roc_prologue", "roc_human", "roc_undead",
			"roc_orc", "roc_nightelf", "tft_nightelf", "tft_human", "tft_undead", "tft_orc"};
	/**
	 * Taken from the tutorial loading screen as a TILES item, like the classic BACKGROUND.
	 */
	public static final String CAMPAIGN_POSTER = "campaign-prologue.jpg";

	/**
	 * Tier 3 gives "mastery-badge-3.png"; any int is accepted, but the lists only produce tiers 0
	 * to 7.
	 */
	public static String badge(final int tier) {
		return "mastery-badge-" + tier + ".png";
	}

	/**
	 * Lower-cases with Locale.ROOT so the name doesn't change with the default locale;
	 * "BTNPeasant" gives "btn-btnpeasant.png".
	 */
	public static String buttonFile(final String button) {
		return "btn-" + button.toLowerCase(Locale.ROOT) + ".png";
	}

	/**
	 * Appends the classic-only items; items calls it after the shared head and before the shared
	 * tail. It also adds the Reforged portraits under cross-skin names so both portrait sets exist
	 * for this skin.
	 */
	private static void classicItems(final List<Item> items) {
		items.add(image(BUTTON_BORDER, "UI\\Widgets\\Glues\\GlueScreen-Button1-BackdropBorder", Kind.EDGE));
		items.add(image(BUTTON_BORDER_DOWN, "UI\\Widgets\\Glues\\GlueScreen-Button1-BackdropBorder-Down", Kind.EDGE));
		items.add(
				image(BUTTON_BORDER_DISABLED, "UI\\Widgets\\Glues\\GlueScreen-Button1-BackdropBorder-Disabled", Kind.EDGE));
		items.add(image(BUTTON_BACKGROUND, "UI\\Widgets\\Glues\\GlueScreen-Button1-BackdropBackground", Kind.PLAIN));
		items.add(
				image(BUTTON_BACKGROUND_DOWN, "UI\\Widgets\\Glues\\GlueScreen-Button1-BackdropBackground-Down", Kind.PLAIN));
		items.add(image(BUTTON_BACKGROUND_DISABLED,
				"UI\\Widgets\\Glues\\GlueScreen-Button1-BackdropBackground-Disabled", Kind.PLAIN));
		items.add(image(HOLDER, "UI\\Widgets\\Glues\\GlueScreen-Button1-Border", Kind.HOLDER));
		items.add(image(LOGO_TFT, "UI\\Glues\\MainMenu\\WarCraftIIILogo_exp\\war3xlogo", Kind.PLAIN));
		items.add(image(LOGO_ROC, "UI\\Glues\\SinglePlayer\\CampaignWarcraftIIILogo\\WarcraftIII-Logo-Alpha",
				Kind.PLAIN));
		// The classic set takes the plain names, portrait-00.png upward, in the order
		// classicPortraits built.
		for (int i = 0; i < CLASSIC_PORTRAITS.length; i++) {
			items.add(
					image(portraitFile(i), "ReplaceableTextures\\CommandButtons\\" + CLASSIC_PORTRAITS[i], Kind.PLAIN));
		}
		// Reforged portraits under the classic skin: id 0 becomes portrait-reforged-001.png from
		// p001.png, up to id 255.
		for (int i = 0; i < REFORGED_PORTRAITS; i++) {
			items.add(web(portraitFile(true, i, false), String.format(Locale.ROOT, "webui\\portraits\\p%03d.png", i + 1),
					0, false));
		}
		// The classic list takes random-hd2.png here, while reforgedItems takes random-hd.png.
		items.add(web(PORTRAIT_RANDOM, "webui\\scorescreen\\random-hd2.png", 0, false));
		items.add(image(SLOT_CLOSED, "ReplaceableTextures\\CommandButtons\\BTNCancel", Kind.PLAIN));
		items.add(image(PORTRAIT_ACTIVE, "UI\\Widgets\\Console\\Human\\CommandButton\\human-activebutton", Kind.PLAIN));
		items.add(image(QUESTION, "UI\\Widgets\\Glues\\dialogbox-question", Kind.PLAIN));
		items.add(image(CHECKBOX, "UI\\Widgets\\Glues\\GlueScreen-Checkbox-Background", Kind.PLAIN));
		items.add(image(CHECKBOX_CHECK, "UI\\Widgets\\Glues\\GlueScreen-Checkbox-Check", Kind.PLAIN));
		items.add(image(DIALOG_BORDER, "UI\\Widgets\\BattleNet\\bnet-dialoguebox-border", Kind.EDGE));
		items.add(image(DIALOG_BACKGROUND, "UI\\Widgets\\BattleNet\\bnet-dialoguebox-background", Kind.PLAIN));
		items.add(image(RADIO, "UI\\Widgets\\Glues\\GlueScreen-RadioButton-Background", Kind.PLAIN));
		items.add(image(RADIO_BUTTON, "UI\\Widgets\\Glues\\GlueScreen-RadioButton-Button", Kind.PLAIN));
		items.add(image(KNOB, "UI\\Widgets\\Glues\\SinglePlayerSkirmish-ScrollBarKnob", Kind.PLAIN));
		items.add(image(EDIT_BORDER, "UI\\Widgets\\EscMenu\\Human\\editbox-border", Kind.EDGE));
		items.add(image(EDIT_BACKGROUND, "UI\\Widgets\\EscMenu\\Human\\editbox-background", Kind.PLAIN));
		items.add(image(ROW_HIGHLIGHT, "UI\\Widgets\\BattleNet\\bnet-button01-highlight-mouse", Kind.PLAIN));
		items.add(image(GLOWSTAR, "UI\\Feedback\\QuestButton\\glowstar", Kind.PLAIN));
		items.add(image(ICON_SEARCH, "UI\\Widgets\\BattleNet\\bnet-mainmenu-options-up", Kind.PLAIN));
		items.add(image(SECTION_HEADER, "UI\\Widgets\\BattleNet\\bnet-userlist-back", Kind.PLAIN));
		// SECTION_HEADER and ROW_BACK come from the same source image under two output names.
		items.add(image(ROW_BACK, "UI\\Widgets\\BattleNet\\bnet-userlist-back", Kind.PLAIN));
		items.add(image(PBAR_FILL, "UI\\Glues\\BattleNet\\BattlenetProfileLevelBar\\Loading-BarFill", Kind.PLAIN));
		items.add(image(PBAR_FRAME, "UI\\Glues\\BattleNet\\BattlenetProfileLevelBar\\BnetProgress-BarBorder", Kind.PLAIN));
		items.add(image(ICON_LEADER, "ReplaceableTextures\\CommandButtons\\BTNHeroTaurenChieftain", Kind.PLAIN));
		items.add(image(CHIP_FRAME, "UI\\Widgets\\BattleNet\\bnet-inputbox-border", Kind.EDGE));
		items.add(image(GOLD_LINE, "UI\\Glues\\ScoreScreen\\scorescreen-goldbannerborder", Kind.PLAIN));
		items.add(image(SILVER_LINE, "UI\\Glues\\ScoreScreen\\scorescreen-silverbannerborder", Kind.PLAIN));
		// Each name PlayerIcons.buttons(false) returns becomes a btn- file, shown under its raw
		// name and taken from the classic command buttons with no alternative path.
		for (final String name : PlayerIcons.buttons(false)) {
			items.add(item(buttonFile(name), name, Kind.PLAIN, "ReplaceableTextures\\CommandButtons\\" + name));
		}
		// One badge per CLASSIC_BADGES entry, tiers 0 to 7.
		for (int i = 0; i < CLASSIC_BADGES.length; i++) {
			items.add(image(badge(i), "ReplaceableTextures\\CommandButtons\\" + CLASSIC_BADGES[i], Kind.PLAIN));
		}
		// Race icons 0 to 4, matching the five Reforged versus icons.
		for (int i = 0; i < CLASSIC_RACE_BUTTONS.length; i++) {
			items.add(image(raceIcon(i), "ReplaceableTextures\\CommandButtons\\" + CLASSIC_RACE_BUTTONS[i], Kind.PLAIN));
		}
	}

	/**
	 * Puts twelve hand-picked buttons first, then every group entry not yet seen, in order of
	 * first appearance. A button in two groups, or already among the twelve, keeps its first
	 * position, so each appears once and its index is its portrait id.
	 */
	private static String[] classicPortraits() {
		final ArrayList<String> portraits = new ArrayList<>(Arrays.asList("BTNHeroPaladin", "BTNArthas", "BTNThrall",
				"BTNJaina", "BTNFurion", "BTNHeroArchMage", "BTNHeroBlademaster", "BTNHeroDeathKnight",
				"BTNHeroMountainKing", "BTNKeeperOfTheGrove", "BTNKelThuzad", "BTNRexxar"));
		for (final String[] group : CLASSIC_PORTRAIT_RACES) {
			// Starts at 1 because index 0 of each group is its key, not a button.
			for (int i = 1; i < group.length; i++) {
				// Linear contains check; the lists are short, and the check is what keeps ids
				// unique.
				if (!portraits.contains(group[i])) {
					portraits.add(group[i]);
				}
			}
		}
		return portraits.toArray(new String[0]);
	}

	/**
	 * Edition 0 gives "roc" and any other value "tft"; editionIcon(1, 2) gives
	 * "edition-tft-disabled.png".
	 */
	public static String editionIcon(final int edition, final int state) {
		final String name = edition == 0 ? "roc" : "tft";
		// Same order as the states array in items; a state outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException.
		final String[] states = {"up", "down", "disabled"};
		return "edition-" + name + "-" + states[state] + ".png";
	}

	/**
	 * Scales five fixed values by height / 512 and rounds each; height 256 gives s = 0.5 and {57,
	 * 7, 198, 51, 20}, where 50.5 rounds up to 51.
	 */
	public static int[] holderCut(final int height) {
		final float s = height / 512f;
		return new int[]{Math.round(114 * s), Math.round(14 * s), Math.round(396 * s), Math.round(101 * s),
				Math.round(40 * s)};
	}

	/**
	 * Example: "UI\\Widgets\\Glues\\Icon-File" is shown as "Icon-File"; an entry with no backslash
	 * gets lastIndexOf of -1, so the whole entry is shown.
	 */
	private static Item image(final String name, final String entry, final Kind kind) {
		return new Item(name, entry.substring(entry.lastIndexOf('\\') + 1), kind, entry, 0, false);
	}

	/**
	 * Unlike image, takes the label as given and never sets a slice, centre flag or alternative.
	 */
	private static Item item(final String name, final String shown, final Kind kind, final String path) {
		return new Item(name, shown, kind, path, 0, false);
	}

	/**
	 * Builds a new list on every call, so callers may change it; the order (skin head, shared
	 * block, skin block, shared tail) is also the order revision hashes.
	 */
	public static List<Item> items(final boolean reforged) {
		final ArrayList<Item> items = new ArrayList<>();
		if (reforged) {
			items.add(web(BACKGROUND, "webui\\common\\homescreen.jpg", 0, false));
			// The setup background is a POSTER made from the mainmenu_tft recording at
			// webui\\webms\\mainmenu_tft.webm.
			items.add(item(SETUP_BACKGROUND, "mainmenu_tft.jpg", Kind.POSTER, recordingPath("mainmenu_tft")));
			// Same source and slice 90 as the Reforged DIALOG_BORDER.
			items.add(web(PANEL_BORDER, "webui\\baseframes\\war3_metal_frame_4k.png", 90, false));
		} else {
			// The classic background is a TILES item from the generic loading screen.
			items.add(item(BACKGROUND, "generic-loading", Kind.TILES, "UI\\Glues\\Loading\\Load-Generic\\Generic-Loading"));
			items.add(image(PANEL_BORDER, "UI\\Widgets\\EscMenu\\Human\\human-options-menu-border", Kind.EDGE));
		}
		items.add(image(SLIDER_BORDER, "UI\\Widgets\\Glues\\GlueScreen-Slider-BackdropBorder", Kind.EDGE));
		items.add(image(SLIDER_BACKGROUND, "UI\\Widgets\\Glues\\GlueScreen-Slider-BackdropBackground", Kind.PLAIN));
		// The labels are the lower-case source file names; the output takes the shorter name from
		// the constant.
		items.add(item(FONT, "frizqt__.ttf", Kind.COPY, "Fonts\\FRIZQT__.TTF"));
		items.add(item(FONT_GLOBAL, "blizzardglobal-v5_4.ttf", Kind.COPY, "Fonts\\blizzardglobal-v5_4.ttf"));
		items.add(item(CLICK, "MouseClick1", Kind.COPY, "Sound\\Interface\\MouseClick1.ogg"));
		items.add(item(CLICK_BIG, "BigButtonClick", Kind.COPY, "Sound\\Interface\\BigButtonClick.ogg"));
		// The skin block must come after the shared head and before the shared tail for revision
		// and list order to stay as they are.
		if (reforged) {
			reforgedItems(items);
		} else {
			classicItems(items);
		}
		items.add(item(CAMPAIGN_POSTER, "tutorial loading screen", Kind.TILES,
				"UI\\Glues\\Loading\\Backgrounds\\Campaigns\\Tutorial"));
		// The only item with a null path, which revision hashes as 0.
		items.add(item(STRINGS, "GlobalStrings.fdf", Kind.STRINGS, null));
		items.add(image(CAMPAIGN_ARROW, "UI\\Widgets\\Glues\\GlueScreen-CampaignButton-Arrow", Kind.PLAIN));
		items.add(image(PULLDOWN_ARROW, "UI\\Widgets\\Glues\\GlueScreen-Pulldown-Arrow", Kind.PLAIN));
		items.add(image(ICON_FILE, "UI\\Widgets\\Glues\\Icon-File", Kind.PLAIN));
		items.add(image(ICON_MELEE, "UI\\Widgets\\Glues\\Icon-File-Melee", Kind.PLAIN));
		items.add(image(ICON_UMS, "UI\\Widgets\\Glues\\Icon-File-UMS", Kind.PLAIN));
		items.add(image(ICON_FOLDER, "UI\\Widgets\\Glues\\Icon-Folder", Kind.PLAIN));
		// Index 0 must stay ROC and 1 TFT, because editionIcon maps 0 to "roc" and every other
		// value to "tft".
		final String[] editions = {"ROC", "TFT"};
		final String[] states = {"up", "down", "disabled"};
		for (int e = 0; e < editions.length; e++) {
			for (int s = 0; s < states.length; s++) {
				items.add(image(editionIcon(e, s),
						"UI\\Widgets\\Glues\\GlueScreen-" + editions[e] + "-EditionButton-" + states[s], Kind.PLAIN));
			}
		}
		items.add(image(MINIMAP_UNKNOWN, "UI\\Widgets\\Glues\\Minimap-Unknown", Kind.PLAIN));
		final String[] races = {"Human", "Orc", "Undead", "NightElf"};
		for (int i = 0; i < races.length; i++) {
			items.add(image(RACE_SYMBOLS[i],
					"UI\\Glues\\Loading\\Backgrounds\\Campaigns\\" + races[i] + "Symbol", Kind.PLAIN));
		}
		items.add(item(MUSIC, "war3XMainScreen.mp3", Kind.COPY, "Sound\\Music\\mp3Music\\war3XMainScreen.mp3"));
		items.add(item(MUSIC_ROC, "MainScreen.mp3", Kind.COPY, "Sound\\Music\\mp3Music\\MainScreen.mp3"));
		// MARK items: REFORGED checks for the home screen image, the two graphics marks for
		// GraphicsSet's mark paths.
		items.add(item(REFORGED, "Reforged UI", Kind.MARK, "webui\\common\\homescreen.jpg"));
		items.add(item(GRAPHICS_HD, "Reforged HD", Kind.MARK, GraphicsSet.REFORGED.getMarkPath()));
		items.add(item(GRAPHICS_DE, "Reforged DE", Kind.MARK, GraphicsSet.DE.getMarkPath()));
		// Classic scenes take the "_sd" suffix: "mainmenu" becomes name "webms/mainmenu_sd.webm"
		// with path "mainmenu_sd". The path is the bare scene name, not a file path.
		for (final String name : SCENES) {
			final String scene = sceneName(name, reforged);
			items.add(item("webms/" + scene + ".webm", scene + ".webm", Kind.SCENE, scene));
		}
		return items;
	}

	/**
	 * 256 for Reforged, else the length of the de-duplicated classic list.
	 */
	public static int portraitCount(final boolean reforged) {
		return reforged ? REFORGED_PORTRAITS : CLASSIC_PORTRAITS.length;
	}

	/**
	 * The file of a portrait from the Reforged or the classic set, as named under
	 * the given skin: a skin's own portraits keep the plain name.
	 */
	public static String portraitFile(final boolean reforgedArt, final int id, final boolean reforged) {
		// A skin's own portraits use the plain name, so portraitFile(true, 4, true) gives
		// "portrait-04.png".
		if (reforgedArt == reforged) {
			return portraitFile(id);
		}
		if (reforgedArt) {
			// Reforged art under the classic skin is numbered from 1 like its source: id 4 gives
			// "portrait-reforged-005.png".
			return String.format(Locale.ROOT, "portrait-reforged-%03d.png", id + 1);
		}
		// Classic art under the Reforged skin keeps the zero-based id: id 4 gives
		// "portrait-classic-04.png".
		return String.format(Locale.ROOT, "portrait-classic-%02d.png", id);
	}

	/**
	 * Two digits is only a minimum width: id 5 gives "portrait-05.png", id 120 gives
	 * "portrait-120.png".
	 */
	public static String portraitFile(final int id) {
		return String.format(Locale.ROOT, "portrait-%02d.png", id);
	}

	/**
	 * The portraits of a skin by group, each group key paired with the portrait
	 * ids under it; Reforged has a single group without a key.
	 */
	public static List<PortraitGroup> portraitGroups(final boolean reforged) {
		// A new list on each call; the ids index the same sets portraitFile names.
		final ArrayList<PortraitGroup> groups = new ArrayList<>();
		if (reforged) {
			final int[] ids = new int[REFORGED_PORTRAITS];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = i;
			}
			// The single Reforged group holds ids 0 to 255 and a null key.
			groups.add(new PortraitGroup(null, ids));
		} else {
			final List<String> portraits = Arrays.asList(CLASSIC_PORTRAITS);
			for (final String[] group : CLASSIC_PORTRAIT_RACES) {
				// One id per button, leaving out the key at index 0.
				final int[] ids = new int[group.length - 1];
				for (int i = 1; i < group.length; i++) {
					// indexOf can't return -1 here, since classicPortraits added every group
					// entry; a button listed in two groups gets the same id in both.
					ids[i - 1] = portraits.indexOf(group[i]);
				}
				groups.add(new PortraitGroup(group[0], ids));
			}
		}
		return groups;
	}

	public static String raceIcon(final int race) {
		return "profile-race-" + race + ".png";
	}

	/**
	 * "mainmenu_tft" gives "webui\\webms\\mainmenu_tft.webm".
	 */
	public static String recordingPath(final String name) {
		return "webui\\webms\\" + name + ".webm";
	}

	/**
	 * Appends the Reforged-only items. Most are WEB images from the webui folders; it also adds
	 * the classic portraits under cross-skin names and command buttons with a classic fallback
	 * path.
	 */
	private static void reforgedItems(final List<Item> items) {
		items.add(item(FONT_MASTER, "blq55web.ttf", Kind.COPY, "Fonts\\BLQ55Web.ttf"));
		items.add(item(FONT_BOLD, "blq85web.ttf", Kind.COPY, "Fonts\\BLQ85Web.ttf"));
		items.add(web(BUTTON_BORDER, "webui\\widgets\\buttons\\wc3_btn_blue_normal_4k.png", 30, true));
		items.add(web(BUTTON_BORDER_DOWN, "webui\\widgets\\buttons\\wc3_btn_blue_down_4k.png", 30, true));
		items.add(web(BUTTON_BORDER_DISABLED, "webui\\widgets\\buttons\\wc3_btn_disabled_normal_4k.png", 30, true));
		items.add(web(LOGO_TFT, "webui\\common\\wc3tft-logo.png", 0, false));
		items.add(web(LOGO_ROC, "webui\\common\\wc3roc-logo.png", 0, false));
		items.add(web(HEADER_ORNAMENT, "webui\\common\\header-decoration-gold.png", 0, false));
		// Reforged portraits take the plain names: id 0 is portrait-00.png from p001.png.
		for (int i = 0; i < REFORGED_PORTRAITS; i++) {
			items.add(web(portraitFile(i), String.format(Locale.ROOT, "webui\\portraits\\p%03d.png", i + 1), 0, false));
		}
		// Classic portraits under the Reforged skin become portrait-classic-00.png upward.
		for (int i = 0; i < CLASSIC_PORTRAITS.length; i++) {
			items.add(image(portraitFile(false, i, true), "ReplaceableTextures\\CommandButtons\\" + CLASSIC_PORTRAITS[i],
					Kind.PLAIN));
		}
		items.add(web(PORTRAIT_RANDOM, "webui\\scorescreen\\random-hd.png", 0, false));
		// The cancel button comes from the _hd.w3mod copy of the classic path; image still shows
		// it as "BTNCancel".
		items.add(image(SLOT_CLOSED, "_hd.w3mod\\ReplaceableTextures\\CommandButtons\\BTNCancel", Kind.PLAIN));
		items.add(web(PORTRAIT_ACTIVE, "webui\\widgets\\playerwidget\\portrait_frame_hover_4k.png", 0, false));
		items.add(web(QUESTION, "webui\\modal\\errormodal\\error_icon.png", 0, false));
		items.add(web(CHECKBOX, "webui\\widgets\\buttons\\checkbox-unchecked.png", 0, false));
		items.add(web(CHECKBOX_CHECK, "webui\\widgets\\buttons\\checkbox-checked.png", 0, false));
		items.add(web(READY_YES, "webui\\ranked\\pm_icon_victory.png", 0, false));
		items.add(web(READY_NO, "webui\\ranked\\pm_icon_defeat.png", 0, false));
		// Same frame image and slice as PANEL_BORDER in the Reforged head.
		items.add(web(DIALOG_BORDER, "webui\\baseframes\\war3_metal_frame_4k.png", 90, false));
		items.add(web(DIALOG_BACKGROUND, "webui\\baseframes\\war3_stone_bg_landscape_4k.png", 0, false));
		// RAIL_BACKGROUND and DIALOG_BACKGROUND share the same stone image.
		items.add(web(RAIL_BACKGROUND, "webui\\baseframes\\war3_stone_bg_landscape_4k.png", 0, false));
		items.add(web(KNOB, "webui\\widgets\\slider\\war3_slider_normal_4k.png", 0, false));
		items.add(web(EDIT_BORDER, "webui\\widgets\\textfields\\war3_text_normal_4k.png", 14, true));
		items.add(web(ROW_HIGHLIGHT, "webui\\social\\clan\\clan_settings_members_playerrow_bg.png", 0, false));
		items.add(web(BUTTON_RED, "webui\\widgets\\buttons\\wc3_btn_red_normal_4k.png", 30, true));
		items.add(web(BUTTON_RED_DOWN, "webui\\widgets\\buttons\\wc3_btn_red_down_4k.png", 30, true));
		items.add(web(BUTTON_GREEN, "webui\\widgets\\buttons\\wc3_btn_green_normal_4k.png", 30, true));
		items.add(web(BUTTON_GREEN_DOWN, "webui\\widgets\\buttons\\wc3_btn_green_down_4k.png", 30, true));
		items.add(web(VERSION_REFORGED, "webui\\campaign\\reforged-banner.png", 0, false));
		items.add(web(VERSION_CLASSIC, "webui\\campaign\\classic-banner.png", 0, false));
		items.add(web(CHAPTER_CINEMATIC, "webui\\campaign\\non-playable_icon.png", 0, false));
		items.add(web(CHAPTER_WON, "webui\\campaign\\wc3_victoryscreen_difficulty_normal.png", 0, false));
		items.add(web(CHAPTER_OPEN, "webui\\campaign\\wc3_victoryscreen_difficulty_unplayed.png", 0, false));
		items.add(web(CHEVRON_RIGHT, "webui\\icons\\chevron-right-icon-resting.png", 0, false));
		items.add(web(CHEVRON_DOWN, "webui\\icons\\chevron-down-icon-resting.png", 0, false));
		items.add(web(CHEVRON_DOWN_DISABLED, "webui\\icons\\chevron-down-icon-disabled.png", 0, false));
		items.add(web(ICON_FOLDER_GOLD, "webui\\icons\\folder-icon-resting.png", 0, false));
		items.add(web(ICON_SEARCH, "webui\\icons\\search-icon-resting.png", 0, false));
		items.add(web(ICON_EDIT, "webui\\icons\\edit-icon-resting.png", 0, false));
		// Builds the six RESULT_BANNER_* names by pattern; the order has to match nothing else,
		// but each entry must match a constant's suffix.
		final String[] banners = {"human", "horde", "undead", "nightelf", "fk", "random"};
		for (int i = 0; i < banners.length; i++) {
			items.add(web("result-banner-" + banners[i] + ".png",
					"webui\\campaign\\wc3_victoryscreen_banner_" + banners[i] + ".png", 0, false));
		}
		items.add(web(RESULT_DIVIDER, "webui\\campaign\\wc3_victoryscreen_divider.png", 0, false));
		items.add(web(RESULT_HEROES, "webui\\campaign\\wc3_victoryscreen_staticon_heroes.png", 0, false));
		items.add(web(RESULT_UNITS, "webui\\campaign\\wc3_victoryscreen_staticon_units.png", 0, false));
		items.add(web(RESULT_STRUCTURES, "webui\\campaign\\wc3_victoryscreen_staticon_structures.png", 0, false));
		items.add(web(DIFFICULTY_EASY, "webui\\campaign\\wc3_victoryscreen_difficulty_easy.png", 0, false));
		items.add(web(DIFFICULTY_NORMAL, "webui\\campaign\\wc3_victoryscreen_difficulty_normal.png", 0, false));
		items.add(web(DIFFICULTY_HARD, "webui\\campaign\\wc3_victoryscreen_difficulty_hard.png", 0, false));
		items.add(item(MISSIONS, "mission pictures", Kind.MISSIONS, MISSION_FOLDER));
		// Eight ranked badges, tiers 0 to 7, the same tier count as CLASSIC_BADGES.
		for (int i = 0; i < 8; i++) {
			items.add(web(badge(i), "webui\\ranked\\badges\\rankedbadge_" + i + ".png", 0, false));
		}
		items.add(web(PBAR_BACK, "webui\\ranked\\progressbar\\background.png", 0, false));
		items.add(web(PBAR_FILL, "webui\\ranked\\progressbar\\fill.png", 0, false));
		items.add(web(PBAR_CAP, "webui\\ranked\\progressbar\\fill_endcap.png", 0, false));
		items.add(web(PBAR_FRAME, "webui\\ranked\\progressbar\\frame.png", 0, false));
		items.add(web(SECTION_HEADER, "webui\\profile\\playerprofile_matchlist_sectionheader.png", 0, false));
		items.add(web(ROW_BACK, "webui\\profile\\teams_player_row_bg.png", 0, false));
		items.add(web(ROW_GOLD, "webui\\scorescreen\\rowbggoldborder.png", 0, false));
		items.add(web(PORTRAIT_FRAME, "webui\\widgets\\playerwidget\\portrait_frame_normal_4k.png", 0, false));
		items.add(web(ICON_LEADER, "webui\\icons\\team-leader-icon.png", 0, false));
		// Slice 34 without the centre flag, unlike the button and text-field borders.
		items.add(web(CHIP_FRAME, "webui\\ranked\\pm_icon_frame.png", 34, false));
		// The HD copy under _hd.w3mod is the main path, with the plain classic path as the
		// alternative.
		for (final String name : PlayerIcons.buttons(true)) {
			items.add(new Item(buttonFile(name), name, Kind.PLAIN,
					"_hd.w3mod\\ReplaceableTextures\\CommandButtons\\" + name, 0, false,
					"ReplaceableTextures\\CommandButtons\\" + name));
		}
		// Five versus icons, random first, matching CLASSIC_RACE_BUTTONS so raceIcon(0) to
		// raceIcon(4) exist in both skins.
		for (int i = 0; i < RACE_FILES.length; i++) {
			items.add(web(raceIcon(i), "webui\\icons\\versus\\" + RACE_FILES[i] + "-icon-resting.png", 0, false));
		}
	}

	/**
	 * A hash over every item of a skin, which changes whenever the list of items
	 * does.
	 */
	public static int revision(final boolean reforged) {
		// Starts at 17 and folds in each field with factor 31; int overflow wraps, and
		// String.hashCode is fixed by the language, so the same list gives the same value on every
		// run. The shown label is left out, so changing only a label keeps the revision.
		int signature = 17;
		for (final Item item : items(reforged)) {
			signature = signature * 31 + item.name.hashCode();
			signature = signature * 31 + item.kind.ordinal();
			signature = signature * 31 + (item.path == null ? 0 : item.path.hashCode());
			signature = signature * 31 + item.slice;
			signature = signature * 31 + (item.centre ? 1 : 0);
			signature = signature * 31 + (item.alternative == null ? 0 : item.alternative.hashCode());
		}
		return signature;
	}

	/**
	 * Classic scenes use the "_sd" recordings: "roc_human" becomes "roc_human_sd"; Reforged names
	 * stay as they are.
	 */
	public static String sceneName(final String name, final boolean reforged) {
		return reforged ? name : name + "_sd";
	}

	/**
	 * Classic has no separate setup image, so it reuses BACKGROUND.
	 */
	public static String setupBackground(final boolean reforged) {
		return reforged ? SETUP_BACKGROUND : BACKGROUND;
	}

	/**
	 * Like image, but always of Kind.WEB, with the caller's slice and centre flag.
	 */
	private static Item web(final String name, final String entry, final int slice, final boolean centre) {
		return new Item(name, entry.substring(entry.lastIndexOf('\\') + 1), Kind.WEB, entry, slice, centre);
	}

	/**
	 * Colours are ARGB ints with alpha 0xFF, so every one is opaque.
	 */
	public static final class Palette {
		public static final int DISABLED = 0xFF808080;

		public static final int ERROR = 0xFFE0564E;
		public static final int OFF = 0xFF55524A;
		public static final int OK = 0xFF6FCF6F;
		public static final int CAPTION = 0xFF8C8576;
		public static final int DANGER_TEXT = 0xFFFF8A7A;
		public static final int REFORGED_BUTTON_TEXT = 0xFFF6E7B8;
		/**
		 * Two shared instances built once when the class loads; of hands out one of them, never a
		 * new one.
		 */
		private static final Palette CLASSIC = new Palette(false);
		private static final Palette REFORGED_PALETTE = new Palette(true);
		public final int gold;
		public final int text;
		public final int text2;
		public final int line;
		public final int buttonText;

		/**
		 * gold must be assigned before buttonText, which reads it for the classic skin; moving the
		 * line would read a blank final field and fail to compile.
		 */
		private Palette(final boolean reforged) {
			this.gold = reforged ? 0xFFE6B94A : 0xFFFCD312;
			this.text = reforged ? 0xFFF2EBDD : 0xFFFFFFFF;
			this.text2 = reforged ? 0xFFA79F90 : 0xFFB9AE95;
			this.line = reforged ? 0xFF4A4640 : 0xFF73590A;
			this.buttonText = reforged ? REFORGED_BUTTON_TEXT : gold;
		}

		/**
		 * Returns one of the two shared instances, so callers can compare palettes by reference.
		 */
		public static Palette of(final boolean reforged) {
			return reforged ? REFORGED_PALETTE : CLASSIC;
		}
	}

	/**
	 * One portrait group: key is the group's name from CLASSIC_PORTRAIT_RACES, or null for the
	 * single Reforged group, and portraits holds ids for portraitFile.
	 */
	public static final class PortraitGroup {
		public final String key;
		public final int[] portraits;

		/**
		 * Keeps the given array itself; portraitGroups builds a new one for each group.
		 */
		public PortraitGroup(final String key, final int[] portraits) {
			this.key = key;
			this.portraits = portraits;
		}

	}

	private SkinArt() {
	}
}
