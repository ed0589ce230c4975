/*
 * Applies a negative buff that registers as a final-damage listener while on a unit. While
 * registered, it multiplies damage flagged as an attack by a set factor. onBuffAdd and
 * onBuffRemove add and withdraw the listener as a pair. The death and tick hooks do nothing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffTimed;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackFinalDamageTakenModificationListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

public class CBuffPossessionCaster extends CBuffTimed implements CUnitAttackFinalDamageTakenModificationListener {
	private final float damageAmplification;

	public CBuffPossessionCaster(final int handleId, final War3ID alias, final float damageAmplification) {
		// The base class receives a duration of 0, so this class sets no time limit of its own.
		super(handleId, alias, alias, 0);
		this.damageAmplification = damageAmplification;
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
		unit.addFinalDamageTakenModificationListener(this);
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeFinalDamageTakenModificationListener(this);
	}

	@Override
	public float onDamage(final CSimulation game, final CUnit source, final CUnit damagedUnit,
			final CDamageFlags damageFlags, final CAttackType attackType, final CDamageType damageType,
			float damage) {
		// Only damage whose flags are present and mark an attack is scaled, so spell damage or
		// damage with null flags passes unchanged.
		if ((damageFlags != null) && damageFlags.isAttack()) {
			// The factor multiplies the damage rather than adding to it: 2 turns 100 damage into
			// 200. A value of 0 or less leaves the damage as it was, rather than reducing it to
			// nothing.
			if (this.damageAmplification > 0) {
				damage *= this.damageAmplification;
			}
		}
		return damage;
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {

	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {

	}
}
