/*
 * Passes a change of life or mana on to CUnitStateEvent, with the old value and the unit's value
 * now.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitStateEvent;

/**
 * The checks that follow a change of a unit's life or mana.
 */
final class CUnitStats {
	private CUnitStats() {
	}

	/**
	 * The unit's life (or, with the flag, its mana) changed from the value before, which the
	 * script's limit events on a unit's state are checked against.
	 */
	static void checkStateEvents(final CUnit unit, final boolean mana, final float before) {
		// The new value is read from the unit, so the change must already be made when this is
		// called; with the flag false, life is checked.
		CUnitStateEvent.stateChanged(unit, mana ? CUnitState.MANA : CUnitState.LIFE, before,
				mana ? unit.getMana() : unit.getLife());
	}
}
