package com.normerel.zalsalix.lan;

/**
 * Arithmetic and clocks for catching a player up to a match already in progress.
 */
public final class LanRejoin
{
	/** How many turns a joiner may still be behind and count as caught up. */
	public static final int CAUGHT_UP_TURNS = 2;
	/** Simulation steps between progress reports; also the steps in one second. */
	public static final int PROGRESS_STEPS = 20;

	private LanRejoin()
	{
	}

	/** Whether a rejoining player has caught up with the match. */
	public static boolean caughtUp(final int ticks, final int joinTick, final int clockTick, final int ticksSinceCheck,
		final int idleTurnsBound)
	{
		// ticks may trail joinTick by one, and clockTick may lead ticks by at most
		// CAUGHT_UP_TURNS. The check count must strictly exceed the bound.
		return ticks >= joinTick - 1
			&& clockTick - ticks <= LanRejoin.CAUGHT_UP_TURNS
			&& ticksSinceCheck > idleTurnsBound;
	}

	/** Simulation steps as M:SS. */
	public static String clock(final long ticks)
	{
		// For example, 1250 steps is 62 seconds, shown as 1:02.
		final long seconds = ticks / LanRejoin.PROGRESS_STEPS;
		final long minutes = seconds / 60;
		final long rest = seconds % 60;
		return minutes + ":" + (rest < 10 ? "0" : "") + rest;
	}

	/** Percent through a range, clamped below 100. */
	public static int percent(final long at, final long among)
	{
		// Capped at 99, so 100 never shows before catch-up ends. A zero or negative range gives 0.
		return among <= 0 ? 0 : (int) Math.min(99, at * 100 / among);
	}

	/** Whether a simulation step is a reporting tick. */
	public static boolean progressDue(final int tick)
	{
		return tick % LanRejoin.PROGRESS_STEPS == 0;
	}
}
