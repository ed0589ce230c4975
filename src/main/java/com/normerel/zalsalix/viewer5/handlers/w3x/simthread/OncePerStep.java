package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

/**
 * Lets each path report at most once per step.
 */
public final class OncePerStep {
	/**
	 * One stamp per path, indexed by path. A path outside 0 to paths-1 throws on array access.
	 */
	private final int[] passedSteps;

	public OncePerStep(final int paths) {
		this.passedSteps = new int[paths];
	}

	/**
	 * True when this path has not been seen in this step yet. The step is stored
	 * shifted by one so that a zeroed slot never matches step 0.
	 */
	public boolean first(final int path, final int step) {
		// Example: step 4 stores 5, so a second call for path and step 4 returns false.
		final int stamp = step + 1;
		if (this.passedSteps[path] == stamp) {
			return false;
		}
		this.passedSteps[path] = stamp;
		return true;
	}
}
