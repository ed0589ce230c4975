package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.listeners;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;

/**
 * Registered on a unit, reacts when an ability's effect is about to hit the unit, and may turn
 * the hit away.
 */
public interface CUnitAbilityEffectReactionListener {
	/**
	 * @return false to reject the hit; the listeners after it are then not asked
	 */
	boolean onHit(CSimulation simulation, CUnit caster, CUnit target, CAbility ability);
}
