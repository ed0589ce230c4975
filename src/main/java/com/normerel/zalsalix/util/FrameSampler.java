package com.normerel.zalsalix.util;

/** Measures how often frames arrive, in discrete windows.
 *
 *   <p>Nothing is printed and nothing allocates. The clock is supplied by the caller. */
public final class FrameSampler {

	/** Length of one measuring window. */
	private static final long WINDOW_NANOS = 500_000_000L;

	private long last;
	private long windowStart;
	private int frames;
	private long sumNanos;
	private long worstNanos;
	/** Worst span of the previous window.
	 *
	 *   <p>The reported worst covers the current and the previous window, so a hitch near a window boundary
	 *   is reported at its full size. */
	private long previousWorstNanos;

	private float fps;
	private float averageMs;
	private float worstMs;

	/** Frame rate of the last complete window. */
	public float fps() {
		return fps;
	}

	/** Mean time between frames of the last complete window. */
	public float averageMs() {
		return averageMs;
	}

	/** Longest single frame interval of the last complete window and the one before it; a hitch. */
	public float worstMs() {
		return worstMs;
	}

	/** Records one frame.
	 *
	 *  <p>The first call only starts the clock.
	 *
	 *  <p>Only the difference between the {@code nanos} of successive frames is read.
	 *
	 *  @return true exactly when a window completed and the meters were updated. */
	public boolean frame(final long nanos) {
		// 0 marks "not started"; a clock that actually reads 0 would restart sampling.
		if (last == 0) {
			last = nanos;
			windowStart = nanos;
			return false;
		}
		final long delta = nanos - last;
		last = nanos;
		frames++;
		sumNanos += delta;
		if (delta > worstNanos) {
			worstNanos = delta;
		}

		final long elapsed = nanos - windowStart;
		if (elapsed < WINDOW_NANOS) {
			return false;
		}
		// elapsed is at least WINDOW_NANOS and frames at least 1, so there is no division by zero.
		// For example, 30 frames over 500 ms gives 60 fps.
		fps = frames * 1_000_000_000f / elapsed;
		// For example, 500 ms summed over 30 frames gives 16.67 ms.
		averageMs = (sumNanos / (float) frames) / 1_000_000f;
		// Carry the previous window's worst so a hitch straddling the boundary is not split.
		worstMs = Math.max(worstNanos, previousWorstNanos) / 1_000_000f;
		previousWorstNanos = worstNanos;
		windowStart = nanos;
		frames = 0;
		sumNanos = 0;
		worstNanos = 0;
		return true;
	}

	/** Discards the partial window. The meters keep their last values. */
	public void reset() {
		// Clearing last makes the next frame() only restart the clock. Clearing previousWorstNanos
		// keeps an old hitch out of the next report.
		last = 0;
		frames = 0;
		sumNanos = 0;
		worstNanos = 0;
		previousWorstNanos = 0;
	}
}
