package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.listeners;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectile;

/**
 * Registered on a unit, reacts when an attack's projectile is about to hit the unit, and may
 * turn the hit away.
 */
public interface CUnitAttackProjReactionListener {
	/**
	 * @return false to reject the hit; the listeners after it are then not asked
	 */
	boolean onHit(CSimulation simulation, CUnit attacker, CUnit target, CAttackProjectile projectile);
}
