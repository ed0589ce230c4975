package com.normerel.zalsalix.launcher;

/**
 * A flashing button: lit and dark phases alternate over time.
 */
public final class ButtonFlash {
	/**
	 * Time value of a flash that is not {@linkplain #isRunning running}.
	 */
	public static final float OFF = -1;
	/** Length of one lit or dark phase. */
	public static final float PERIOD = 0.5f;

	private ButtonFlash() {
	}

	/** Whether a frame drawn at {@code time} shows a lit button. */
	public static boolean isLit(final float time) {
		// The cast truncates the phase count. For example, 0.2 → 0 (lit), 0.7 → 1 (dark), 1.1 → 2
		// (lit). Running is not checked here.
		return ((int) (time / PERIOD) % 2) == 0;
	}

	/** Whether the flash is running at {@code time}. */
	public static boolean isRunning(final float time) {
		// OFF and any other negative time mean stopped. Zero already counts as running.
		return time >= 0;
	}
}
