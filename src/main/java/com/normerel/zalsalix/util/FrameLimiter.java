package com.normerel.zalsalix.util;

/** A frame-rate cap enforced against the clock by sleeping in {@link #limit()}.
 *
 *  <p>0 means uncapped - the default. The value is volatile-published and read once per call to {@link #limit()}. */
public final class FrameLimiter {
	/** Cap in frames per second; 0 = uncapped. */
	private static volatile int maxFps = 0;
	/** Target time the previous frame's slot started at; 0 until the first limited frame, so the cap
	 *  never has to catch up a backlog after a long stall. */
	private static long deadline;

	private FrameLimiter() {
	}

	public static int getMaxFps() {
		return maxFps;
	}

	/** Sleep out the remainder of the frame to hold the cap: 0 returns immediately; a positive
	 *  {@code fps} paces frames to {@code 1e9/fps} ns from the previous slot. Safe to
	 *  call every frame. */
	public static void limit() {
		final int fps = maxFps; // one read, so the sleep and the catch-up agree
		if (fps <= 0) {
			return;
		}
		final long now = System.nanoTime();
		// Integer division drops the remainder, e.g. 60 fps gives 16_666_666 ns, pacing very
		// slightly faster than 60.
		final long period = 1_000_000_000L / fps;
		// Accumulate from the previous deadline (not from now) so a frame that completed early
		// sleeps just the remainder to reach its exact slot.
		final long next = deadline + period;
		if (deadline == 0 || now >= next) {
			// First limited frame, or already past the slot (a stall or slow frame): start a
			// fresh interval here rather than overshoot to catch up.
			deadline = now;
			return;
		}
		long sleep = next - now;
		try {
			// Split into milliseconds and the sub-millisecond rest, e.g. 5_300_000 ns becomes
			// sleep(5, 300_000).
			Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		// Advances by exactly one period even after an oversleep; a large overshoot is reset by
		// the next call.
		deadline = next;
	}

	/** Set the cap; 0 (or negative) is uncapped. Resets pacing so a change takes effect at once. */
	public static void setMaxFps(final int fps) {
		maxFps = Math.max(0, fps);
		// Zero makes the next limit() start a fresh interval.
		deadline = 0;
	}
}
