/*
 * The states a script can read for a player slot, picked by ordinal through VALUES.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * Whether a player slot is empty, playing, or left the game, in the scripts' order.
 */
public enum CPlayerSlotState {
	EMPTY,
	PLAYING,
	LEFT;

	public static final CPlayerSlotState[] VALUES = values();
}
