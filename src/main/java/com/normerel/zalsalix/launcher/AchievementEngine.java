package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Event-driven evaluation of the achievement catalogue: each finished game is fed in once, and the
 * families whose counters changed are re-checked against their thresholds.
 */
final class AchievementEngine {
	/**
	 * Family bits are distinct powers of two so that changes can be OR'ed together and tested with
	 * &.
	 */
	private static final int CAMPAIGNS = 1;
	private static final int MELEE = 2;
	private static final int LAN = 4;

	private final Map<AchievementRules.Lan, Integer> lanWins = new TreeMap<>();
	/**
	 * Indexed by series 0 to 4. Doubles, because a game may add a fractional delta.
	 */
	private final double[] seriesWins = new double[5];
	/** Newly completed {id: {time, game number}} as passed to the check. */
	private final Map<Integer, long[]> unlocked = new TreeMap<>();
	private final AchievementDefs defs;
	private final ProfileProgress.Inputs inputs;
	private final ProfileProgress progress;

	public AchievementEngine(final AchievementDefs defs, final ProfileProgress.Inputs inputs,
			final ProfileProgress progress) {
		this.defs = defs;
		this.inputs = inputs;
		this.progress = progress;
	}

	/** Whether the mission was earned at one of the given difficulties (at any, when none are given). */
	private static boolean reaches(final CampaignMastery.Mission mission, final List<String> difficulties) {
		// Difficulty names other than the four below are ignored. A list holding only such names
		// is never reached.
		if (difficulties.isEmpty()) {
			return mission.earned();
		}
		for (final String difficulty : difficulties) {
			switch (difficulty) {
			case "easy":
			case "any":
				if ("easy".equals(difficulty) ? mission.earnedAt(0) : mission.earned()) {
					return true;
				}
				break;
			case "normal":
				if (mission.earnedAt(1)) {
					return true;
				}
				break;
			case "hard":
				if (mission.earnedAt(2)) {
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/** Missions won and mission count of the chapter, taken from whichever edition is further along. */
	private double[] chapter(final String chapter, final List<String> difficulties) {
		double[] good = null;
		// Checks both editions and keeps the one with the higher won/missions ratio.
		for (int f = 0; f < 2; f++) {
			final String folder = AchievementRules.editionName(f == 1);
			final CampaignCatalog catalog = inputs.catalog;
			final int[] layout = catalog == null ? null
					: CampaignKeys.missionsOf(catalog, chapter, defs.chapterMaps(chapter));
			final Integer recorded = inputs.missionCounts.get(folder + ":" + chapter);
			// The catalog layout comes first, then the recorded count, then the definition count.
			// A count of 0 skips this edition.
			final int missions = layout != null ? layout.length
					: recorded != null ? recorded : defs.missionCount(chapter);
			if (missions <= 0) {
				continue;
			}
			int won = 0;
			for (int i = 0; i < missions; i++) {
				final CampaignMastery.Mission mission = progress.missions
						.get(AchievementRules.missionKey(folder, chapter, layout != null ? layout[i] : i));
				if (mission != null && reaches(mission, difficulties)) {
					won++;
				}
			}
			// Compares won/missions ratios by cross-multiplying in long, avoiding division. For
			// 3/4 kept and 5/8 new, 5*4=20 is not above 3*8=24, so 3/4 stays. Ties keep the first
			// edition.
			if (good == null || (long) won * (long) good[1] > (long) good[0] * missions) {
				good = new double[] { won, missions };
			}
		}
		// {0, 0} never unlocks, because check needs a positive requirement.
		return good != null ? good : new double[] { 0, 0 };
	}

	/**
	 * Sums the campaign's chapters. Until every chapter is complete, the progress is held at least
	 * one below the total, so the campaign only completes together with its last chapter.
	 */
	private double[] campaign(final String campaign, final List<String> difficulties) {
		double won = 0;
		double total = 0;
		boolean allComplete = true;
		for (final String chapter : defs.chaptersOf(campaign)) {
			final double[] counts = chapter(chapter, difficulties);
			won += counts[0];
			total += counts[1];
			// A chapter with no missions counts as incomplete.
			allComplete &= counts[1] > 0 && counts[0] >= counts[1];
		}
		// Chapters at 5/5 and 3/4 give min(8, 9-1) = 8 of 9. A campaign with no chapters gives {0,
		// 0} and never completes.
		return new double[] { allComplete ? total : Math.min(won, Math.max(total - 1, 0)), total };
	}

	private int countLan(final ProfileGame game) {
		// Only counted LAN victories against at least one human opponent, excluding cheat,
		// observer and legacy games.
		if (!"lan".equals(game.source) || !game.victory() || game.cheat || game.observer || game.legacy) {
			return 0;
		}
		int humans = 0;
		for (final String opponent : game.opponents) {
			if ("human".equals(opponent)) {
				humans++;
			}
		}
		if (humans == 0) {
			return 0;
		}
		add(AchievementRules.Lan.ANY_HUMAN);
		// A single opponent here is necessarily the human one.
		if (game.opponents.size() == 1) {
			add(AchievementRules.Lan.ONE_VS_ONE);
		}
		else {
			add(AchievementRules.Lan.SEVERAL_OPPONENTS);
		}
		return LAN;
	}

	/**
	 * Re-evaluates the thresholds of the given families and records newly completed ids. Callers
	 * pass just the changed family bits.
	 */
	private void check(final long now, final int game, final int changed) {
		for (final AchievementDefs.Def def : defs.all()) {
			if (unlocked.containsKey(def.id)) {
				continue;
			}
			if ((familyOf(def) & changed) == 0) {
				continue;
			}
			final double[] counts = counter(def);
			// The epsilon absorbs rounding from summed fractional series deltas. A requirement of
			// 0 never unlocks.
			if (counts[1] > 0 && counts[0] + 1e-9 >= counts[1]) {
				unlocked.put(def.id, new long[] { now, game });
			}
		}
	}

	/** The family bit a definition's type belongs to, or 0. */
	private static int familyOf(final AchievementDefs.Def def) {
		switch (def.type) {
		case AchievementDefs.TYPE_TOURNAMENT:
		case AchievementDefs.TYPE_IGR:
			return LAN;
		case AchievementDefs.TYPE_CAMPAIGN:
		case AchievementDefs.TYPE_CHAPTER:
			return CAMPAIGNS;
		case AchievementDefs.TYPE_MELEE:
			return MELEE;
		default:
			return 0;
		}
	}

	private void add(final AchievementRules.Lan category) {
		final Integer won = lanWins.get(category);
		lanWins.put(category, won == null ? 1 : won + 1);
	}

	/** The melee series a finished game was played as, or -1. */
	public static int seriesPlayed(final ProfileGame game) {
		// chosenRace accepts 0 to 4, but race accepts only 1 to 4.
		if (game.chosenRace >= 0 && game.chosenRace < 5) {
			return game.chosenRace;
		}
		if (game.race > 0 && game.race < 5) {
			return game.race;
		}
		return -1;
	}

	/** progress / requirement (requirement may be 0, which {@link #check} treats as never). */
	public double[] counter(final AchievementDefs.Def def) {
		switch (def.type) {
		case AchievementDefs.TYPE_CHAPTER:
			return chapter(def.subtype, def.difficulties);
		case AchievementDefs.TYPE_CAMPAIGN:
			return campaign(def.subtype, def.difficulties);
		case AchievementDefs.TYPE_MELEE: {
			final int series = AchievementRules.seriesOf(def.subtype);
			// An unknown melee subtype reports no progress.
			return new double[] { series == -1 ? 0 : seriesWins[series], def.requiredWins };
		}
		case AchievementDefs.TYPE_IGR:
		case AchievementDefs.TYPE_TOURNAMENT:
			return new double[] { lanWins(AchievementRules.lanOf(def)), def.requiredWins };
		default:
			return new double[] { 0, 0 };
		}
	}

	/**
	 * Feeds one recorded game and re-checks the families whose counters it moved.
	 */
	public void game(final ProfileGame game, final double seriesDelta, final long now, final int number) {
		int changed = 0;
		// Campaign games move no counter here. They only trigger a re-check of progress already
		// held by ProfileProgress.
		if (game.campaign()) {
			// Only clean victories without cheats in a standard campaign count.
			if (game.victory() && !game.cheat && !game.customCampaign) {
				changed |= CAMPAIGNS;
			}
		}
		else {
			final int series = seriesPlayed(game);
			// Only a positive delta with a known series counts.
			if (seriesDelta > 0 && series != -1) {
				seriesWins[series] += seriesDelta;
				changed |= MELEE;
			}
			changed |= countLan(game);
		}
		if (changed != 0) {
			check(now, number, changed);
		}
	}

	private int lanWins(final AchievementRules.Lan category) {
		final Integer won = lanWins.get(category);
		return won == null ? 0 : won;
	}

	/** Re-checks the campaign family after missions were won. */
	public void missionsWon(final long now, final int game) {
		check(now, game, CAMPAIGNS);
	}

	public Map<Integer, long[]> unlocked() {
		// The live map, not a copy.
		return unlocked;
	}
}
