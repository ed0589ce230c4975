/*
 * An aura buff that, while on a unit, adds a healing-received factor and a damage-taken listener
 * that reduces spell damage. onBuffAdd registers both, and onBuffRemove takes off the same
 * objects.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.forsakenpaladin;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util.CBuffAuraBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackDamageTakenModificationListener;

public class CBuffSacredAura extends CBuffAuraBase {
	private final float healingFactor;
	private final CUnitAttackDamageTakenModificationListener resistance;

	public CBuffSacredAura(final int handleId, final War3ID alias, final float magicResistance,
			final float healingFactor) {
		super(handleId, alias, alias);
		this.healingFactor = healingFactor;
		// The listener is built once and kept in a field, so removal passes the same instance that
		// was added. For spell attacks it scales the running multiplier by (1 - magicResistance):
		// with 0.25, 1.0 becomes 0.75 and 0.75 becomes 0.5625. Other attack types pass through
		// unchanged.
		resistance = (simulation, attacker, target, flags, attackType, damageType, result) -> {
			if (attackType == CAttackType.SPELLS) {
				result.setDamageMultiplier(result.getDamageMultiplier() * (1 - magicResistance));
			}
			return result;
		};
	}

	@Override
	public void onBuffAdd(final CSimulation game, final CUnit unit) {
		unit.addHealingReceivedFactor(healingFactor);
		unit.addDamageTakenModificationListener(resistance);
	}

	@Override
	public void onBuffRemove(final CSimulation game, final CUnit unit) {
		unit.removeHealingReceivedFactor(healingFactor);
		unit.removeDamageTakenModificationListener(resistance);
	}
}
