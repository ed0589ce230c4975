package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure helpers over the profile data: icon files for achievements and categories,
 * category membership, game filtering and counting, and the campaign mission join.
 */
public final class ProfileLogic {

	// Melee series in category order.
	public static final int[] RACE_SERIES = { 1, 2, 3, 4, 0 };

	// Achievement categories; the melee series fill the slots between chapters and
	// multiplayer.
	public static final int CAT_CAMPAIGN = 0;
	public static final int CAT_CHAPTERS = 1;
	/**
	 * Melee slots fill 2 to 6, so multiplayer is 7 and there are 8 categories in all.
	 */
	public static final int CAT_MULTIPLAYER = 2 + RACE_SERIES.length;
	public static final int CATEGORIES = CAT_MULTIPLAYER + 1;

	// Game-kind filters for matches().
	public static final int ALL = 0;
	public static final int MELEE = 1;
	public static final int LAN = 2;
	public static final int CUSTOM = 3;
	public static final int CAMPAIGN = 4;

	// Reasons a game earned no experience.
	public static final int NO_XP_UNKNOWN = 0;
	public static final int NO_XP_CHEAT = 1;
	public static final int NO_XP_SHORT = 2;
	public static final int NO_XP_AWAY = 3;

	// Longest gap allowed between a recording's end and the game's logged time.
	public static final long REPLAY_GRACE_MILLIS = 10 * 60_000L;

	private ProfileLogic() {
		// Static helpers only.
	}

	public static String achievementFile(ProfileData data, AchievementDefs.Def def,
		boolean hd, Predicate<String> mpqHas) {
		// A portrait reward beats the category emblem.
		int portrait = data.achievements.rewardPortrait(def.id);
		if (hd) {
			// Portrait numbers are 1-based with 0 meaning none, while the file helpers take a
			// 0-based index.
			if (portrait > 0 && mpqHas.test(SkinArt.portraitFile(portrait - 1))) {
				return SkinArt.portraitFile(portrait - 1);
			}
		}
		else {
			PlayerIcons.Icon reward = PlayerIcons.byPortrait(portrait);
			if (reward != null) {
				return iconFile(reward, false, mpqHas);
			}
			// Classic skins fall back to the achievement's own classic button.
			String canonical = PlayerIcons.classicButtonOf(def.id);
			if (canonical != null && buttonFile(canonical, mpqHas) != null) {
				return buttonFile(canonical, mpqHas);
			}
			if (portrait > 0) {
				return SkinArt.portraitFile(true, portrait - 1, false);
			}
		}
		// Hidden or uncategorised achievements give -1 here, which categoryFile does not accept as
		// a slot.
		int category = categoryOf(data.achievements, def);
		return category < 0 ? null : categoryFile(category, hd, mpqHas);
	}

	public static String buttonFile(String name, Predicate<String> mpqHas) {
		return mpqHas.test(SkinArt.buttonFile(name)) ? SkinArt.buttonFile(name) : null;
	}

	/**
	 * The emblem icon for a category slot; melee slots use the tier icon of their
	 * race.
	 */
	public static String categoryFile(int category, boolean hd, Predicate<String> mpqHas) {
		if (category == CAT_CAMPAIGN) {
			return buttonFile("BTNSpellBookBLS", mpqHas);
		}
		if (category == CAT_CHAPTERS) {
			return buttonFile(hd ? "BTNBookOfSummoning" : "BTNScroll", mpqHas);
		}
		if (category == CAT_MULTIPLAYER) {
			return iconFile(PlayerIcons.byKey("tier2x-tourney"), hd, mpqHas);
		}
		// Melee slots 2 to 6 map to RACE_SERIES[0] to RACE_SERIES[4]: slot 2 gives series 1,
		// "tier5-human"; slot 6 gives series 0, "tier5-random". Values outside 0 to 7 index out of
		// bounds.
		int series = RACE_SERIES[category - 2];
		String key = "tier5-" + new String[] { "random", "human", "orc", "undead", "nightelf" }[series];
		return iconFile(PlayerIcons.byKey(key), hd, mpqHas);
	}

	/**
	 * The category an achievement files under (CAT_* or a melee slot), or -1 when
	 * hidden or of no known category.
	 */
	public static int categoryOf(AchievementDefs defs, AchievementDefs.Def def) {
		if (defs.isHidden(def.id)) {
			return -1;
		}
		switch (def.type) {
			case "campaign":
				return CAT_CAMPAIGN;
			case "chapter":
				return CAT_CHAPTERS;
			case "tournament":
				return CAT_MULTIPLAYER;
			case "melee": {
				int series = AchievementRules.seriesOf(def.subtype);
				for (int i = 0; i < RACE_SERIES.length; i++) {
					if (RACE_SERIES[i] == series) {
						// This is the inverse of the slot mapping in categoryFile, so the two must
						// change together.
						return 2 + i;
					}
				}
				return -1;
			}
			default:
				return -1;
		}
	}

	/**
	 * Total, wins and ties among finished games that count in statistics,
	 * optionally restricted to one race.
	 */
	public static int[] count(List<ProfileGame> games, Integer race, int kindFilter) {
		int[] counts = new int[3];
		for (ProfileGame game : games) {
			// Replays, observed games and games outside statistics never count, whatever their
			// result.
			if (!game.replay && !game.observer && game.countsInStatistics()) {
				boolean won = game.victory();
				boolean tied = "tie".equals(game.result);
				// Results other than victory, tie, defeat or quit count nowhere, not even in the
				// total. A win comes from victory(), not from the result text.
				if (won || tied || "defeat".equals(game.result)
					|| "quit".equals(game.result)) {
					if (race == null ? matches(game, kindFilter)
						: matches(game, kindFilter) && game.race == race) {
						// Index 0 is the total, 1 the wins and 2 the ties, so losses are total
						// minus wins minus ties.
						counts[0]++;
						if (won) {
							counts[1]++;
						}
						else if (tied) {
							counts[2]++;
						}
					}
				}
			}
		}
		return counts;
	}

	/**
	 * The games matching a kind filter, newest first.
	 */
	public static List<ProfileGame> filtered(List<ProfileGame> games, int kindFilter) {
		List<ProfileGame> result = new ArrayList<>();
		// The list is walked backwards because List.sort is stable. Games with equal times then
		// keep later entries first.
		for (int i = games.size() - 1; i >= 0; i--) {
			if (matches(games.get(i), kindFilter)) {
				result.add(games.get(i));
			}
		}
		result.sort(ProfileLogic::compareByTimeDescending);
		return result;
	}

	/**
	 * True when an achievement requires hard difficulty and accepts no other.
	 */
	public static boolean hardOnly(AchievementDefs.Def def) {
		// An "any" entry overrides "hard", so the achievement accepts every difficulty.
		return def.difficulties.contains("hard")
			&& !def.difficulties.contains("any");
	}

	public static boolean hasFresh(List<AchievementDefs.Def> earned, Set<Integer> fresh) {
		for (AchievementDefs.Def def : earned) {
			if (fresh.contains(def.id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The best emblem file a player icon can show for the skin: the HD portrait when
	 * present, else the skin's button, else the portrait file.
	 */
	public static String iconFile(PlayerIcons.Icon icon, boolean hd, Predicate<String> mpqHas) {
		if (icon == null) {
			return null;
		}
		if (hd && icon.portrait > 0 && mpqHas.test(SkinArt.portraitFile(icon.portrait - 1))) {
			return SkinArt.portraitFile(icon.portrait - 1);
		}
		String face = hd ? icon.hdButton : icon.classicButton;
		if (face != null && mpqHas.test(SkinArt.buttonFile(face))) {
			return SkinArt.buttonFile(face);
		}
		// This is the last resort, and it gives null when the icon has no portrait.
		return icon.portrait > 0 ? SkinArt.portraitFile(true, icon.portrait - 1, hd) : null;
	}

	/**
	 * The achievements filed under one category, in catalog order.
	 */
	public static List<AchievementDefs.Def> inCategory(ProfileData data, int category) {
		ArrayList<AchievementDefs.Def> result = new ArrayList<>();
		for (AchievementDefs.Def def : data.achievements.all()) {
			if (categoryOf(data.achievements, def) == category) {
				result.add(def);
			}
		}
		return result;
	}

	private static int compareByTimeDescending(ProfileGame a, ProfileGame b) {
		return Long.compare(b.time, a.time);
	}

	public static boolean matches(ProfileGame game, int kindFilter) {
		switch (kindFilter) {
			case LAN: return "lan".equals(game.source);
			// LAN looks only at the source. MELEE and CUSTOM exclude campaign and LAN games, so
			// every other game falls in exactly one of them. Unknown filters behave as ALL.
			case MELEE: return !game.campaign() && !"lan".equals(game.source)
				&& !"custom".equals(game.kind);
			case CUSTOM: return !game.campaign() && !"lan".equals(game.source)
				&& "custom".equals(game.kind);
			case CAMPAIGN: return game.campaign();
			default: return true;
		}
	}

	/**
	 * Resolves a campaign key to its catalogued mission in the key's edition. Null
	 * for custom, unknown or unmatched keys.
	 */
	public static CampaignMission missionOf(CampaignCatalog catalog, String campaign) {
		// A negative mission index marks custom or unparseable keys.
		if (catalog == null || ProfileGame.missionIndexOf(campaign) < 0) {
			return null;
		}
		String section = ProfileGame.sectionOf(campaign);
		boolean reforged = "reforged".equals(ProfileGame.editionOf(campaign));
		for (CampaignCatalog.Entry entry : catalog.getEntries()) {
			// The first non-custom entry of the section decides; an index past its list gives null
			// without trying later entries.
			if (!entry.isCustom() && entry.getSection().equals(section)) {
				List<CampaignMission> missions = entry.getMissions(reforged);
				int index = ProfileGame.missionIndexOf(campaign);
				return index < missions.size() ? missions.get(index) : null;
			}
		}
		return null;
	}

	/**
	 * One row of the mission viewer: the mission, whether it was won as the
	 * achievement requires, and the highest difficulty won (-1 when none).
	 */
	public static final class MissionLine {
		public final CampaignMission mission;
		public final boolean reached;
		public final int best;

		public MissionLine(CampaignMission mission, boolean reached, int best) {
			this.mission = mission;
			this.reached = reached;
			this.best = best;
		}
	}

	/**
	 * The missions a campaign or chapter achievement covers: each chapter's mission
	 * keys, falling back to every non-model mission when there are none.
	 */
	public static List<MissionLine> missionsOf(ProfileData data, CampaignCatalog catalog,
		AchievementDefs.Def scope, boolean reforged) {
		ArrayList<MissionLine> lines = new ArrayList<>();
		ArrayList<String> chapters = new ArrayList<>();
		if (scope.type.equals("campaign")) {
			chapters.addAll(data.achievements.chaptersOf(scope.subtype));
		}
		else if (scope.type.equals("chapter")) {
			chapters.add(scope.subtype);
		}
		if (catalog == null || chapters.isEmpty()) {
			return lines;
		}
		boolean hardOnly = hardOnly(scope);
		for (String section : chapters) {
			CampaignCatalog.Entry entry = catalog.entryOfSection(section);
			if (entry == null) {
				continue;
			}
			List<CampaignMission> all = entry.getMissions(reforged);
			int[] keys = CampaignKeys.missionsOf(catalog, section,
				data.achievements.chapterMaps(section));
			if (keys == null) {
				// Without chapter keys, every non-model mission is listed. With five missions
				// where mission 0 is a model, the keys are {1, 2, 3, 4}.
				keys = new int[all.size()];
				int n = 0;
				for (int i = 0; i < keys.length; i++) {
					if (!all.get(i).isModel()) {
						keys[n++] = i;
					}
				}
				int[] trimmed = new int[n];
				System.arraycopy(keys, 0, trimmed, 0, n);
				keys = trimmed;
			}
			for (int key : keys) {
				// Keys from the chapter maps may lie outside the edition's mission list and are
				// skipped.
				if (key < 0 || key >= all.size()) {
					continue;
				}
				ProfileData.MissionRow best = data.mission(entry, key, reforged);
				int bestIndex = -1;
				if (best != null) {
					// Difficulties run 0 to 2, with 2 the one hardOnly requires. Scanning downward
					// makes the first win the highest one.
					for (int j = 2; j >= 0; j--) {
						if (best.state.wonAt(j)) {
							bestIndex = j;
							break;
						}
					}
				}
				boolean reached = best != null && (hardOnly
					? best.state.wonAt(2)
					: best.state.won());
				lines.add(new MissionLine(all.get(key), reached, bestIndex));
			}
		}
		return lines;
	}

	/**
	 * Why a game earned no experience (NO_XP_CHEAT, NO_XP_SHORT or NO_XP_AWAY), or
	 * -1 when it earned some, is a legacy entry, or no reason applies. Games under
	 * three minutes count as short, fewer than five actions per minute as away.
	 */
	public static int noXpReason(ProfileGame game) {
		// An earned experience value or a legacy entry rules out every reason, and cheating
		// outranks short or away.
		if (game.xp != 0 || game.legacy) {
			return -1;
		}
		if (game.cheat) {
			return NO_XP_CHEAT;
		}
		// A negative duration means unknown. Campaign games are never short; 179 seconds is about
		// 2.98 minutes, so it counts as short.
		if (!game.campaign() && game.seconds >= 0 && game.seconds / 60.0 < 3.0) {
			return NO_XP_SHORT;
		}
		// Requiring seconds above zero avoids dividing by zero. With 40 actions in 600 seconds the
		// rate is 4 per minute, so the game counts as away.
		if (!game.campaign() && game.actions >= 0 && game.seconds > 0
			&& game.actions / (game.seconds / 60.0) < 5.0) {
			return NO_XP_AWAY;
		}
		return -1;
	}

	public static int reached(ProfileData data, List<AchievementDefs.Def> earned) {
		int count = 0;
		for (AchievementDefs.Def def : earned) {
			if (data.progress.isUnlocked(def.id)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The replay to open for a recorded game. Games with a replay file name match by
	 * name; others match the recording whose end lies closest to the game's time and
	 * no more than REPLAY_GRACE_MILLIS before it.
	 */
	public static GameCatalog.ReplayEntry replayOf(ProfileGame game,
		List<GameCatalog.ReplayEntry> replays) {
		if (replays == null || game.observer) {
			return null;
		}
		GameCatalog.ReplayEntry best = null;
		long bestGap = Long.MAX_VALUE;
		for (GameCatalog.ReplayEntry replay : replays) {
			if (replay.warcraft || replay.damaged) {
				continue;
			}
			// Once a game names its file, only a name match counts and the time match is never
			// tried.
			if (!game.replayFile.isEmpty()) {
				if (replay.file.getName().equalsIgnoreCase(game.replayFile)) {
					return replay;
				}
				continue;
			}
			// Replay length is in seconds. A recording at 1,000,000 ms lasting 90.5 s ends at
			// 1,090,500.
			long ends = replay.recorded + Math.round(replay.length * 1000f);
			long gap = game.time - ends;
			// The game must be logged at or after the recording start. A negative gap (logged
			// before the end) always passes the grace test, and the smallest absolute gap wins. A
			// gap of 11 minutes is rejected.
			if (game.time > 0 && replay.recorded > 0 && game.time >= replay.recorded
				&& gap <= REPLAY_GRACE_MILLIS && Math.abs(gap) < bestGap) {
				bestGap = Math.abs(gap);
				best = replay;
			}
		}
		return best;
	}

}
