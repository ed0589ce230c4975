/*
 * Stuns a unit by adding one shared state-modifier of type STUN when the buff goes on and removing
 * that same object when it comes off. After each change the unit's stun state is computed again.
 * Expiry comes from CBuffTimed, so the stun ends when the duration runs out or when the buff is
 * removed sooner.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

/**
 * Stuns the unit for the buff's duration: it drops what it does until the buff is gone.
 */
public class CBuffStun extends CBuffTimed {
	/**
	 * One instance per buff, so removeStateModBuff takes off exactly the modifier this buff added.
	 */
	private final StateModBuff stun = new StateModBuff(StateModBuffType.STUN, 1L);

	public CBuffStun(final int handleId, final War3ID alias, final float duration) {
		super(handleId, alias, alias, duration);
	}

	@Override
	protected void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addStateModBuff(this.stun);
		// Adding the modifier does not change the unit by itself; the STUN state has to be
		// computed again for the stun to take hold.
		unit.computeUnitState(game, StateModBuffType.STUN);
	}

	@Override
	protected void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeStateModBuff(this.stun);
		// Computed again after removal so the stun lifts, unless another modifier of the same type
		// is still on.
		unit.computeUnitState(game, StateModBuffType.STUN);
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public boolean isPositive() {
		return false;
	}
}
