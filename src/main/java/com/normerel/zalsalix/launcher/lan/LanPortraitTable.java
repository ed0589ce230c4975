/*
 * Loads three fixed arrays of pairs, each pairing a reforged id tagged "r:" with a classic
 * portrait name, into two lookup maps when the class is first used; LanPortraitId then queries
 * them through classicFor and reforgedFor. PAIRS feeds both maps, REFORGED_TO_CLASSIC feeds only
 * the id-to-name map, and CLASSIC_TO_REFORGED feeds only the name-to-id map. Every insert uses
 * putIfAbsent, and PAIRS is loaded first, so a PAIRS row beats a one-way row for the same key.
 * Within one array, earlier rows beat later ones. The maps are filled only in the static
 * initializer and only read after that.
 */
package com.normerel.zalsalix.launcher.lan;

import java.util.HashMap;
import java.util.Map;

/**
 * The pairs LanPortraitId converts between reforged ids and classic portrait names through.
 *
 * <p>A key can repeat; for each lookup the first mapping added wins.
 */
final class LanPortraitTable {

	/**
	 * Rows sit at even indexes as "r:<id>", each followed by its name. The id is read with
	 * substring(2), so the tag must be exactly two characters, and a non-numeric id would throw
	 * during class initialization. For example, "r:7", "BTNArthas" makes classicFor(7) give
	 * BTNArthas and reforgedFor("BTNArthas") give 7.
	 */
	private static final String[] PAIRS = {
			"r:7", "BTNArthas",
			"r:68", "BTNPeon",
			"r:69", "BTNFootman",
			"r:70", "BTNKnight",
			"r:71", "BTNHeroArchMage",
			"r:72", "BTNMedivh",
			"r:73", "BTNGrunt",
			"r:74", "BTNTauren",
			"r:75", "BTNHeroFarSeer",
			"r:76", "BTNThrall",
			"r:77", "BTNArcher",
			"r:78", "BTNDruidOfTheClaw",
			"r:79", "BTNPriestessOfTheMoon",
			"r:80", "BTNFurion",
			"r:81", "BTNGhoul",
			"r:82", "BTNAbomination",
			"r:83", "BTNHeroLich",
			"r:84", "BTNTichondrius",
			"r:89", "BTNRifleman",
			"r:90", "BTNSorceress",
			"r:91", "BTNSpellBreaker",
			"r:92", "BTNHeroBloodElfPrince",
			"r:93", "BTNJaina",
			"r:94", "BTNHeadhunter",
			"r:95", "BTNShaman",
			"r:96", "BTNSpiritWalker",
			"r:97", "BTNShadowHunter",
			"r:98", "BTNRexxar",
			"r:99", "BTNHuntress",
			"r:100", "BTNDruidOfTheTalon",
			"r:101", "BTNDryad",
			"r:102", "BTNKeeperOfTheGrove",
			"r:103", "BTNWarden2",
			"r:104", "BTNCryptFiend",
			"r:105", "BTNBanshee",
			"r:106", "BTNDestroyer",
			"r:107", "BTNHeroCryptLord",
			"r:108", "BTNBansheeRanger",
			"r:109", "BTNNagaMyrmidon",
			"r:112", "BTNNagaSeaWitch",
			"r:113", "BTNEvilIllidan",
			"r:116", "BTNFelguard",
			"r:117", "BTNInfernal",
			"r:118", "BTNDoomGuard",
			"r:119", "BTNPitLord",
			"r:120", "BTNArchimonde", };

	/** Reforged id to classic name, used only in that direction. */
	private static final String[] REFORGED_TO_CLASSIC = {
			"r:1", "BTNAcolyte",
			"r:2", "BTNPeasant",
			"r:3", "BTNPeon",
			"r:4", "BTNWisp",
			"r:6", "BTNMedivh",
			"r:8", "BTNJaina",
			"r:9", "BTNKelThuzad",
			"r:10", "BTNKelThuzad",
			"r:11", "BTNThrall",
			"r:12", "BTNChaosGrom",
			"r:13", "BTNPriestessOfTheMoon",
			"r:14", "BTNFurion",
			"r:16", "BTNMedivh",
			"r:17", "BTNWarden2",
			"r:18", "BTNEvilIllidan",
			"r:19", "BTNHeroBloodElfPrince",
			"r:20", "BTNNagaSeaWitch",
			"r:21", "BTNHeroCryptLord",
			"r:22", "BTNBansheeRanger",
			"r:23", "BTNRexxar",
			"r:25", "BTNArthas",
			"r:27", "BTNFootman",
			"r:28", "BTNRifleman",
			"r:29", "BTNSorceress",
			"r:30", "BTNGryphonRider",
			"r:31", "BTNHeroArchMage",
			"r:32", "BTNHeroMountainKing",
			"r:33", "BTNGrunt",
			"r:34", "BTNHeadhunter",
			"r:35", "BTNSpiritWalker",
			"r:36", "BTNWyvernRider",
			"r:37", "BTNShadowHunter",
			"r:38", "BTNHeroBlademaster",
			"r:39", "BTNGhoul",
			"r:40", "BTNCryptFiend",
			"r:41", "BTNBanshee",
			"r:42", "BTNFrostWyrm",
			"r:43", "BTNHeroDreadlord",
			"r:44", "BTNHeroDeathKnight",
			"r:45", "BTNArcher",
			"r:46", "BTNHuntress",
			"r:47", "BTNDruidOfTheClaw",
			"r:48", "BTNChimaera",
			"r:49", "BTNKeeperOfTheGrove",
			"r:50", "BTNHeroDemonHunter",
			"r:52", "BTNWitchDoctor",
			"r:53", "BTNOgreMagi",
			"r:54", "BTNHeroTinker",
			"r:55", "BTNHeroAvatarOfFlame",
			"r:56", "BTNPandarenBrewmaster",
			"r:57", "BTNAkama",
			"r:58", "BTNArcher",
			"r:59", "BTNSpellBreaker",
			"r:62", "BTNHeroFarSeer",
			"r:110", "BTNNagaSeaWitch",
			"r:115", "BTNHeroTaurenChieftain",
			"r:121", "BTNFelguard",
			"r:122", "BTNInfernal",
			"r:123", "BTNDoomGuard",
			"r:124", "BTNPitLord",
			"r:125", "BTNArchimonde",
			"r:126", "BTNHeroDeathKnight",
			"r:127", "BTNHeroPaladin",
			"r:128", "BTNPriestessOfTheMoon",
			"r:129", "BTNGrunt",
			"r:130", "BTNHeroLich",
			"r:134", "BTNHeroDeathKnight",
			"r:135", "BTNHeroArchMage",
			"r:136", "BTNHeroTinker",
			"r:137", "BTNMortarTeam",
			"r:138", "BTNOgreMagi",
			"r:139", "BTNHeroPaladin",
			"r:140", "BTNPeon",
			"r:141", "BTNPeasant",
			"r:142", "BTNHeroPaladin",
			"r:143", "BTNOgreMagi",
			"r:144", "BTNHeroArchMage",
			"r:146", "BTNGryphonRider",
			"r:147", "BTNChaosGrom",
			"r:148", "BTNHeroDeathKnight",
			"r:149", "BTNFootman",
			"r:150", "BTNRanger",
			"r:151", "BTNGrunt",
			"r:152", "BTNDoomGuard",
			"r:153", "BTNOgreMagi",
			"r:154", "BTNHeadhunter",
			"r:155", "BTNHeroPaladin",
			"r:156", "BTNShaman",
			"r:157", "BTNKnight",
			"r:159", "BTNGryphonRider",
			"r:162", "BTNHeadhunter",
			"r:163", "BTNRanger",
			"r:164", "BTNHeadhunter",
			"r:165", "BTNRanger",
			"r:166", "BTNGrunt",
			"r:167", "BTNFootman",
			"r:178", "BTNDoomGuard",
			"r:182", "BTNHeroAvatarOfFlame",
			"r:185", "BTNOgreMagi",
			"r:186", "BTNNecromancer",
			"r:187", "BTNPriest",
			"r:188", "BTNHeadhunter",
			"r:189", "BTNRanger",
			"r:190", "BTNRaider",
			"r:191", "BTNKnight",
			"r:192", "BTNPeon",
			"r:193", "BTNShaman",
			"r:194", "BTNSorceress",
			"r:195", "BTNGrunt",
			"r:196", "BTNFootman",
			"r:197", "BTNMedivh",
			"r:198", "BTNKnight",
			"r:201", "BTNBanditLord",
			"r:202", "BTNPeasant",
			"r:208", "BTNBanditLord",
			"r:209", "BTNBansheeRanger", };

	/** Classic name to reforged id, used only in that direction. */
	private static final String[] CLASSIC_TO_REFORGED = {
			"BTNHeroPaladin", "r:139",
			"BTNHeroBlademaster", "r:38",
			"BTNHeroDeathKnight", "r:44",
			"BTNHeroMountainKing", "r:32",
			"BTNKelThuzad", "r:9",
			"BTNPriest", "r:187",
			"BTNGryphonRider", "r:30",
			"BTNMortarTeam", "r:137",
			"BTNPeasant", "r:2",
			"BTNHeroTaurenChieftain", "r:115",
			"BTNChaosGrom", "r:12",
			"BTNRaider", "r:190",
			"BTNWitchDoctor", "r:52",
			"BTNWyvernRider", "r:36",
			"BTNHeroDreadlord", "r:43",
			"BTNNecromancer", "r:186",
			"BTNFrostWyrm", "r:42",
			"BTNAcolyte", "r:1",
			"BTNHeroDemonHunter", "r:50",
			"BTNHeroMoonPriestess", "r:13",
			"BTNHeroWarden", "r:17",
			"BTNChimaera", "r:48",
			"BTNWisp", "r:4",
			"BTNHeroTinker", "r:54",
			"BTNHeroAvatarOfFlame", "r:55",
			"BTNPandarenBrewmaster", "r:56",
			"BTNBeastmaster", "r:23",
			"BTNMannoroth", "r:124",
			"BTNAkama", "r:57",
			"BTNOgreMagi", "r:138",
			"BTNBanditLord", "r:201",
			"BTNRanger", "r:163", };

	/** Reforged id to classic name. Each mapping is the first one added. */
	private static final Map<Integer, String> CLASSIC_FOR_REFORGED = new HashMap<>();

	/** Classic name to reforged id. Each mapping is the first one added. */
	private static final Map<String, Integer> REFORGED_FOR_CLASSIC = new HashMap<>();

	static {
		// This must run before the one-way loops for PAIRS to take precedence. BTNArchimonde is
		// r:120 here and r:125 in REFORGED_TO_CLASSIC, so reforgedFor gives 120, while
		// classicFor(125) still gives BTNArchimonde because 125 has no other entry.
		add(PAIRS);
		// The i + 1 bound drops a trailing unpaired element instead of reading past the end.
		for (int i = 0; i + 1 < REFORGED_TO_CLASSIC.length; i += 2) {
			// Several ids may share one name, such as r:9 and r:10 both giving BTNKelThuzad.
			// Because this loop touches only the id-to-name map, those repeats do not change
			// reforgedFor.
			CLASSIC_FOR_REFORGED.putIfAbsent(Integer.parseInt(REFORGED_TO_CLASSIC[i].substring(2)),
					REFORGED_TO_CLASSIC[i + 1]);
		}
		for (int i = 0; i + 1 < CLASSIC_TO_REFORGED.length; i += 2) {
			// This direction can disagree with the other. Here BTNMannoroth gives 124, but
			// classicFor(124) gives BTNPitLord, so a name does not always survive a round trip.
			REFORGED_FOR_CLASSIC.putIfAbsent(CLASSIC_TO_REFORGED[i], Integer.parseInt(CLASSIC_TO_REFORGED[i + 1].substring(2)));
		}
	}

	/**
	 * The class holds only static lookups, so instances are not allowed.
	 */
	private LanPortraitTable() {
	}

	/**
	 * Each row goes into both maps at once, and each map keeps the first value it sees for a key.
	 */
	private static void add(String[] pairs) {
		// The loop steps by two over the id and name of each row, with the same bound as the
		// one-way loops.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// substring(2) strips the "r:" tag. For "r:68" this gives 68.
			int reforged = Integer.parseInt(pairs[i].substring(2));
			// For example, PAIRS r:68 is loaded before the one-way rows r:3 and r:140, which also
			// name BTNPeon.
			CLASSIC_FOR_REFORGED.putIfAbsent(reforged, pairs[i + 1]);
			// Because of that order, reforgedFor("BTNPeon") gives 68.
			REFORGED_FOR_CLASSIC.putIfAbsent(pairs[i + 1], reforged);
		}
	}

	/** @return the classic name for a reforged id, or {@code null} if the table has none. */
	public static String classicFor(int reforgedId) {
		// The int is boxed for the HashMap lookup. An id with no row, such as 5, gives null.
		return CLASSIC_FOR_REFORGED.get(reforgedId);
	}

	/** The two-way rows, {@code "r:<id>"} then the classic name, as a copy. */
	public static String[] pairs() {
		// Handing out a copy leaves the table that fills the maps unchanged by callers.
		return PAIRS.clone();
	}

	/** @return the reforged id of a classic name, or 0 if the table has none. */
	public static int reforgedFor(String classicName) {
		// A name absent from every array, or one left out of this map by its own array, gives null
		// here.
		Integer id = REFORGED_FOR_CLASSIC.get(classicName);
		// Every stored id is at least 1, so 0 cannot be confused with a real id.
		// LanPortraitId.decode rejects it with its reforged >= 1 check.
		return id == null ? 0 : id;
	}
}
