/*
 * Declares a single callback for after a hit. Besides who hit whom, with which flags and damage
 * type, it hands over the damage in its two parts, permanent and bonus, and the amount the unit
 * took, so a listener can compare them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * Registered on a unit, told of each hit on the unit once it is dealt, with the damage offered
 * and the damage taken.
 */
public interface CUnitAttackDamageTakenListener {
	void onDamage(CSimulation simulation, CUnit source, CUnit target, CDamageFlags damageFlags,
			CDamageType damageType, float permanentDamage, float bonusDamage, float damageTaken);
}
