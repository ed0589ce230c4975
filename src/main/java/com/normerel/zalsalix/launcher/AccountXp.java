package com.normerel.zalsalix.launcher;

import java.util.List;

/**
 * Account levels and XP awards for campaign stages and matches.
 */
public final class AccountXp
{
	/** The level cap. */
	public static final int MAX_LEVEL = 50;

	/** Legacy XP values for a victory and a defeat. */
	public static final int LEGACY_VICTORY = 50;
	public static final int LEGACY_DEFEAT  = 20;

	/** Matches shorter than {@link #MIN_MINUTES} award no XP. */
	public static final double MIN_MINUTES = 3;
	public static final double MIN_ACTIONS_PER_MINUTE = 5;

	/** The campaign's base XP per minute. */
	private static final double CAMPAIGN_BASE = 60;

	/** The caps on the anti-farm curve. */
	public static final int FULL_GAMES_PER_DAY = 8;
	public static final int HALF_GAMES_PER_DAY = 16;

	private AccountXp()
	{
	}

	/**
	 * The account's level from total XP, its accumulated XP inside that level, and the XP the
	 * next level needs.
	 */
	public static final class Level
	{
		/**
		 * into and needed are both zero at the cap.
		 */
		public final int level;
		public final long into;
		public final long needed;

		public Level(int level, long into, long needed)
		{
			this.level = level;
			this.into = into;
			this.needed = needed;
		}
	}

	public static Level levelOf(final long xp)
	{
		// Negative XP counts as zero.
		long left = Math.max(0, xp);
		int level = 1;
		// Example: 700 XP pays 300 for level 1 and 350 for level 2. That gives level 3 with 50
		// into a need of 400.
		while (level < MAX_LEVEL && left >= toNext(level))
		{
			left -= toNext(level);
			level++;
		}
		if (level >= MAX_LEVEL)
		{
			// XP beyond the full climb is dropped, not carried as into.
			return new Level(level, 0, 0);
		}
		return new Level(level, left, toNext(level));
	}

	/** XP needed to pass from {@code level} to the next: 300 at level one, rising by 50 per level. */
	public static long toNext(final int level)
	{
		// Long arithmetic. Level 49 needs 300 + 50 × 48 = 2700.
		return 300 + 50L * (level - 1);
	}

	/** The full climb, level 1 to cap. */
	public static long totalForMaxLevel()
	{
		// Sums levels 1 to 49: 49 × 300 + 50 × (0 + … + 48) = 73500.
		long total = 0;
		for (int level = 1; level < MAX_LEVEL; level++)
		{
			total += toNext(level);
		}
		return total;
	}

	/** 100 / 50 / 35 for wins, ties and losses. Other results award nothing. */
	public static double resultBase(final String result)
	{
		// A null result throws, since a switch on a String dereferences it.
		switch (result)
		{
			case "victory":
				return 100;
			case "tie":
				return 50;
			case "defeat":
				return 35;
			default:
				return 0;
		}
	}

	/** Campaign stages award no XP once this many wins in a row came before. */
	public static final int CAMPAIGN_XP_WINS = 3;

	/**
	 * The campaign's XP for a stage: the base per minute, times the minutes, times the given
	 * multiplier.
	 */
	public static long campaignXp(final double minutes, final double multiplier, final int prevWinsInARow)
	{
		if (prevWinsInARow >= CAMPAIGN_XP_WINS)
		{
			return 0;
		}
		// Example: 10 minutes at multiplier 1.5 gives 10 × 60 × 1.5 = 900.
		return Math.round(minutes * CAMPAIGN_BASE * multiplier);
	}

	/**
	 * The factors of a campaign award: the base per minute, the minutes, and the multiplier that
	 * the actual award implies. Null when there is no award to explain.
	 */
	public static double[] campaignBreakdown(final double minutes, final long actualXp)
	{
		if (actualXp <= 0 || minutes <= 0)
		{
			return null;
		}
		// The multiplier is read back from a rounded award, so it can differ slightly from the one
		// paid.
		return new double[] { CAMPAIGN_BASE, minutes, actualXp / (minutes * CAMPAIGN_BASE) };
	}

	/**
	 * XP for one match: the result base, the duration curve, the opposing side's multiplier,
	 * the lobby factor and the daily anti-farm factor.
	 *
	 * @param minutes the match's duration
	 * @param opposingKinds the opposing side's slot descriptors, one per opposing player
	 * @param colludingLobby whether the match pays the reduced 75%
	 * @param gamesToday the account's count of matches already played today
	 */
	public static long matchXp(final String result, final double minutes, final java.util.List<String> opposingKinds,
			final boolean colludingLobby, final int gamesToday)
	{
		final double base = resultBase(result);
		if (base <= 0 || minutes < MIN_MINUTES)
		{
			return 0;
		}
		// Twelve minutes is neutral, and 18 minutes or more gives the 1.5 maximum. At the 3-minute
		// floor the curve is exactly 0.25, so the lower bound only meets that value.
		final double dur = Math.max(0.25, Math.min(1.5, minutes / 12.0));
		// Each opponent beyond the first adds 10%, capped at 1.4 from five opponents. An empty
		// side gives 1.0 × 0.9.
		final double opp = mean(opposingKinds, false) * Math.min(1.4, 1.0 + (opposingKinds.size() - 1) * 0.1);
		final double col = colludingLobby ? 0.75 : 1.0;
		// Example: a victory of 18 minutes against two humans, third game today: 100 × 1.5 × 1.25
		// × 1.1 = 206.25, rounded to 206.
		return Math.round(base * dur * opp * col * dailyFactor(gamesToday));
	}

	/**
	 * The factors of a match award: the result base, the duration curve, the opposing side's
	 * multiplier, the lobby factor, and the daily factor (1, 0.5 or 0.1) that fits the actual
	 * award best. Null when there was no award.
	 */
	public static double[] matchBreakdown(final String result, final double minutes, final java.util.List<String> opposingKinds,
			final boolean colludingLobby, final long actualXp)
	{
		final double base = resultBase(result);
		if (base <= 0 || minutes < MIN_MINUTES || actualXp <= 0)
			return null;
		// These factors must repeat matchXp's exactly, or the search below picks the wrong day
		// factor.
		final double dur = Math.max(0.25, Math.min(1.5, minutes / 12.0));
		final double opp = mean(opposingKinds, false) * Math.min(1.4, 1.0 + (opposingKinds.size() - 1) * 0.1);
		final double col = colludingLobby ? 0.75 : 1.0;
		final double k = base * dur * opp * col;
		final double[] dayFactors = { 1.0, 0.5, 0.1 };
		int best = 0;
		double bestDelta = Double.MAX_VALUE;
		for (int i = 0; i < dayFactors.length; i++)
		{
			// The nearest rounded award wins. On a tie, the larger factor, found first, stays.
			final double d = Math.abs(actualXp - Math.round(k * dayFactors[i]));
			if (d < bestDelta)
			{
				bestDelta = d;
				best = i;
			}
		}
		return new double[] { base, dur, opp, col, dayFactors[best] };
	}

	/** The anti-farm curve: full award first, half from the ninth game, a tenth from the seventeenth. */
	public static double dailyFactor(final int gamesToday)
	{
		// gamesToday counts games already played, so counts 0 to 7 pay full, 8 to 15 pay half, and
		// 16 and up pay a tenth.
		if (gamesToday < FULL_GAMES_PER_DAY)
		{
			return 1.0;
		}
		if (gamesToday < HALF_GAMES_PER_DAY)
		{
			return 0.5;
		}
		return 0.1;
	}

	public static double opponentFactor(final String kind)
	{
		// A null kind throws; unknown kinds count as 1.0.
		switch (kind)
		{
			case "ai:easy":
				return 0.5;
			case "human":
				return 1.25;
			case "ai:insane":
				return 1.5;
			default:
				return 1.0;
		}
	}

	public static double opponentWinWeight(final String kind)
	{
		switch (kind)
		{
			case "ai:easy":
				return 0.25;
			case "human":
			case "ai:insane":
				return 1.0;
			default:
				return 0.5;
		}
	}

	/** A mean of the opposing side's values; an empty side counts as a neutral value. */
	public static double mean(final java.util.List<String> kinds, final boolean winWeights)
	{
		// An empty side counts as 1.0 for a factor and 0.5 for a win weight.
		if (kinds.isEmpty())
			return winWeights ? 0.5 : 1.0;
		double sum = 0;
		for (final String kind : kinds)
			sum += winWeights ? opponentWinWeight(kind) : opponentFactor(kind);
		return sum / kinds.size();
	}
}
