/*
 * Applies a negative buff that stuns a unit and can also make it invulnerable, magic immune, or
 * both, through state-mod buffs. Which extras apply is fixed at construction. onBuffAdd adds each
 * state-mod buff and recomputes that state. onBuffRemove undoes the same ones in the same order,
 * and the tick hook does nothing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

public class CBuffPossessionTarget extends CBuffTimed {
	/**
	 * The stun is always applied, whatever the constructor flags.
	 */
	private final StateModBuff stunBuff = new StateModBuff(StateModBuffType.STUN, 1L);
	private final StateModBuff invulnerableBuff;
	private final StateModBuff magicImmuneBuff;

	public CBuffPossessionTarget(final int handleId, final War3ID alias, final boolean invulnerable,
			final boolean magicImmune) {
		super(handleId, alias, alias, 0);
		// Each optional state is stored as its own instance, or null when it is not wanted. The
		// remove hook can then withdraw exactly the instances it added, and the null checks skip
		// the others.
		this.invulnerableBuff = invulnerable ? new StateModBuff(StateModBuffType.INVULNERABLE, 1L) : null;
		this.magicImmuneBuff = magicImmune ? new StateModBuff(StateModBuffType.MAGIC_IMMUNE, 1L) : null;
	}

	@Override
	public boolean isPositive() {
		return false;
	}

	@Override
	public boolean isTimedLifeBar() {
		return false;
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addStateModBuff(this.stunBuff);
		// Each add is followed by a recompute of just that state type, so the unit's flags change
		// as soon as the buff lands.
		unit.computeUnitState(game, StateModBuffType.STUN);
		if (this.invulnerableBuff != null) {
			unit.addStateModBuff(this.invulnerableBuff);
			unit.computeUnitState(game, StateModBuffType.INVULNERABLE);
		}
		if (this.magicImmuneBuff != null) {
			unit.addStateModBuff(this.magicImmuneBuff);
			unit.computeUnitState(game, StateModBuffType.MAGIC_IMMUNE);
		}
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		// This must mirror onBuffAdd. A state-mod buff left unremoved would keep the unit stunned,
		// invulnerable or magic immune after the buff ends.
		unit.removeStateModBuff(this.stunBuff);
		unit.computeUnitState(game, StateModBuffType.STUN);
		if (this.invulnerableBuff != null) {
			unit.removeStateModBuff(this.invulnerableBuff);
			unit.computeUnitState(game, StateModBuffType.INVULNERABLE);
		}
		if (this.magicImmuneBuff != null) {
			unit.removeStateModBuff(this.magicImmuneBuff);
			unit.computeUnitState(game, StateModBuffType.MAGIC_IMMUNE);
		}
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}
}
