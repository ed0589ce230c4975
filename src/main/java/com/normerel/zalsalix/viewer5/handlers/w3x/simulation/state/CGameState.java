/*
 * Game-wide script states. VALUES caches values() so that a script index maps to its state by
 * ordinal without a new array on each lookup.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state;

/**
 * The game-wide states that scripts read and set, in the scripts' order.
 */
public enum CGameState {
	DIVINE_INTERVENTION,
	DISCONNECTED,
	TIME_OF_DAY;

	public static final CGameState[] VALUES = values();
}
