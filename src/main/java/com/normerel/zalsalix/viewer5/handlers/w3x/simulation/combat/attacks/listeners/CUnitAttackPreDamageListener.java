package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackSettings;

/**
 * Registered on a unit, at a priority: told of each strike of the unit's attacks as it lands, before
 * the target takes it, it may change the damage or make the strike miss.
 */
public interface CUnitAttackPreDamageListener {
	/**
	 * @param impactLocation where the strike lands: the target, or a point
	 * @param settings       the strike's settings, or null for the weapon's own
	 * @return whether the listeners after this one still act on the strike
	 */
	CUnitAttackEffectListenerStacking onAttack(CSimulation simulation, CUnit attacker, AbilityTarget target,
			AbilityTarget impactLocation, CUnitAttack attack, CUnitAttackSettings settings,
			CUnitAttackPreDamageListenerDamageModResult damageResult);
}
