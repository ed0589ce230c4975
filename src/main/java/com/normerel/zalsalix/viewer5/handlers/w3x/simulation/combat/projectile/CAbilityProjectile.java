/*
 * Adds a fixed ability id and a listener to the moving missile. On arrival it hands the hit to
 * that listener with the target object given at launch, not the point the missile ended on.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;

/**
 * The missile of an ability: what it does when it lands is up to the ability, through its
 * listener.
 */
public class CAbilityProjectile extends CProjectile {
	private final War3ID alias;
	private final CAbilityProjectileListener listener;

	public CAbilityProjectile(final CUnit source, final War3ID alias, final float x, final float y, final float speed,
			final AbilityTarget target, final boolean homing, final CAbilityProjectileListener listener) {
		super(source, x, y, speed, target, homing);
		this.alias = alias;
		this.listener = listener;
	}

	@Override
	protected void onHitTarget(final CSimulation game) {
		// Subclasses that override this, such as the collision missile, keep the listener's onHit
		// from firing for the target itself.
		this.listener.onHit(game, this, getTarget());
	}

	/** The ability whose missile art the view shows. */
	public War3ID getAlias() {
		return this.alias;
	}

	public CAbilityProjectileListener getListener() {
		return this.listener;
	}
}
