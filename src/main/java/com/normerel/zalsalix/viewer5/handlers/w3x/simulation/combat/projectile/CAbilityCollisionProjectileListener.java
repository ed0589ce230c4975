package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;

/**
 * Told of what a collision missile meets on its way: {@link #onHit} once for each widget it hits,
 * after {@link #onPreHits} at the point of each check.
 */
public interface CAbilityCollisionProjectileListener extends CAbilityProjectileListener {
	/** Whether the missile may hit the widget; it passes through those it may not. */
	boolean canHitTarget(CSimulation simulation, CWidget target);

	/** Before the hits of one check, at the missile's point. */
	void onPreHits(CSimulation simulation, CProjectile projectile, AbilityPointTarget point);

	/** Where the missile is, when it was asked to tell its counts. */
	void setCurrentLocation(AbilityPointTarget currentLocation);

	/** How many units the last check hit, when it was asked to tell its counts. */
	void setUnitTargets(int unitTargets);

	/** How many destructables the last check hit, when it was asked to tell its counts. */
	void setDestructableTargets(int destructableTargets);
}
