/*
 * Builds and runs the melee score screen shown when a game ends. showHeld runs through the
 * simulation hold and takes a snapshot of every playing or departed player as a ScoreEntry whose
 * column strings are all computed at once. It then builds up to twelve Row objects under one
 * screen frame and wires up the tab, column, scroll, replay and OK buttons. Every tab change,
 * column click or scroll change calls selectTab, which re-sorts the shared players list, works out
 * each column's best value and pushes the visible window of players into the rows. The screen
 * frame must exist before any row, header or hero frame is made, because own() reparents them onto
 * it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.TextureFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerGameResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

/**
 * The melee end-of-game score screen: a tabbed table with one bar per player, sortable by column.
 */
public class MeleeScoreScreen {
	/**
	 * Format for the centre and bottom bar models; %1$s appears twice, so "Center" gives
	 * ScoreScreen-CenterBar\\ScoreScreen-CenterBar.mdl.
	 */
	private static final String BAR_PATH = "UI\\Glues\\ScoreScreen\\ScoreScreen-%1$sBar\\ScoreScreen-%1$sBar.mdl";
	/**
	 * Localised header keys per tab. The outer length is the tab count, and each inner length
	 * picks the 4- or 5-column layout, so tab 0 uses the 4-column frames and the other three use
	 * the 5-column ones.
	 */
	private static final String[][] COLUMN_KEYS = { { "OVERVIEW_COLUMN0", "OVERVIEW_COLUMN1", "OVERVIEW_COLUMN2",
			"OVERVIEW_COLUMN3" }, { "UNIT_COLUMN0", "UNIT_COLUMN1", "UNIT_COLUMN2", "UNIT_COLUMN3", "UNIT_COLUMN4" },
			{ "HEROES_COLUMN0", "HEROES_COLUMN1", "HEROES_COLUMN2", "HEROES_COLUMN3", "HEROES_COLUMN4" },
			{ "RESOURCES_COLUMN0", "RESOURCES_COLUMN1", "RESOURCES_COLUMN2", "RESOURCES_COLUMN3",
					"RESOURCES_COLUMN4" } };
	/** height of the top, centre and bottom bar frames. */
	private static final float[] BAR_FRAME_HEIGHT = { 0.0373f, 0.0328f, 0.0375f };
	/**
	 * Top of the first row, in the same UI units as the bar heights; each later row starts where
	 * the previous bar's height ends.
	 */
	private static final float FIRST_ROW_TOP = 0.11f;
	/**
	 * Distance from a bar's top to its centre line, indexed by bar style like BAR_FRAME_HEIGHT;
	 * row contents are placed on that line.
	 */
	private static final float[] BAR_CENTER = { 0.0213f, 0.0168f, 0.0160f };
	/**
	 * Tab whose first column shows the hero strip instead of a number.
	 */
	private static final int HEROES_TAB = 2;
	/**
	 * Vertical centre of the column header buttons; Row.update subtracts it from a row's centre to
	 * get the vertical offset for that row's values.
	 */
	private static final float HEADER_CENTER = 0.09125f;
	/**
	 * Hero strip spacing: each entry takes HERO_ENTRY_WIDTH, with HERO_GAP between neighbouring
	 * entries.
	 */
	private static final float HERO_GAP = 0.004f;
	private static final float HERO_ENTRY_WIDTH = 0.0233f;
	private static final float HERO_ICON_RISE = 0.002f;
	/**
	 * Icon and level x offsets inside one hero entry, added to the running x in showHeroes.
	 */
	private static final float HERO_TEXTURE_LEFT = -0.0007f;
	private static final float HERO_LEVEL_LEFT = 0.0193f;
	private static final float HERO_TEXTURE_SIZE = 0.0313f;
	private static final float NAME_LEFT = 0.0307f;

	private static final float BANNER_WIDTH = 0.199f;
	private static final float BANNER_HEIGHT = 0.0497f;
	private static final float ICON_SIZE = 0.028f;

	private static final float TEAM_LEFT = 0.0225f;
	private static final float TEAM_COLOR_ICON_INSET = 0.004f;
	private static final float VALUE_SHADOW_OFFSET = 0.001f;
	/** the winners' colour. */
	private static final Color GOLD = new Color(1f, 0.86f, 0.28f, 1f);
	/**
	 * Tint texture size in pixels; the frame's drawn height comes from TINT_HEIGHT instead, so the
	 * texture is stretched to fit.
	 */
	private static final int TINT_WIDTH = 256;
	/**
	 * Vertical nudge of the tint: the rise applies to rows anchored on the bar's bottom edge, and
	 * the drop to the bottom row, which is anchored on its top edge.
	 */
	private static final float TINT_RISE = 0.0034f;
	private static final float TINT_DROP = 0.0008f;
	private static final int TINT_HEIGHT_PIXELS = 16;
	private static final float TINT_HEIGHT = 0.0283f;
	private static final float TINT_BANNER_RATIO = 0.215f;
	/**
	 * Most rows ever built; with more players, the scroll bar changes which players those rows
	 * show.
	 */
	private static final int VISIBLE_ROWS = 12;
	/** initial sort column of each tab. */
	private static final int[] SORT_COLUMN = { 3, 4, 0, 0 };

	private final GameUI rootFrame;
	private final CSimulation simulation;
	private final Warcraft3MapRuntimeObjectData objectData;
	private final int localPlayerIndex;
	/**
	 * Tells whether a player id gets the keyboard-and-mouse mark; by default no player does.
	 */
	private IntPredicate keyboardAndMouse = p -> false;
	/**
	 * Null unless set before show(); showHeld reads it once to decide whether the save replay
	 * button appears.
	 */
	private BooleanSupplier replaySaver;
	/**
	 * Receives showHeld; the default runs it at once.
	 */
	private Consumer<Runnable> simulationHold = Runnable::run;
	private final Runnable onOk;
	private final Viewport uiViewport;

	/**
	 * Snapshot entries of every shown player, filled once by takeSnapshot and re-sorted in place
	 * by selectTab; rows read from it starting at firstShownPlayer.
	 */
	private final List<ScoreEntry> players = new ArrayList<>();
	private final List<Row> rows = new ArrayList<>();
	/**
	 * Header frames this screen created, keyed by frame name, so each is made once and can be
	 * hidden while the other column layout is shown.
	 */
	private final Map<String, StringFrame> headers = new HashMap<>();
	/**
	 * Tint textures keyed by the colour index after wrapping.
	 */
	private final Map<Integer, Texture> rowTints = new HashMap<>();
	/**
	 * Current sort column per tab; the array is cloned so clicks don't change the static defaults.
	 */
	private final int[] sortColumn = SORT_COLUMN.clone();

	/**
	 * Elapsed game time text, computed as game turns times 0.05 seconds; 72000 turns give
	 * "1:00:00".
	 */
	private String elapsed;
	/**
	 * Index in players of the entry shown in the first row; the scroll listener keeps it between 0
	 * and players.size() - VISIBLE_ROWS.
	 */
	private int firstShownPlayer;
	private int tab;

	/**
	 * Screen frame that owns every frame created here; it stays null until showHeld runs, and its
	 * presence makes later showHeld calls return at once.
	 */
	private AbstractUIFrame frame;
	private Texture keyboardAndMouseMark;

	public MeleeScoreScreen(final GameUI rootFrame, final Viewport uiViewport, final CSimulation simulation,
			final Warcraft3MapRuntimeObjectData objectData, final int localPlayerIndex, final Runnable onOk) {
		this.localPlayerIndex = localPlayerIndex;
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
		this.simulation = simulation;
		this.objectData = objectData;
		this.onOk = onOk;
	}

	/**
	 * Heroes per player. A player's cached heroes are used when present; players without a cache get
	 * the heroes found among the live units.
	 */
	private Map<CPlayer, List<HeroEntry>> collectHeroes(final List<CPlayer> collected) {
		// Each collected player gets a list, even an empty one, and the live scan below uses that
		// to tell which owners are shown.
		final Map<CPlayer, List<HeroEntry>> heroesByPlayer = new HashMap<>();
		// Units already taken from a cache, so the live scan does not list them a second time.
		final Set<CUnit> kept = new HashSet<>();
		for (final CPlayer player : collected) {
			final List<HeroEntry> heroes = new ArrayList<>();
			heroesByPlayer.put(player, heroes);
			// Cached levels are read by the same index as the cached units.
			final List<CUnit> cached = player.getCachedHeroes();
			if (cached != null) {
				for (int i = 0; i < cached.size(); i++) {
					heroes.add(new HeroEntry(heroIcon(cached.get(i)), player.getCachedHeroLevel(i)));
					kept.add(cached.get(i));
				}
			}
		}
		// scan the units in id order
		final List<CUnit> units = new ArrayList<>(this.simulation.getUnits());
		// Sorting by handle id keeps each player's live heroes in a stable order, whatever order
		// the simulation returns its units in.
		units.sort(Comparator.comparingInt(CUnit::getHandleId));
		for (final CUnit unit : units) {
			if (unit.isHero() && !unit.isIllusion() && (unit.getHeroData() != null) && !kept.contains(unit)) {
				final CPlayer owner = this.simulation.getPlayer(unit.getPlayerIndex());
				// A player with a cache keeps only the cached heroes; live heroes are added only
				// for players without one.
				if (owner.getCachedHeroes() == null) {
					final List<HeroEntry> heroes = heroesByPlayer.get(owner);
					// Owners outside the collected players have no list and are skipped.
					if (heroes != null) {
						heroes.add(new HeroEntry(heroIcon(unit), unit.getHeroData().getHeroLevel()));
					}
				}
			}
		}
		return heroesByPlayer;
	}

	/**
	 * Turns one player score into display text for a tab and column. The resources tab's column 2
	 * is "given/received", with gold and lumber summed on each side; gold given 100, lumber given
	 * 50 and 20 received in all gives "150/20". Any column past the listed cases falls to the
	 * default branch of its tab.
	 */
	private static String columnValue(final CPlayer player, final int tab, final int column) {
		return switch (tab) {
		case 0 -> switch (column) {
		case 0 -> score(player, CPlayerScore.UNIT_TOTAL);
		case 1 -> score(player, CPlayerScore.HERO_TOTAL);
		case 2 -> score(player, CPlayerScore.RESOURCE_TOTAL);
		default -> score(player, CPlayerScore.TOTAL);
		};
		case 1 -> switch (column) {
		case 0 -> score(player, CPlayerScore.UNITS_TRAINED);
		case 1 -> score(player, CPlayerScore.UNITS_KILLED);
		case 2 -> score(player, CPlayerScore.STRUCT_BUILT);
		case 3 -> score(player, CPlayerScore.STRUCT_RAZED);
		default -> score(player, CPlayerScore.FOOD_MAXUSED);
		};
		case 2 -> switch (column) {
		case 0 -> Integer.toString(player.getHeroesUsed());
		case 1 -> score(player, CPlayerScore.HEROES_KILLED);
		case 2 -> score(player, CPlayerScore.ITEMS_GAINED);
		case 3 -> score(player, CPlayerScore.MERCS_HIRED);
		default -> Integer.toString(player.getExperienceGained());
		};
		default -> switch (column) {
		case 0 -> score(player, CPlayerScore.GOLD_MINED_TOTAL);
		case 1 -> score(player, CPlayerScore.LUMBER_TOTAL);
		case 2 -> (player.getScore(CPlayerScore.GOLD_GIVEN) + player.getScore(CPlayerScore.LUMBER_GIVEN)) + "/"
				+ (player.getScore(CPlayerScore.GOLD_RECEIVED) + player.getScore(CPlayerScore.LUMBER_RECEIVED));
		case 3 -> score(player, CPlayerScore.TECH_PERCENT);
		default -> score(player, CPlayerScore.GOLD_LOST_UPKEEP);
		};
		};
	}

	private static String elapsedTime(final float seconds) {
		// Truncates to whole seconds, then splits into hours, minutes and seconds; 3725.6 becomes
		// 3725 and then "1:02:05". Hours are not wrapped.
		final int total = (int) seconds;
		return String.format(Locale.ROOT, "%d:%02d:%02d", total / 3600, (total / 60) % 60, total % 60);
	}

	/**
	 * Finds or makes a column header. A StringFrame already on the root under that name wins, then
	 * one this screen made earlier; otherwise a new one is centred on the matching column button,
	 * reparented to the screen frame and cached. this.frame must already be set.
	 */
	private StringFrame header(final String prefix, final int column) {
		final String name = prefix + "Header" + column;
		final UIFrame existing = this.rootFrame.getFrameByName(name, 0);
		if (existing instanceof StringFrame) {
			return (StringFrame) existing;
		}
		if (this.headers.containsKey(name)) {
			return this.headers.get(name);
		}
		final UIFrame button = this.rootFrame.getFrameByName(prefix + "Button" + column, 0);
		final StringFrame header = this.rootFrame.createStringFrame(name, this.frame, Color.WHITE, TextJustify.CENTER,
				TextJustify.MIDDLE, 0.009f);
		header.addSetPoint(new SetPoint(FramePoint.CENTER, button, FramePoint.CENTER, 0, 0));
		own(header);
		this.headers.put(name, header);
		return header;
	}

	/**
	 * The score screen icon of the unit's type, falling back to its Art icon.
	 */
	private String heroIcon(final CUnit unit) {
		// Returns null when the unit's type id has no object data entry; showHeroes then hides
		// that hero's icon but still shows its level.
		final GameObject unitType = this.objectData.getUnits().get(unit.getTypeId());
		if (unitType == null) {
			return null;
		}
		final String icon = unitType.getFieldAsString("ScoreScreenIcon", 0);
		// An empty value or "_" counts as no score screen icon.
		if ((icon == null) || icon.isEmpty() || "_".equals(icon)) {
			return unitType.getFieldAsString("Art", 0);
		}
		return icon;
	}

	/**
	 * Draws the mark once into a 48 by 32 pixmap and uploads it as a texture kept for every row;
	 * the pixmap is freed right after the upload.
	 */
	private Texture keyboardAndMouseMark() {
		if (this.keyboardAndMouseMark == null) {
			final Pixmap pixmap = new Pixmap(48, 32, Pixmap.Format.RGBA8888);
			pixmap.setColor(0.91f, 0.85f, 0.66f, 1f);
			pixmap.drawRectangle(0, 8, 31, 18);
			pixmap.drawRectangle(1, 9, 29, 16);
			for (int i = 0; i < 4; i++) {
				pixmap.fillRectangle(4 + (i * 6), 12, 3, 3);
				pixmap.fillRectangle(4 + (i * 6), 17, 3, 3);
			}
			pixmap.fillRectangle(8, 21, 15, 3);
			pixmap.drawRectangle(35, 6, 12, 21);
			pixmap.drawRectangle(36, 7, 10, 19);
			pixmap.fillRectangle(40, 7, 2, 8);
			this.keyboardAndMouseMark = new Texture(pixmap);
			pixmap.dispose();
		}
		return this.keyboardAndMouseMark;
	}

	/**
	 * Reads a column string back as a number for sorting and for the best-value check. A
	 * "given/received" value counts as the sum of both sides, so "150/20" gives 170. Text that is
	 * not an integer throws NumberFormatException.
	 */
	private static int number(final String value) {
		final int slash = value.indexOf('/');
		if (slash >= 0) {
			return Integer.parseInt(value.substring(0, slash)) + Integer.parseInt(value.substring(slash + 1));
		}
		return Integer.parseInt(value);
	}

	/**
	 * Takes the frame off the root frame's children and adds it to the screen frame, placing it in
	 * the screen's hierarchy.
	 */
	private void own(final UIFrame frame) {
		this.rootFrame.remove(frame);
		this.frame.add(frame);
	}

	/**
	 * The defeat or race victory model for the player, or null when there is none.
	 */
	private static String raceArt(final CPlayer player, final int gameVersion) {
		// Defeat takes priority over race. A victory needs a known race, and any other result
		// gives null, in which case showHeld leaves the race art sprite's model unchanged.
		final CPlayerGameResult result = player.getRemovedResult();
		if (result == CPlayerGameResult.DEFEAT) {
			return "UI\\Glues\\ScoreScreen\\ScoreScreen-Defeat\\ScoreScreen-Defeat.mdl";
		}
		if (result != CPlayerGameResult.VICTORY || (player.getRace() == null)) {
			return null;
		}
		final String race;
		switch (player.getRace().getId()) {
		case 1 -> race = "Human";
		case 2 -> race = "Orc";
		case 3 -> race = "Undead";
		case 4 -> race = "NightElf";
		default -> {
			return null;
		}
		}
		// Game version 0 uses the plain victory model and any other version the Expansion one;
		// race id 2 on version 1 gives
		// ScoreScreen-OrcVictoryExpansion\\ScoreScreen-OrcVictoryExpansion.mdl.
		final String suffix = gameVersion == 0 ? "" : "Expansion";
		return "UI\\Glues\\ScoreScreen\\" + "ScoreScreen-" + race + "Victory" + suffix + "\\" + "ScoreScreen-" + race
				+ "Victory" + suffix + ".mdl";
	}

	/** The race name used in the player's race icon file. */
	private static String raceIcon(final CPlayer player) {
		// A null result makes the row hide its race icon.
		if (player.getRace() == null) {
			return null;
		}
		switch (player.getRace().getId()) {
		case 1:
			return "human";
		case 2:
			return "orc";
		case 3:
			return "undead";
		case 4:
			return "nightelf";
		default:
			return null;
		}
	}

	/**
	 * A strip in the player colour drawn along a row's bar, darker and more transparent past its left part.
	 * Cached per colour.
	 */
	private Texture rowTint(final int color) {
		final int count = CustomGame.PLAYER_COLORS.length;
		// floorMod keeps any colour number in range: with N colours, -1 maps to N - 1 and N maps
		// to 0.
		final int index = Math.floorMod(color, count);
		Texture texture = this.rowTints.get(index);
		if (texture == null) {
			final int rgb = CustomGame.PLAYER_COLORS[index];
			// Splits the packed 0xRRGGBB value into channels from 0 to 1.
			final float red = ((rgb >> 16) & 0xFF) / 255f;
			final float green = ((rgb >> 8) & 0xFF) / 255f;
			final float blue = (rgb & 0xFF) / 255f;
			final Pixmap pixmap = new Pixmap(TINT_WIDTH, TINT_HEIGHT_PIXELS, Pixmap.Format.RGBA8888);
			for (int x = 0; x < TINT_WIDTH; x++) {
				// Ramp over x: pixels up to 55 keep full colour, pixels from 63 on are fully
				// cooled, and the change between is linear. At x = 59 cooler is 0.5, giving
				// brightness 0.685 and alpha 0.875, against 0.95 and 0.95 at the left and 0.42 and
				// 0.8 at the right.
				final float cooler = Math.max(0f, Math.min(1f, (x - 55) / 8f));
				final float brightness = 0.95f - (cooler * 0.53f);
				final float alpha = 0.95f - (cooler * 0.15f);
				for (int y = 0; y < TINT_HEIGHT_PIXELS; y++) {
					// darker top and bottom edge rows
					final float thinning = (y == 0) || (y == (TINT_HEIGHT_PIXELS - 1)) ? 0.45f : 1f;
					pixmap.setColor(red * brightness * thinning, green * brightness * thinning,
							blue * brightness * thinning, alpha);
					pixmap.drawPixel(x, y);
				}
			}
			texture = new Texture(pixmap);
			// Linear filtering smooths the ramp when the 256-pixel strip is stretched to the bar's
			// width.
			texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			pixmap.dispose();
			this.rowTints.put(index, texture);
		}
		return texture;
	}

	private static String score(final CPlayer player, final CPlayerScore key) {
		return Integer.toString(player.getScore(key));
	}

	/**
	 * Redraws the whole table for a tab; every tab click, sort click and scroll change comes back
	 * here.
	 */
	private void selectTab(final int tab) {
		this.tab = tab;
		final StringFrame selected = (StringFrame) this.rootFrame.getFrameByName("ScoreScreenTabTextSelected", 0);
		final StringFrame active = (StringFrame) this.rootFrame.getFrameByName("ScoreScreenTabText" + tab, 0);
		for (int i = 0; i < COLUMN_KEYS.length; i++) {
			// Hides the chosen tab's plain text and shows the others; the selected-tab text frame
			// takes the chosen one's place.
			this.rootFrame.getFrameByName("ScoreScreenTabText" + i, 0).setVisible(i != tab);
		}
		// Moves the selected-tab text onto the chosen tab button and copies that tab's label.
		selected.clearFramePointAssignments();
		selected.addSetPoint(new SetPoint(FramePoint.CENTER,
				this.rootFrame.getFrameByName("ScoreScreenTabButton" + tab, 0), FramePoint.CENTER, 0, 0));
		this.rootFrame.setText(selected, active.getText());
		((SpriteFrame) this.rootFrame.getFrameByName("ScoreScreenPageTab", 0)).setSequence(tab);

		// The layout follows the column count: five columns use background sequence 0 and the
		// 5-column frames, four use sequence 1 and the 4-column frames.
		final String[] keys = COLUMN_KEYS[tab];
		((SpriteFrame) this.rootFrame.getFrameByName("ScoreScreenBackground", 0)).setSequence(keys.length == 5 ? 0 : 1);
		final String prefix = keys.length == 4 ? "ScoreScreen4Column" : "ScoreScreen5Column";
		this.rootFrame.getFrameByName("ScoreScreen4ColumnFrame", 0).setVisible(keys.length == 4);
		this.rootFrame.getFrameByName("ScoreScreen5ColumnFrame", 0).setVisible(keys.length == 5);
		// Header frames are found or created on demand, so the first visit to a layout creates its
		// headers.
		for (int i = 0; i < keys.length; i++) {
			this.rootFrame.setText(header(prefix, i), this.rootFrame.getTemplates().getDecoratedString(keys[i]));
		}
		// Hides the headers of the other layout, matched by name prefix.
		for (final Map.Entry<String, StringFrame> entry : this.headers.entrySet()) {
			entry.getValue().setVisible(entry.getKey().startsWith(prefix + "Header"));
		}
		// Only the current sort column's button is checked.
		for (int i = 0; i < keys.length; i++) {
			((CheckBoxFrame) this.rootFrame.getFrameByName(prefix + "Button" + i, 0)).setChecked(i == this.sortColumn[tab]);
		}

		final int column = this.sortColumn[tab];
		// Sorts descending by numeric value, breaking ties by team and then player id, so equal
		// scores keep a steady order.
		this.players.sort(Comparator.<ScoreEntry>comparingInt(p -> -number(p.values[tab][column]))
				.thenComparingInt(p -> p.team).thenComparingInt(p -> p.id));
		// The best value for each column starts at 0, so only a positive maximum can be
		// highlighted; all-zero columns stay white in Row.update.
		final int[] best = new int[keys.length];
		for (final ScoreEntry player : this.players) {
			for (int i = 0; i < keys.length; i++) {
				best[i] = Math.max(best[i], number(player.values[tab][i]));
			}
		}
		// rows holds at most players.size() entries and firstShownPlayer stays in range, so every
		// index is valid; with 15 players and firstShownPlayer 2, the rows show entries 2 to 13.
		for (int i = 0; i < this.rows.size(); i++) {
			final Row row = this.rows.get(i);
			row.setPlayer(this.players.get(this.firstShownPlayer + i));
			row.update(prefix, keys.length, best);
		}
		// Lays the screen out again after frames were moved, shown or hidden.
		this.frame.positionBounds(this.rootFrame, this.uiViewport);
	}

	/**
	 * Gives the team colour button inset backdrops for its normal, pushed and disabled states,
	 * then enables it.
	 */
	private void setupTeamColorButton() {
		final GlueButtonFrame button = (GlueButtonFrame) this.rootFrame.getFrameByName("ScoreScreenTeamColorButton", 0);
		button.setControlBackdrop(teamColorIcon(button, "MiniMapAllyButtonInactiveEnabled"));
		button.setControlPushedBackdrop(teamColorIcon(button, "MiniMapAllyButtonInactivePushed"));
		button.setControlDisabledBackdrop(teamColorIcon(button, "MiniMapAllyButtonInactiveDisabled"));
		button.setEnabled(true);
	}

	/**
	 * Shows the score screen through the simulation hold.
	 */
	public void show() {
		// Whatever the hold does with the runnable decides when the screen appears; showHeld
		// ignores every call after the first.
		this.simulationHold.accept(this::showHeld);
	}

	private void showHeld() {
		// Returns if the screen already exists, so players and rows are never built twice.
		if (this.frame != null) {
			return;
		}
		final GameUI ui = this.rootFrame;

		// hide everything else on the root frame
		for (final UIFrame child : new ArrayList<>(ui.getChildFrames())) {
			child.setVisible(false);
		}
		final AbstractUIFrame frame = (AbstractUIFrame) ui.createFrame("ScoreScreenFrame", ui, 0, 0);
		this.frame = frame;
		// Lets the screen frame span its parent.
		frame.setSetAllPoints(true);

		// The snapshot fills this.players directly.
		final List<ScoreEntry> collected = this.players;
		final String raceArt = takeSnapshot(collected);
		final SpriteFrame art = (SpriteFrame) ui.getFrameByName("ScoreScreenRaceArt", 0);
		// Without race art, the sprite keeps whatever model the layout gave it.
		if (raceArt != null) {
			ui.setSpriteFrameModel(art, raceArt);
			art.setSequence(0);
		}
		// These three sprites get depth -1, while each row bar gets -0.9.
		art.setZDepth(-1f);
		((SpriteFrame) ui.getFrameByName("ScoreScreenBackground", 0)).setZDepth(-1f);
		((SpriteFrame) ui.getFrameByName("ScoreScreenPageTab", 0)).setZDepth(-1f);

		// Rows stack downward; the first uses the top bar art, the last the bottom one, the rest the centre one.
		final int shown = Math.min(collected.size(), VISIBLE_ROWS);
		// Row tops add up the bar heights: row 0 starts at 0.11, row 1 at 0.1473 and row 2 at
		// 0.1801.
		float top = FIRST_ROW_TOP;
		SpriteFrame above = null;
		for (int i = 0; i < shown; i++) {
			// The first row is style 0 even when it is also the last, so a single player gets only
			// the top bar.
			final int style = i == 0 ? 0 : i == (shown - 1) ? 2 : 1;
			// Each later bar hangs from the bar above it, so rows must be built in order.
			final Row row = new Row(i, style, top, above);
			this.rows.add(row);
			above = row.bar;
			top += BAR_FRAME_HEIGHT[style];
		}

		for (int i = 0; i < COLUMN_KEYS.length; i++) {
			// Copy of i for the click lambda.
			final int j = i;
			ui.setText((StringFrame) ui.getFrameByName("ScoreScreenTabText" + i, 0),
					ui.getTemplates().getDecoratedString("SCORESCREEN_TAB" + i));
			((GlueButtonFrame) ui.getFrameByName("ScoreScreenTabButton" + i, 0)).setOnClick(() -> selectTab(j));
		}

		ui.setText((StringFrame) ui.getFrameByName("ScoreScreenElapsedTimeValue", 0), this.elapsed);

		final GlueTextButtonFrame ok = (GlueTextButtonFrame) ui.getFrameByName("ScoreScreenOkButton", 0);
		ok.setOnClick(this.onOk);
		ok.setKeyboardFocus(true);

		setupTeamColorButton();

		// clicking a column button sorts the current tab by that column
		for (int i = 0; i < 5; i++) {
			// Both layouts are wired up front for five columns, and any frame that is not a
			// CheckBoxFrame, null included, is skipped. A click stores the column for the current
			// tab only, then redraws.
			final int column = i;
			for (final String prefix : new String[] { "ScoreScreen4Column", "ScoreScreen5Column" }) {
				final UIFrame button = ui.getFrameByName(prefix + "Button" + i, 0);
				if (button instanceof CheckBoxFrame) {
					((CheckBoxFrame) button).setOnClick(() -> {
						this.sortColumn[this.tab] = column;
						selectTab(this.tab);
					});
				}
			}
		}

		// the save replay button only shows when a replay saver is set
		final UIFrame save = ui.getFrameByName("ScoreScreenSaveReplayButton", 0);
		final UIFrame saved = ui.getFrameByName("ScoreScreenReplaySavedButton", 0);
		// Visibility and click wiring depend on the saver as it is at this moment; setting it
		// later has no effect on this screen.
		save.setVisible(this.replaySaver != null);
		saved.setVisible(false);
		if ((this.replaySaver != null) && (save instanceof GlueTextButtonFrame)) {
			((GlueTextButtonFrame) save).setOnClick(() -> {
				// On a true result the save button gives way to the saved marker; on false, both
				// stay as they are.
				if (this.replaySaver.getAsBoolean()) {
					save.setVisible(false);
					saved.setVisible(true);
				}
			});
		}

		final ScrollBarFrame scroll = (ScrollBarFrame) ui.getFrameByName("ScoreScreenScrollBar", 0);
		// The scroll bar is shown and wired only when players outnumber rows.
		scroll.setVisible(collected.size() > VISIBLE_ROWS);
		if (collected.size() > VISIBLE_ROWS) {
			scroll.setChangeListener((gameUI, viewport, value) -> {
				// Maps value 100 to the first player and 0 to the last full window; with 15
				// players, value 50 gives round(1.5) = 2. Only a changed window triggers a redraw.
				final int first = Math.round(
						(100 - value) / 100f * (this.players.size() - VISIBLE_ROWS));
				if (first != this.firstShownPlayer) {
					this.firstShownPlayer = first;
					selectTab(this.tab);
				}
			});
			// Starting at 100 matches the initial firstShownPlayer of 0.
			scroll.setValue(ui, this.uiViewport, 100);
		}

		// Label for the teams button, owned by the screen frame like the headers.
		final StringFrame teams = this.rootFrame.createStringFrame("SmashScoreScreenTeamsText", this.frame, Color.WHITE,
				TextJustify.CENTER, TextJustify.MIDDLE, 0.009f);
		teams.addSetPoint(new SetPoint(FramePoint.CENTER, ui.getFrameByName("ScoreScreenTeamsButton", 0),
				FramePoint.CENTER, 0, 0));
		ui.setText(teams, ui.getTemplates().getDecoratedString("TEAMS"));
		own(teams);

		// Draws tab 0 with its default sort; this is where the rows first get their players.
		selectTab(0);
		this.frame.positionBounds(ui, this.uiViewport);
	}

	/**
	 * Collects the playing and departed players into score entries, records the elapsed time and returns the
	 * local player's race art.
	 */
	private String takeSnapshot(final List<ScoreEntry> collected) {
		final List<CPlayer> present = new ArrayList<>();
		// Scans slots up to getMaxPlayers() - 4 and keeps those in the PLAYING or LEFT state, so
		// departed players still get a row.
		for (int i = 0; i < this.simulation.getGameData().getMaxPlayers() - 4; i++) {
			final CBasePlayer player = this.simulation.getPlayer(i);
			if ((player.getSlotState() == CPlayerSlotState.PLAYING) || (player.getSlotState() == CPlayerSlotState.LEFT)) {
				present.add((CPlayer) player);
			}
		}
		// Sorted by team and then id, so hero collection and the initial list follow that order;
		// selectTab re-sorts afterwards.
		present.sort(Comparator.<CPlayer>comparingInt(CPlayer::getTeam).thenComparingInt(CPlayer::getId));

		// Every present player has a list in this map, possibly an empty one.
		final Map<CPlayer, List<HeroEntry>> heroesByPlayer = collectHeroes(present);
		for (final CPlayer player : present) {
			collected.add(new ScoreEntry(player, heroesByPlayer.get(player)));
		}
		// 0.05 seconds per game turn
		this.elapsed = elapsedTime(this.simulation.getGameTurnTick() * 0.05f);

		// The race art always follows the local player's result.
		final CPlayer local = this.simulation.getPlayer(this.localPlayerIndex);
		return raceArt(local, this.simulation.getGameData().getGameVersion());
	}

	/**
	 * A backdrop for the team colour button from the given skin field, inset from the button's edges.
	 */
	private TextureFrame teamColorIcon(final GlueButtonFrame button, final String skinKey) {
		// Created under the button and then taken off the root frame's children; the caller hands
		// it to the button as a backdrop.
		final TextureFrame icon = this.rootFrame.createTextureFrame(button.getName() + skinKey, button, false, null);
		this.rootFrame.remove(icon);
		icon.setTexture(this.rootFrame.getSkinField(skinKey), this.rootFrame);
		// Inset by TEAM_COLOR_ICON_INSET on every side: the top-left corner moves inward by the
		// converted amounts, and the bottom-right corner by the same amounts in the opposite
		// direction.
		final float offsetX = GameUI.convertX(this.uiViewport, TEAM_COLOR_ICON_INSET);
		final float offsetY = GameUI.convertY(this.uiViewport, TEAM_COLOR_ICON_INSET);
		icon.addSetPoint(new SetPoint(FramePoint.TOPLEFT, button, FramePoint.TOPLEFT, offsetX, -offsetY));
		icon.addSetPoint(new SetPoint(FramePoint.BOTTOMRIGHT, button, FramePoint.BOTTOMRIGHT, -offsetX, offsetY));
		return icon;
	}

	public boolean isVisible() {
		// Returns false until show has built the frame.
		return (this.frame != null) && this.frame.isVisible();
	}

	public void setKeyboardAndMouse(final IntPredicate keyboardAndMouse) {
		this.keyboardAndMouse = keyboardAndMouse;
	}

	public void setReplaySaver(final BooleanSupplier replaySaver) {
		this.replaySaver = replaySaver;
	}

	public void setSimulationHold(final Consumer<Runnable> simulationHold) {
		this.simulationHold = simulationHold;
	}

	/** a hero's icon and level */
	private static final class HeroEntry {
		/**
		 * Null when heroIcon found no icon path.
		 */
		private final String icon;
		private final int level;

		private HeroEntry(final String icon, final int level) {
			this.icon = icon;
			this.level = level;
		}
	}

	/**
	 * Fixed copy of one player's data, taken when the screen opens; every tab's column text is
	 * computed here, so sorting and redraws do not read the simulation again.
	 */
	static final class ScoreEntry {
		private final int id;
		private final int team;
		private final int color;
		private final String name;
		private final String raceIcon;
		private final boolean winner;
		private final List<HeroEntry> heroes;
		/**
		 * Indexed as values[tab][column] and sized from COLUMN_KEYS.
		 */
		private final String[][] values = new String[COLUMN_KEYS.length][];

		private ScoreEntry(final CPlayer player, final List<HeroEntry> heroes) {
			this.id = player.getId();
			this.team = player.getTeam();
			this.color = player.getColor();
			this.name = player.getName();
			this.raceIcon = raceIcon(player);
			// Drives the gold banner and the gold name in Row.setPlayer.
			this.winner = player.getRemovedResult() == CPlayerGameResult.VICTORY;
			this.heroes = heroes;
			for (int tab = 0; tab < COLUMN_KEYS.length; tab++) {
				this.values[tab] = new String[COLUMN_KEYS[tab].length];
				for (int column = 0; column < COLUMN_KEYS[tab].length; column++) {
					this.values[tab][column] = columnValue(player, tab, column);
				}
			}
		}
	}

	/** one bar of the table, and the things drawn under and over and beside it. */
	private final class Row {
		private final int index;
		private final SpriteFrame bar;
		private final TextureFrame tint;
		private final TextureFrame banner;
		private final TextureFrame icon;
		private final TextureFrame keyboardMark;
		private final StringFrame team;
		private final StringFrame name;
		/**
		 * Sized for the widest layout; extra frames are hidden when a tab has fewer columns.
		 */
		private final StringFrame[] values = new StringFrame[5];
		/**
		 * Hero frames are created on demand and reused; the lists never shrink.
		 */
		private final List<TextureFrame> heroIcons = new ArrayList<>();
		private final List<StringFrame> heroLevels = new ArrayList<>();
		/**
		 * Centre line of this row, in the same units as FIRST_ROW_TOP; row 0 has 0.11 + 0.0213 =
		 * 0.1313.
		 */
		private final float barCenter;
		/**
		 * Entry shown now, set by selectTab through setPlayer.
		 */
		private ScoreEntry player;

		private Row(final int index, final int style, final float top, final UIFrame above) {
			this.index = index;
			this.barCenter = top + BAR_CENTER[style];
			final GameUI ui = MeleeScoreScreen.this.rootFrame;
			final Viewport viewport = MeleeScoreScreen.this.uiViewport;
			final AbstractUIFrame parent = MeleeScoreScreen.this.frame;

			// The top row reuses the layout's ScoreScreenBarTop; the other rows make a model frame
			// from BAR_PATH and hang it below the previous bar.
			if (style == 0) {
				this.bar = (SpriteFrame) ui.getFrameByName("ScoreScreenBarTop", 0);
			} else {
				this.bar = (SpriteFrame) ui.createFrameByType("MODEL", "SmashScoreScreenBar" + index, parent, "", 0);
				ui.setSpriteFrameModel(this.bar,
						String.format(Locale.ROOT, BAR_PATH, style == 1 ? "Center" : "Bottom"));
				this.bar.addSetPoint(new SetPoint(FramePoint.TOPLEFT, above, FramePoint.BOTTOMLEFT, 0, 0));
				parent.add(this.bar);
			}
			this.bar.setZDepth(-0.9f);
			// shift is minus the style's centre distance; items anchored to the bar's top-left
			// with this vertical offset line up with the row's centre line.
			final float shift = -BAR_CENTER[style];
			this.tint = ui.createTextureFrame("SmashScoreScreenTint" + index, parent, false, null);
			this.tint.setHeight(GameUI.convertY(viewport, TINT_HEIGHT));
			// top2 is true for the bottom-row style.
			final boolean top2 = (style == 2);
			// the bottom row anchors its tint to the bar's top, the others to its bottom
			final float tintDrop = GameUI.convertY(viewport, top2 ? -TINT_DROP : TINT_RISE);
			final FramePoint spot = top2 ? FramePoint.TOPLEFT : FramePoint.BOTTOMLEFT;
			final FramePoint spotRight = top2 ? FramePoint.TOPRIGHT : FramePoint.BOTTOMRIGHT;
			// Pinning both the left and right corners makes the tint as wide as the bar.
			this.tint.addSetPoint(new SetPoint(spot, this.bar, spot, 0, tintDrop));
			this.tint.addSetPoint(new SetPoint(spotRight, this.bar, spotRight, 0, tintDrop));
			own(this.tint);

			this.banner = ui.createTextureFrame("SmashScoreScreenBanner" + index, parent, false, null);
			this.banner.setWidth(GameUI.convertX(viewport, BANNER_WIDTH));
			this.banner.setHeight(GameUI.convertY(viewport, BANNER_HEIGHT));
			this.banner.addSetPoint(new SetPoint(FramePoint.LEFT, this.bar, FramePoint.TOPLEFT, 0, GameUI.convertY(viewport, shift)));
			own(this.banner);

			this.icon = ui.createTextureFrame("SmashScoreScreenRace" + index, parent, false, null);
			this.icon.setWidth(GameUI.convertX(viewport, ICON_SIZE));
			this.icon.setHeight(GameUI.convertY(viewport, ICON_SIZE));
			this.icon.addSetPoint(new SetPoint(FramePoint.LEFT, this.bar, FramePoint.TOPLEFT, 0, GameUI.convertY(viewport, shift)));
			own(this.icon);

			this.keyboardMark = ui.createTextureFrame("SmashScoreScreenKeyboard" + index, parent, false, null);
			this.keyboardMark.setWidth(GameUI.convertX(viewport, 0.0294f));
			this.keyboardMark.setHeight(GameUI.convertY(viewport, 0.0196f));
			this.keyboardMark.addSetPoint(new SetPoint(FramePoint.LEFT, this.bar, FramePoint.TOPLEFT,
					GameUI.convertX(viewport, 0.164f), GameUI.convertY(viewport, shift)));
			// Stays hidden until setPlayer finds that the player passes keyboardAndMouse.
			this.keyboardMark.setVisible(false);
			own(this.keyboardMark);

			this.team = ui.createStringFrame("SmashScoreScreenTeam" + index, parent, GOLD, TextJustify.LEFT,
					TextJustify.MIDDLE, 0.01f);
			this.team.addSetPoint(new SetPoint(FramePoint.LEFT, this.bar, FramePoint.TOPLEFT, GameUI.convertX(viewport, TEAM_LEFT), GameUI.convertY(viewport, shift)));
			own(this.team);

			this.name = ui.createStringFrame("SmashScoreScreenName" + index, parent, Color.WHITE,
					TextJustify.LEFT, TextJustify.MIDDLE, 0.012f);
			this.name.addSetPoint(new SetPoint(FramePoint.LEFT, this.bar, FramePoint.TOPLEFT, GameUI.convertX(viewport, NAME_LEFT), GameUI.convertY(viewport, shift)));
			own(this.name);

			// Each value gets a black shadow offset by VALUE_SHADOW_OFFSET, negated on y.
			for (int i = 0; i < this.values.length; i++) {
				this.values[i] = ui.createStringFrame("SmashScoreScreenValue" + index + "_" + i, parent,
						GOLD, TextJustify.CENTER, TextJustify.MIDDLE, 0.012f);
				this.values[i].setFontShadowColor(Color.BLACK);
				this.values[i].setFontShadowOffsetX(GameUI.convertX(viewport, VALUE_SHADOW_OFFSET));
				this.values[i].setFontShadowOffsetY(GameUI.convertY(viewport, -VALUE_SHADOW_OFFSET));
				own(this.values[i]);
			}
		}

		/**
		 * Skips all work when the same entry is passed again, so scrolling and re-sorting only
		 * touch rows whose player changed; it also means keyboardAndMouse is queried only when the
		 * entry changes.
		 */
		private void setPlayer(final ScoreEntry player) {
			if (player == this.player) {
				return;
			}
			this.player = player;
			final GameUI ui = MeleeScoreScreen.this.rootFrame;
			// The bar model's sequence is chosen by the player's colour number.
			this.bar.setSequence(player.color);
			this.tint.setTexture(MeleeScoreScreen.this.rowTint(player.color));
			final boolean won = player.winner;
			this.banner.setTexture("UI\\Glues\\ScoreScreen\\scorescreen-" + (won ? "gold" : "silver") + "bannerborder.blp", ui);
			final String raceIcon = player.raceIcon;
			this.icon.setVisible(raceIcon != null);
			if (raceIcon != null) {
				this.icon.setTexture("UI\\Glues\\ScoreScreen\\scorescreen-player-" + raceIcon + ".blp", ui);
			}
			final boolean keyboard = MeleeScoreScreen.this.keyboardAndMouse.test(player.id);
			this.keyboardMark.setVisible(keyboard);
			if (keyboard) {
				this.keyboardMark.setTexture(MeleeScoreScreen.this.keyboardAndMouseMark());
			}
			// Teams are shown 1-based, so team 0 reads "1".
			ui.setText(this.team, Integer.toString(player.team + 1));
			ui.setText(this.name, player.name);
			this.name.setColor(won ? GOLD : Color.WHITE);
		}

		/**
		 * Lays the player's hero icons and levels out in a strip centred on the given column.
		 */
		private void showHeroes(final UIFrame value, final float shift, final Color color) {
			final GameUI ui = MeleeScoreScreen.this.rootFrame;
			final Viewport viewport = MeleeScoreScreen.this.uiViewport;
			final List<HeroEntry> heroes = this.player.heroes;
			final int count = heroes == null ? 0 : heroes.size();
			// The strip for n heroes is n entries wide plus n - 1 gaps; for 3 heroes that is
			// 0.0699 + 0.008 = 0.0779, so the entries start at -0.03895, -0.01165 and 0.01565 from
			// the column centre.
			final float width = ((count * HERO_ENTRY_WIDTH) + (Math.max(0, count - 1) * HERO_GAP));
			float x = -width / 2f;
			// Uses the same vertical offset as the other values plus a small rise.
			final float y = -shift + MeleeScoreScreen.HERO_ICON_RISE;
			// Creates frames only for slots that don't exist yet.
			while (this.heroIcons.size() < count) {
				final int slot = this.heroIcons.size();
				final TextureFrame icon = ui.createTextureFrame("SmashScoreScreenHero" + this.index + "_" + slot,
						MeleeScoreScreen.this.frame, false, null);
				icon.setWidth(GameUI.convertX(viewport, HERO_TEXTURE_SIZE));
				icon.setHeight(GameUI.convertY(viewport, HERO_TEXTURE_SIZE));
				own(icon);
				this.heroIcons.add(icon);
				final StringFrame level = ui.createStringFrame("SmashScoreScreenHeroLevel" + this.index + "_" + slot,
						MeleeScoreScreen.this.frame, GOLD, TextJustify.LEFT, TextJustify.MIDDLE, 0.01f);
				level.setFontShadowColor(Color.BLACK);
				level.setFontShadowOffsetX(GameUI.convertX(viewport, VALUE_SHADOW_OFFSET));
				level.setFontShadowOffsetY(GameUI.convertY(viewport, -VALUE_SHADOW_OFFSET));
				own(level);
				this.heroLevels.add(level);
			}
			for (int slot = 0; slot < this.heroIcons.size(); slot++) {
				final TextureFrame icon = this.heroIcons.get(slot);
				final StringFrame level = this.heroLevels.get(slot);
				final boolean used = slot < count;
				// A hero without an icon hides only its icon; its level still shows.
				final boolean drawable = used && (heroes.get(slot).icon != null);
				icon.setVisible(drawable);
				level.setVisible(used);
				if (!used) {
					continue;
				}
				final HeroEntry entry = heroes.get(slot);
				if (entry.icon != null) {
					icon.setTexture(entry.icon, ui);
				}
				icon.clearFramePointAssignments();
				icon.addSetPoint(new SetPoint(FramePoint.LEFT, value, FramePoint.CENTER,
						GameUI.convertX(viewport, HERO_TEXTURE_LEFT + x), GameUI.convertY(viewport, y)));
				level.clearFramePointAssignments();
				level.addSetPoint(new SetPoint(FramePoint.LEFT, value, FramePoint.CENTER,
						GameUI.convertX(viewport, HERO_LEVEL_LEFT + x), GameUI.convertY(viewport, y)));
				ui.setText(level, Integer.toString(entry.level));
				// The level text takes the colour of the column's value.
				level.setColor(color);
				x += HERO_ENTRY_WIDTH + MeleeScoreScreen.HERO_GAP;
			}
		}

		/**
		 * Fills the row's value frames for the current tab. shift is the row centre minus the
		 * header centre, for example 0.1313 - 0.09125 = 0.04005 for row 0, and each value is
		 * centred on its column button with a vertical offset of -shift. A value equal to a
		 * positive column best turns gold, so tied players all turn gold.
		 */
		private void update(final String prefix, final int columns, final int[] best) {
			final GameUI ui = MeleeScoreScreen.this.rootFrame;
			final Viewport viewport = MeleeScoreScreen.this.uiViewport;
			final float shift = this.barCenter - HEADER_CENTER;
			final boolean heroes = MeleeScoreScreen.this.tab == HEROES_TAB;
			for (int i = 0; i < this.values.length; i++) {
				final StringFrame value = this.values[i];
				value.setVisible(i < columns);
				if (i >= columns) {
					continue;
				}
				final UIFrame button = ui.getFrameByName(prefix + "Button" + i, 0);
				final String text = this.player.values[MeleeScoreScreen.this.tab][i];
				final Color color = ((best[i] > 0) && (number(text) == best[i])) ? GOLD : Color.WHITE;
				// On the heroes tab, column 0 holds the hero count; its number is hidden and the
				// hero strip is drawn instead, tinted with that count's colour.
				if (heroes && (i == 0)) {
					value.setVisible(false);
					showHeroes(button, shift, color);
				} else {
					value.clearFramePointAssignments();
					value.addSetPoint(new SetPoint(FramePoint.CENTER, button, FramePoint.CENTER, 0,
							GameUI.convertY(viewport, -shift)));
					ui.setText(value, text);
					value.setColor(color);
				}
			}
			// Off the heroes tab, every hero frame made so far is hidden.
			if (!heroes) {
				for (int i = 0; i < this.heroIcons.size(); i++) {
					this.heroIcons.get(i).setVisible(false);
					this.heroLevels.get(i).setVisible(false);
				}
			}
		}
	}
}
