/*
 * Lists the player colours so that a script's colour number maps to a constant by its ordinal, and
 * back again through getHandleId.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * The colours that players and their units wear, in the scripts' order; a colour's handle id is
 * its index.
 */
public enum CPlayerColor {
	RED,
	BLUE,
	CYAN,
	PURPLE,
	YELLOW,
	ORANGE,
	GREEN,
	PINK,
	LIGHT_GRAY,
	LIGHT_BLUE,
	AQUA,
	BROWN,
	MAROON,
	NAVY,
	TURQUOISE,
	VIOLET,
	WHEAT,
	PEACH,
	MINT,
	LAVENDER,
	COAL,
	SNOW,
	EMERALD,
	PEANUT;

	/**
	 * Kept once, because values() returns a new array on every call.
	 */
	public static final CPlayerColor[] VALUES = values();

	/** The colour at the index, or null for an index that names none. */
	public static CPlayerColor getColorByIndex(final int index) {
		// For example, index 3 gives PURPLE, while 24 (one past PEANUT) and -1 both give null.
		return ((index >= 0) && (index < VALUES.length)) ? VALUES[index] : null;
	}

	public int getHandleId() {
		return ordinal();
	}
}
