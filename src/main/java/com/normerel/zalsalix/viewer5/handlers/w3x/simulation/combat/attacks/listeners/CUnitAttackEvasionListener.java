package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * Registered on a unit, decides whether an attack on the unit misses, as evasion does.
 */
public interface CUnitAttackEvasionListener {
	/**
	 * @return true when the attack misses the unit
	 */
	boolean onAttack(CSimulation simulation, CUnit source, CUnit target, boolean isAttack, boolean isRanged,
			CDamageType damageType);
}
