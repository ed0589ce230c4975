package com.normerel.zalsalix.input.touch;

/**
 * How much of the screen, in pixels, the OS software keyboard is covering. Negative values are stored as zero.
 */
public final class OnscreenKeyboard {

	/**
	 * Volatile, so a value set on one thread is seen by readers on another.
	 */
	private static volatile int coveredHeightPixels;

	private OnscreenKeyboard() {
	}

	public static int getCoveredHeightPixels() {
		return coveredHeightPixels;
	}

	public static void setCoveredHeightPixels(final int pixels) {
		coveredHeightPixels = Math.max(0, pixels);
	}
}
