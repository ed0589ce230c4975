package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * The checks that follow a change of a unit's life or mana.
 */
final class CUnitStats {
	private CUnitStats() {
	}

	/**
	 * The unit's life (or, with the flag, its mana) changed, which the script's limit events on a
	 * unit's state are checked against; no native of the game registers such an event, so none
	 * waits here.
	 */
	static void checkStateEvents(final CUnit unit, final boolean mana) {
	}
}
