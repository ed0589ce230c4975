package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Rules of what each achievement covers: its description, expansion, portrait and text keys.
 */
public final class AchievementRules {
	/** Names of the two editions the coverage reasons about. */
	public static final String EDITION_CLASSIC = "classic", EDITION_REFORGED = "reforged";
	/** Sentinel for "no index". */
	public static final int NONE = -1;

	private AchievementRules() {
	}

	// ------------------------------------------------------------------------------------------
	//  Naming
	// ------------------------------------------------------------------------------------------
	public static String descriptionName(final AchievementDefs.Def def) {
		// Types other than campaign, chapter and tournament have no description key, so callers
		// must handle null.
		switch (def.type) {
		case "campaign":
			return ProfileLogic.hardOnly(def) ? "profile_ach_desc_campaign_hard" : "profile_ach_desc_campaign";
		case "chapter":
			return ProfileLogic.hardOnly(def) ? "profile_ach_desc_chapter_hard" : "profile_ach_desc_chapter";
		case "tournament":
			// Only tournament ids up to LAN_ONE_VS_ONE_LAST_ID (160) get the one-on-one text.
			return (lanOf(def) == Lan.ONE_VS_ONE) ? "profile_ach_desc_lan_one" : "profile_ach_desc_lan";
		default:
			return null;
		}
	}

	public static String editionName(final boolean reforged) {
		return reforged ? EDITION_REFORGED : EDITION_CLASSIC;
	}

	/** Whether the achievement belongs to the Frozen Throne expansion. */
	public static boolean isExpansion(final AchievementDefs.Def def) {
		switch (def.type) {
		case "chapter":
			return isExpansionChapter(def.subtype);
		case "melee":
			// Melee ids 131 through 155, both ends included, count as expansion.
			return (def.id >= EXPANSION_SERIES_FIRST_ID) && (def.id <= EXPANSION_SERIES_LAST_ID);
		case "campaign":
			return isExpansionCampaign(def.subtype);
		default:
			return false;
		}
	}

	public static boolean isExpansionCampaign(final String subtype) {
		return "TFT".equals(subtype) || "TFTFull".equals(subtype) || "FOD".equals(subtype);
	}

	public static boolean isExpansionChapter(final String subtype) {
		// The subtype must not be null. The test is case-sensitive: "HumanEx" matches, "humanex"
		// does not.
		return subtype.endsWith("Ex");
	}

	private static final int EXPANSION_SERIES_FIRST_ID = 131;
	private static final int EXPANSION_SERIES_LAST_ID = 155;

	enum Lan {
		ONE_VS_ONE,
		ANY_HUMAN,
		SEVERAL_OPPONENTS
	}

	/**
	 * The kind of match a tournament achievement asks for, judged from its type and id.
	 */
	public static Lan lanOf(final AchievementDefs.Def def) {
		// Type "igr" is SEVERAL_OPPONENTS whatever its id. Other types split at id 160.
		return "igr".equals(def.type)
			? Lan.SEVERAL_OPPONENTS
			: (def.id <= LAN_ONE_VS_ONE_LAST_ID) ? Lan.ONE_VS_ONE : Lan.ANY_HUMAN;
	}

	/** The last id of a {@link Lan#ONE_VS_ONE} tournament. */
	static final int LAN_ONE_VS_ONE_LAST_ID = 160;

	// ------------------------------------------------------------------------------------------
	//  Coverage
	// ------------------------------------------------------------------------------------------
	/**
	 * Number of non-model missions of every official campaign, keyed by edition and section.
	 */
	public static Map<String, Integer> missionCounts(final CampaignCatalog catalog) {
		final TreeMap<String, Integer> out = new TreeMap<>();
		if (catalog != null) {
			for (final CampaignCatalog.Entry entry : catalog.getEntries()) {
				if (entry.isCustom()) {
					continue;
				}
				// Each edition is counted separately. An edition without non-model missions gets
				// no key, so a missing key means zero.
				for (final boolean reforged : new boolean[] { false, true }) {
					int missions = 0;
					for (final CampaignMission mission : entry.getMissions(reforged)) {
						if (!mission.isModel()) {
							missions++;
						}
					}
					if (missions > 0) {
						// The key looks like "classic:" + section. TreeMap keeps the keys sorted,
						// so iteration order is stable.
						out.put(editionName(reforged) + ':' + entry.getSection(), missions);
					}
				}
			}
		}
		return out;
	}

	public static String missionKey(final String edition, final String section, final int missionNum) {
		return CampaignKeys.key(edition, section, missionNum);
	}

	/**
	 * The achievement whose portrait this one shares, or {@link #NONE} when it has its own.
	 */
	public static int twinOf(final int id) {
		// Examples: 7 → 53, 17 → 65, 23 → 75, 52 → 104. Every twin lies in 53..110, which has no
		// twin itself, so portraitOf recurses at most once.
		switch (id) {
		case 1:
			return 63;
		case 2:
			return 64;
		case 5:
			return 71;
		case 6:
			return 72;
		default:
		}
		if ((id >= 7) && (id <= 16)) {
			return id + 46;
		}
		if ((id >= 17) && (id <= 22)) {
			return id + 48;
		}
		if ((id >= 23) && (id <= 52)) {
			return id + 52;
		}
		return NONE;
	}

	/**
	 * The portrait index the badge shows, or {@link #NONE}.
	 */
	public static int portraitOf(final int id) {
		// Twins resolve first. For example, 7 → twin 53 → portrait 5.
		final int twin = twinOf(id);
		if (twin != NONE) {
			return portraitOf(twin);
		}
		if ((id == 3) || (id == 4)) {
			return 18;
		}
		if ((id >= 53) && (id <= 110)) {
			return id - 48;
		}
		if ((id >= 111) && (id <= 155)) {
			return id - 42;
		}
		// Ids 156..160 and 161..165 both land on portraits 116..120.
		if ((id >= 156) && (id <= LAN_ONE_VS_ONE_LAST_ID)) {
			return id - 40;
		}
		if ((id >= 161) && (id <= 165)) {
			return id - 45;
		}
		return NONE;
	}

	/**
	 * Case-sensitive. "Random" is series 0, and any other unknown race is NONE.
	 */
	public static int seriesOf(final String race) {
		switch (race) {
		case "Human":
			return 1;
		case "Orc":
			return 2;
		case "Undead":
			return 3;
		case "NightElf":
			return 4;
		case "Random":
			return 0;
		default:
			return NONE;
		}
	}

	/**
	 * The text key of the collection portrait of an achievement id, or {@code null}.
	 */
	public static String textKey(final int id) {
		// %02d pads to two digits. For example, 53 → COLLECTION_PORTRAIT_05, 111 →
		// COLLECTION_ROC_PORTRAIT_02, 131 → COLLECTION_TFT_PORTRAIT_01, 161 →
		// COLLECTION_PORTRAIT_63. Ids below 53 or above 165 give null.
		if ((id >= 53) && (id <= 110)) {
			return String.format(Locale.ROOT, "COLLECTION_PORTRAIT_%02d", id - 48);
		}
		if ((id >= 111) && (id <= 130)) {
			return String.format(Locale.ROOT, "COLLECTION_ROC_PORTRAIT_%02d", id - 109);
		}
		if ((id >= 131) && (id <= LAN_ONE_VS_ONE_LAST_ID)) {
			return String.format(Locale.ROOT, "COLLECTION_TFT_PORTRAIT_%02d", id - 130);
		}
		if ((id >= 161) && (id <= 165)) {
			return String.format(Locale.ROOT, "COLLECTION_PORTRAIT_%02d", id - 98);
		}
		return null;
	}
}
