package com.normerel.zalsalix.launcher;

/**
 * The setup screen's progress bar: a fraction that never moves backward within one step.
 */
public final class SetupClock {
	private String key = "";
	private long start;
	private double shown;

	/**
	 * The bar's fraction this frame. A new {@code key} starts a new step and resets the bar.
	 * <ul>
	 *   <li>A target of 0 or more: {@code floor} plus that share (capped at 1) of the rest.</li>
	 *   <li>A negative target: rises from 0 toward {@code floor} over time, with time constant
	 *       {@code tau} seconds.</li>
	 * </ul>
	 */
	public synchronized double fraction(String key, double target, double floor, double tau) {
		long now = System.nanoTime();
		// key must not be null. Any change of key restarts the clock and drops the bar to 0.
		if (!key.equals(this.key)) {
			this.key = key;
			this.start = now;
			this.shown = 0;
		}
		double raw;
		if (target < 0) {
			// E.g. floor 0.8, tau 2 after 2 s: 0.8 * (1 - e^-1) ≈ 0.51. It never quite reaches
			// floor, and tau below 0.1 s is treated as 0.1.
			raw = floor * (1 - Math.exp(-((now - this.start) / 1e9) / Math.max(0.1, tau)));
		} else {
			// E.g. floor 0.2, target 0.5: 0.2 + 0.8 * 0.5 = 0.6. Targets above 1 give 1.
			raw = floor + (1 - floor) * Math.min(1, target);
		}
		// Monotone: the bar never moves backward
		this.shown = Math.min(1, Math.max(this.shown, raw));
		return this.shown;
	}

	/** Starts a fresh run of steps. */
	public synchronized void reset() {
		// start is left as is. The next call with a non-empty key restamps it.
		this.key = "";
		this.shown = 0;
	}
}
