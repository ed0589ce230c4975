/*
 * Unit life and mana states. VALUES caches values() so that a script index maps to its state by
 * ordinal without a new array on each lookup.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state;

/**
 * The life and mana states of a unit that scripts read and set, in the scripts' order.
 */
public enum CUnitState {
	LIFE,
	MAX_LIFE,
	MANA,
	MAX_MANA;

	public static final CUnitState[] VALUES = values();
}
