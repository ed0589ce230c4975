package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

/**
 * How a sound label resolves -- the duration of each of the files it can play, in order.
 */
public final class SoundLabelInfo {
	private final float[] durations;

	public SoundLabelInfo(final float[] durations) {
		// The array is kept as given.
		this.durations = durations;
	}

	public float getDuration(final int index) {
		// index must be from 0 to getFileCount() - 1. SimSound only calls this when the count is
		// not 0.
		return this.durations[index];
	}

	public int getFileCount() {
		return this.durations.length;
	}

	/**
	 * How long the first file runs, or 0 when there are no files.
	 */
	public float getFirstDuration() {
		if (this.durations.length == 0) {
			return 0;
		}
		return this.durations[0];
	}
}
