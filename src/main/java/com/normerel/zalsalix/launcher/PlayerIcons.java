package com.normerel.zalsalix.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player-icon set: a fixed catalog of unit portraits a profile can wear,
 * each with an unlock gate.
 * <p>
 * Each icon has a portrait id plus an HD and a classic button; buttons(boolean)
 * picks one of the two per mode.
 * <p>
 * Race icons unlock by wins in their race; TOURNEY icons unlock by mastery.
 */
public final class PlayerIcons {

	/** One selectable icon. */
	public static final class Icon {
		public final String key;
		public final int portrait;
		public final String hdButton;
		public final String classicButton;
		public final int race; // index into RACE_KEYS
		public final boolean expansion;
		/**
		 * Base columns run 1..5, expansion and tourney columns 2..6.
		 */
		public final int tier; // 1..n within a mastery column

		public Icon(String key, int race, boolean expansion, int tier, int portrait, String hdButton,
				String classicButton) {
			this.key = key;
			this.race = race;
			this.expansion = expansion;
			this.tier = tier;
			this.portrait = portrait;
			this.hdButton = hdButton;
			this.classicButton = classicButton;
		}

		/**
		 * The mastery needed to unlock a tourney icon (tier + 1); 0 for race icons.
		 */
		public int masteryNeeded() {
			// Tourney tiers 2..6 need mastery 3..7; tier2x-tourney needs 3.
			return race == TOURNEY ? tier + 1 : 0;
		}

		/**
		 * Whether the icon unlocks: wins in its race for race icons, mastery for
		 * tourney icons.
		 */
		public boolean unlocked(double[] winsByRace, int mastery) {
			switch (race) {
			case TOURNEY:
				return mastery >= masteryNeeded();
			default:
				// winsByRace is indexed by race 0..4, so it needs at least five entries. The 1e-9
				// slack lets a fractional count that lands just under a gate through rounding
				// still unlock it.
				return winsByRace[race] + 1e-9 >= winsNeeded();
			}
		}

		/**
		 * The wins needed in the icon's race; 0 for tourney icons (they unlock by
		 * mastery, which unlocked() compares directly).
		 */
		public double winsNeeded() {
			if (race == TOURNEY) {
				return 0;
			}
			// Base tiers run 1..5 and expansion tiers 2..6, hence the different offsets; tier3x
			// reads EXPANSION_WINS[1] = 150 and tier1 reads FIRST_WINS[0] = 0.
			return expansion ? EXPANSION_WINS[tier - 2] : FIRST_WINS[tier - 1];
		}
	}

	// ---- tier -> wins gates ----
	private static final double[] FIRST_WINS = { 0, 25, 250, 500, 1500 };
	private static final double[] EXPANSION_WINS = { 25, 150, 350, 750, 1500 };
	/** First tourney-restricted tier. */
	public static final int FIRST_TOURNEY_TIER = 3;
	/** Race index of the tourney icons. */
	public static final int TOURNEY = 5;

	private static final String[] RACE_KEYS = { "random", "human", "orc", "undead", "nightelf", "tourney" };

	// key|portrait|hdButton|classicButton — an empty button field means none.
	private static final String[] ROWS = {
			// the base tier columns
			"tier1-human|0|BTNPeasant|BTNPeasant",
			"tier2-human|69||BTNFootman",
			"tier3-human|0|BTNKnight|BTNKnight",
			"tier4-human|71||BTNHeroArchMage",
			"tier5-human|72||BTNMedivh",
			"tier1-orc|68||BTNPeon",
			"tier2-orc|73||BTNGrunt",
			"tier3-orc|74||BTNTauren",
			"tier4-orc|75||BTNHeroFarSeer",
			"tier5-orc|76||BTNThrall",
			"tier1-undead|0|BTNAcolyte|BTNAcolyte",
			"tier2-undead|81||BTNGhoul",
			"tier3-undead|82||BTNAbomination",
			"tier4-undead|83||BTNHeroLich",
			"tier5-undead|84||BTNTichondrius",
			"tier1-nightelf|4||BTNWisp",
			"tier2-nightelf|77||BTNArcher",
			"tier3-nightelf|78||BTNDruidOfTheClaw",
			"tier4-nightelf|79||BTNPriestessOfTheMoon",
			"tier5-nightelf|80||BTNFurion",
			// random-race base tiers
			"tier2-random|85||BTNBlueDragonSpawn",
			"tier3-random|86||BTNAzureDragon",
			"tier4-random|87||BTNRedDragon",
			"tier5-random|88||BTNBlackDragon",
			// expansion columns
			"tier2x-human|89||",
			"tier3x-human|90||BTNSorceress",
			"tier4x-human|91||BTNSpellBreaker",
			"tier5x-human|92||BTNHeroBloodElfPrince",
			"tier6x-human|0|BTNBloodMage2|BTNBloodMage2",
			"tier2x-orc|94||BTNHeadhunter",
			"tier3x-orc|95||BTNShaman",
			"tier4x-orc|96||BTNSpiritWalker",
			"tier5x-orc|97||BTNShadowHunter",
			"tier6x-orc|98||BTNRexxar",
			"tier2x-undead|104||BTNCryptFiend",
			"tier3x-undead|105||BTNBanshee",
			"tier4x-undead|106||BTNDestroyer",
			"tier5x-undead|107||BTNHeroCryptLord",
			"tier6x-undead|108||BTNBansheeRanger",
			"tier2x-nightelf|99||BTNHuntress",
			"tier3x-nightelf|100||BTNDruidOfTheTalon",
			"tier4x-nightelf|101||BTNDryad",
			"tier5x-nightelf|0|BTNHeroWarden|BTNHeroWarden",
			"tier6x-nightelf|103||BTNWarden2",
			"tier2x-random|109||BTNNagaMyrmidon",
			"tier3x-random|110||BTNSeaWitch",
			"tier4x-random|111||BTNSeaTurtleRed",
			"tier5x-random|112||BTNNagaSeaWitch",
			"tier6x-random|113||BTNEvilIllidan",
			// the five tourney tiers
			"tier2x-tourney|116||",
			"tier3x-tourney|117||",
			"tier4x-tourney|118||",
			"tier5x-tourney|119||",
			"tier6x-tourney|120||", };

	/**
	 * ALL must stay below ROWS, RACE_KEYS and the wins tables, because static fields initialize in
	 * textual order and build() would otherwise read null arrays.
	 */
	private static final List<Icon> ALL = build();

	private PlayerIcons() {
	}

	private static List<Icon> build() {
		ArrayList<Icon> icons = new ArrayList<>();
		for (String row : ROWS) {
			// The -1 limit keeps trailing empty fields, so a row like "tier2x-human|89||" still
			// yields four fields and f[3] exists.
			String[] f = row.split("\\|", -1);
			String key = f[0];
			// For "tier3x-orc" the tier text is "3x", and the trailing x marks an expansion
			// column.
			boolean expansion = key.startsWith("tier") && key.substring(4, key.indexOf('-')).endsWith("x");
			String race = key.substring(key.indexOf('-') + 1);
			// A race suffix that matches no entry in RACE_KEYS falls back to the tourney index.
			int raceId = TOURNEY;
			for (int r = 0; r < RACE_KEYS.length; r++) {
				if (RACE_KEYS[r].equals(race)) {
					raceId = r;
				}
			}
			// Drops the x, so "3x" parses as tier 3.
			int tier = Integer.parseInt(key.substring(4, key.indexOf('-')).replace("x", ""));
			icons.add(new Icon(key, raceId, expansion, tier, Integer.parseInt(f[1]), f[2].isEmpty() ? null : f[2],
					f[3].isEmpty() ? null : f[3]));
		}
		// ALL is handed out directly by all(), so it must not be mutable.
		return Collections.unmodifiableList(icons);
	}

	public static List<Icon> all() {
		return ALL;
	}

	/**
	 * The column for (expansion, race), in catalog order.
	 */
	public static List<Icon> row(boolean expansion, int race) {
		// Returns a fresh list on each call, so callers may change it.
		ArrayList<Icon> out = new ArrayList<>();
		for (Icon icon : ALL) {
			if (icon.race == race && icon.expansion == expansion) {
				out.add(icon);
			}
		}
		return out;
	}

	/**
	 * "Automatic": the random-race icon for a mastery level, clamped to 1..5.
	 */
	public static Icon automatic(int raceMastery) {
		// Mastery 1 or less maps to tier2-random, 3 to tier4-random, and 5 or more to
		// tier3x-random.
		String key = new String[] { "tier2-random", "tier3-random", "tier4-random", "tier5-random", "tier3x-random" }[Math
				.max(0, Math.min(raceMastery - 1, 4))];
		return byKey(key);
	}

	public static Icon byKey(String key) {
		if (key != null) {
			for (Icon icon : ALL) {
				if (icon.key.equals(key)) {
					return icon;
				}
			}
		}
		return null;
	}

	public static Icon byPortrait(int portrait) {
		// Several rows share portrait 0 and carry explicit buttons, so ids of 0 or below return
		// null rather than the first such row. Otherwise the first match in catalog order wins.
		if (portrait <= 0) {
			return null;
		}
		for (Icon icon : ALL) {
			if (icon.portrait == portrait) {
				return icon;
			}
		}
		return null;
	}

	/**
	 * The classic button for a numeric id, or null if the id has none.
	 */
	public static String classicButtonOf(int coreId) {
		switch (coreId) {
		case 3:
		case 4:
			return "BTNEvilIllidan";
		case 74:
			return "BTNCorruptedArthas";
		case 53:
			return "BTNOrcishTransport";
		case 54:
			return "BTNMedivh";
		case 55:
			return "BTNArthas";
		case 56:
			return "BTNJaina";
		case 57:
			return "BTNKelThuzad";
		case 58:
			return "BTNLichVersion2";
		case 59:
			return "BTNThrall";
		case 60:
			return "BTNHellScream";
		case 61:
			return "BTNPriestessOfTheMoon";
		case 62:
			return "BTNFurion";
		case 64:
			return "BTNMedivh";
		case 65:
			return "BTNHeroWarden";
		case 66:
			return "BTNEvilIllidan";
		case 67:
			return "BTNHeroBloodElfPrince";
		case 68:
			return "BTNNagaSeaWitch";
		case 69:
			return "BTNHeroCryptLord";
		case 70:
			return "BTNBansheeRanger";
		case 71:
			return "BTNBeastMaster";
		case 72:
			return "BTNProudMoore";
		default:
			break;
		}
		// ids 75..104 map onto this table in order
		String[] rangeButtons = { "BTNFootman", "BTNRifleman", "BTNSorceress", "BTNGryphonRider", "BTNHeroArchMage",
				"BTNHeroMountainKing", "BTNGrunt", "BTNHeadhunter", "BTNSpiritWalker", "BTNWyvernRider",
				"BTNShadowHunter", "BTNHeroBlademaster", "BTNGhoul", "BTNCryptFiend", "BTNBanshee", "BTNFrostWyrm",
				"BTNHeroDreadLord", "BTNHeroDeathKnight", "BTNArcher", "BTNHuntress", "BTNDruidOfTheClaw", "BTNChimaera",
				"BTNKeeperOfTheGrove", "BTNHeroDemonHunter", "BTNMudGolem", "BTNForestTrollShadowPriest", "BTNOgre",
				"BTNHeroTinker", "BTNHeroAvatarOfFlame", "BTNPandarenBrewmaster" };
		// Id 80 maps to index 5, BTNHeroMountainKing. Ids outside 75..104 that no case names
		// return null.
		return coreId >= 75 && coreId <= 104 ? rangeButtons[coreId - 75] : null;
	}

	/**
	 * The button set for this extratextures value, in a fixed order. Classic mode
	 * additionally adds the classic button of every id from 1 to 165.
	 */
	public static java.util.Set<String> buttons(boolean extratextures) {
		// Insertion order is kept, and buttons that repeat are added once, such as BTNMedivh from
		// the catalog and from ids 54 and 64.
		java.util.Set<String> out = new java.util.LinkedHashSet<>();
		for (Icon icon : ALL) {
			// Most rows have no HD button, so in HD mode only the few rows that name one
			// contribute.
			String button = extratextures ? icon.hdButton : icon.classicButton;
			if (button != null) {
				out.add(button);
			}
		}
		if (extratextures) {
			out.add("BTNSpellBookBLS");
			out.add("BTNBookOfSummoning");
		} else {
			out.add("BTNSpellBookBLS");
			out.add("BTNScroll");
			// Ids that have no classic button are skipped.
			for (int id = 1; id <= 165; id++) {
				String btn = classicButtonOf(id);
				if (btn != null) {
					out.add(btn);
				}
			}
		}
		return out;
	}
}
