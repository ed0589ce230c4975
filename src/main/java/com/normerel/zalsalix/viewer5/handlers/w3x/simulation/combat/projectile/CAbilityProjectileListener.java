/*
 * Declares the two calls a missile's owner receives. DO_NOTHING is one shared instance whose
 * methods are both empty, for missiles whose launch and landing need no reaction.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * Told when the missile of an ability leaves its source and when it reaches its target.
 */
public interface CAbilityProjectileListener {
	CAbilityProjectileListener DO_NOTHING = new CAbilityProjectileListener() {
		@Override
		public void onLaunch(final CSimulation game, final CProjectile projectile, final AbilityTarget target) {
		}

		@Override
		public void onHit(final CSimulation game, final CProjectile projectile, final AbilityTarget target) {
		}
	};

	void onLaunch(CSimulation game, CProjectile projectile, AbilityTarget target);

	/**
	 * CAbilityProjectile calls this once from its arrival hook, passing itself and its launch
	 * target.
	 */
	void onHit(CSimulation game, CProjectile projectile, AbilityTarget target);
}
