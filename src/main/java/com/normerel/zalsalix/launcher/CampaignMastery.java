package com.normerel.zalsalix.launcher;

import java.util.Map;

/**
 * Campaign mastery scoring: scores a mission win from its performance, keeps
 * the BEST performance per difficulty, and grants full points only on
 * significant improvement — replays without improvement pay a decaying
 * amount. {@link #rating} maps the total points to a campaign rating where
 * 1.0 equals a first-win score of {@link #BASE_FIRST} on every mission, and
 * {@link #tier} derives the mastery tier from it.
 */
public final class CampaignMastery {

	public static final int EASY = 0;
	public static final int NORMAL = 1;
	public static final int HARD = 2;

	/** Number of mastery tiers (0..7). */
	public static final int TIERS = 8;
	private static final double BASE_FIRST = 100.0; // first win
	private static final double BASE_REPLAY = 20.0; // replay base
	private static final double BASE_IMPROVE = 150.0; // per point of performance improvement
	private static final double RAISE_BONUS = 50.0; // per point of difficulty factor raise
	private static final double SIGNIFICANT = 0.05; // minimum improvement worth full points
	public static final double SAVE_FACTOR = 0.75;
	public static final double Q_CAP = 1.5;
	/** Average hard-difficulty performance required for the top tier. */
	public static final double CHAMPION_HARD_Q = 1.2;

	private CampaignMastery() {
	}

	/**
	 * Difficulty from its name ({@code "easy"}, {@code "hard"}, case-insensitive);
	 * anything else is {@link #NORMAL}.
	 */
	public static int difficultyOf(final String scoreString) {
		if ("easy".equalsIgnoreCase(scoreString)) {
			return EASY;
		}
		if ("hard".equalsIgnoreCase(scoreString)) {
			return HARD;
		}
		return NORMAL;
	}

	/**
	 * Difficulties other than EASY and HARD score as normal. The per-difficulty arrays in Mission
	 * still only accept indices 0..2.
	 */
	public static double factor(final int difficulty) {
		switch (difficulty) {
			case EASY:
				return 0.6;
			case HARD:
				return 1.5;
			default:
				return 1.0;
		}
	}

	public static String nameOf(final int difficulty) {
		switch (difficulty) {
			case EASY:
				return "easy";
			case HARD:
				return "hard";
			default:
				return "normal";
		}
	}

	/**
	 * Performance factor {@code quality / expected}, clamped to
	 * {@code 0..}{@link #Q_CAP}. A negative quality or a non-positive
	 * {@code expected} is neutral 1.0.
	 */
	public static double performance(final int quality, final double expected) {
		if (quality < 0 || expected <= 0) {
			return 1.0; // ungraded/unconfigured: neutral
		}
		// Integer quality over double expected divides as doubles. 90 / 60 gives 1.5, while 120 /
		// 60 gives 2.0 and is clamped to Q_CAP.
		return Math.max(0.0, Math.min(Q_CAP, quality / expected));
	}

	/** Campaign rating: total points over {@code missions} first-win base scores. */
	public static double rating(final Iterable<Mission> records, final int missions) {
		if (missions <= 0) {
			return 0.0;
		}
		double total = 0.0;
		for (final Mission record : records) {
			total += record.points;
		}
		// With 10 missions and 1000 total points the rating is 1.0.
		return total / (missions * BASE_FIRST);
	}

	/** Rating gates for mastery tiers 2..7. */
	private static final double TIER_LORD = 0.4, TIER_DUKE = 0.8, TIER_KING = 1.25,
			TIER_EMPEROR = 1.7, TIER_LEGEND = 2.3, TIER_SAINT = 3.0;

	/** Rating gate for a tier (0 for ungated tiers). {@link #tier} applies
	 * further requirements on top of it. */
	public static double threshold(final int tierLevel) {
		switch (tierLevel) {
			case 1:
				// Tier 1 reuses SIGNIFICANT as its gate, 0.05.
				return SIGNIFICANT;
			case 2:
				return TIER_LORD;
			case 3:
				return TIER_DUKE;
			case 4:
				return TIER_KING;
			case 5:
				return TIER_EMPEROR;
			case 6:
				return TIER_LEGEND;
			case 7:
				return TIER_SAINT;
			default:
				return 0;
		}
	}

	/**
	 * The mastery tier for the records: the highest tier whose rating gate is
	 * met, where tier 5 also requires every mission won, tiers 6 and up every
	 * mission won on hard, and tier 7 an average hard performance of
	 * {@link #CHAMPION_HARD_Q}.
	 */
	public static int tier(final Map<String, Mission> records, final int missions) {
		if (missions <= 0) {
			return 0;
		}
		final double rating = rating(records.values(), missions);
		// soloRows counts hard completions, cheated ones included. best[HARD] is written only by
		// win, so a cheated-only hard completion adds 0 to hardQuality.
		int wonRows = 0, soloRows = 0;
		double hardQuality = 0.0;
		for (final Mission record : records.values()) {
			if (record.won()) {
				wonRows++;
			}
			if (record.wonAt(HARD)) {
				soloRows++;
				hardQuality += record.best[HARD];
			}
		}
		// Without any completed mission the tier is 0 whatever the rating.
		if (wonRows == 0) {
			return 0;
		}
		int best = 0;
		// Gates are cumulative, and the first failed requirement stops the climb.
		for (int t = 1; t < TIERS; t++) {
			if (rating < threshold(t)) {
				break;
			}
			if (t == 5 && wonRows < missions) {
				break;
			}
			if (t >= 6 && soloRows < missions) {
				break;
			}
			// Average hard performance, with a small tolerance below CHAMPION_HARD_Q.
			if (t == 7 && hardQuality / missions < 1.1999999989999999) {
				break;
			}
			best = t;
		}
		return best;
	}

	/**
	 * Score one mission win: {@code performance} is the quality fraction
	 * 0..{@link #Q_CAP}; {@code roleFactor} scales the result. The FIRST win at
	 * a difficulty pays {@link #BASE_FIRST}, plus a raise bonus when the
	 * difficulty is harder than any previously won. LATER wins pay a replay
	 * score plus an improvement bonus only on significant improvement
	 * (>= 5% or 0.05, whichever is larger); otherwise the replay score decays
	 * by 0.5^(stale+1). Always bumps {@code wins}. Mutates {@code record};
	 * returns points added.
	 */
	public static double win(final Mission record, final int difficulty,
			final double performance, final double roleFactor) {
		final double diff = factor(difficulty);
		// Only real wins count here, so a mission completed by cheating still gets its first-win
		// score when later won.
		final boolean first = record.wins[difficulty] == 0;
		final double priorBest = record.best[difficulty];
		final double added;
		if (first) {
			final double priorStandard = record.bestWonFactor();
			// A first hard win after winning normal adds (1.5 - 1.0) * 50 = 25 on top of 100 * 1.5
			// * performance. With no prior real win, priorStandard is 0 and no bonus is paid.
			added = BASE_FIRST * diff * performance + (priorStandard > 0 && diff > priorStandard
					? (diff - priorStandard) * RAISE_BONUS : 0);
			record.best[difficulty] = performance;
			record.stale[difficulty] = 0;
		} else {
			final double improvement = performance - priorBest;
			// Required improvement is max(0.05, 5% of the prior best). A prior best of 1.2 needs
			// +0.06.
			if (improvement >= Math.max(SIGNIFICANT, priorBest * SIGNIFICANT)) {
				// On normal, going from 1.0 to 1.1 pays 20 * 1.1 + 150 * 0.1 = 37.
				added = diff * BASE_REPLAY * performance + diff * BASE_IMPROVE * improvement;
				record.best[difficulty] = performance;
				record.stale[difficulty] = 0;
			} else {
				// On normal at performance 1.0, successive stale replays pay 10, then 5, then 2.5,
				// and so on. Each stays positive and is still counted as a win.
				added = Math.pow(0.5, record.stale[difficulty] + 1)
						* (diff * BASE_REPLAY * performance);
				record.stale[difficulty]++; // stall decays; never blocks
			}
		}
		final double scaled = added * roleFactor;
		record.wins[difficulty]++;
		record.points += scaled;
		return scaled;
	}

	/** Record a cheated completion at a difficulty; earns no points. */
	public static void complete(final Mission record, final int difficulty) {
		// A cheated completion touches neither wins nor best, so it does not affect first-win
		// detection or bestWonFactor.
		record.cheated[difficulty]++;
	}

	/**
	 * Per-mission record: points, each difficulty's best performance, win
	 * counts, stale-replay streaks and cheated completions per difficulty.
	 */
	public static final class Mission {
		public double points;
		public final double[] best = new double[3];
		public final int[] wins = new int[3];
		public final int[] stale = new int[3];
		/** Cheated completions per difficulty; they count toward {@link #won}
		 * but earn no points. */
		public final int[] cheated = new int[3];
		public int firstScore = -1;

		/** Highest factor among difficulties this record has actually won, or
		 * 0 if none. */
		public double bestWonFactor() {
			double priorStandard = 0;
			for (int t = EASY; t <= HARD; t++) {
				if ((wins[t]) > 0) {
					priorStandard = Math.max(priorStandard, factor(t));
				}
			}
			return priorStandard;
		}

		public boolean earned() {
			return wins[EASY] + wins[NORMAL] + wins[HARD] > 0;
		}

		/** Won at this difficulty by real play (cheated completions excluded). */
		public boolean earnedAt(final int difficulty) {
			return wins[difficulty] > 0;
		}

		/** Completed at any difficulty, by real play or cheated. */
		public boolean won() {
			return earned() || cheated[EASY] + cheated[NORMAL] + cheated[HARD] > 0;
		}

		public boolean wonAt(final int difficulty) {
			return earnedAt(difficulty) || cheated[difficulty] > 0;
		}
	}
}
