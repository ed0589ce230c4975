package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * Registered on a unit, changes the damage the unit is about to take (its multiplier or bonus)
 * before the unit's own steps work on it.
 */
public interface CUnitAttackDamageTakenModificationListener {
	/**
	 * @return the result it was given, changed
	 */
	CUnitAttackDamageTakenModificationListenerDamageModResult onDamage(CSimulation simulation, CUnit source,
			CUnit damagedUnit, CDamageFlags damageFlags, CAttackType attackType, CDamageType damageType,
			CUnitAttackDamageTakenModificationListenerDamageModResult result);
}
