package com.normerel.zalsalix.input.touch;

/**
 * Global virtual Shift state for touch play, kept apart from the real keyboard.
 */
public final class VirtualModifiers {

	public enum ShiftState {
		OFF, HELD
	}

	private static volatile ShiftState shift = ShiftState.OFF;

	private VirtualModifiers() {
	}

	public static ShiftState getShiftState() {
		return shift;
	}

	public static boolean isShiftDown() {
		return shift == ShiftState.HELD;
	}

	/** Restores a {@link #snapshot()} value; bit 0 is Shift. */
	public static void restore(final int flags) {
		// Only bit 0 is read; snapshot() yields 1 or 0, so restore(snapshot()) round-trips.
		shift = (flags & 1) != 0 ? ShiftState.HELD : ShiftState.OFF;
	}

	public static void setShiftHeld(final boolean down) {
		shift = down ? ShiftState.HELD : ShiftState.OFF;
	}

	/**
	 * Encodes Shift as bit 0 for restore(); HELD gives 1.
	 */
	public static int snapshot() {
		return shift == ShiftState.HELD ? 1 : 0;
	}
}
