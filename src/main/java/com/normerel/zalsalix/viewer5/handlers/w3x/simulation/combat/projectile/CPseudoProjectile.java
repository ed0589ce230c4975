/*
 * Replaces the speed-based step with a countdown. It passes speed 0 and no homing to the base,
 * which its own update never uses, and aims at the target's position taken at launch.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * A missile whose flight takes a set time instead of going at a speed: it lands after the number
 * of steps its duration holds, however far the target is, moving an equal part of the way each
 * step.
 */
public class CPseudoProjectile extends CAbilityProjectile {
	private int stepsLeft;

	public CPseudoProjectile(final CUnit source, final War3ID alias, final float x, final float y,
			final AbilityTarget target, final float duration, final CAbilityProjectileListener listener) {
		super(source, alias, x, y, 0, target, false, listener);
		this.stepsLeft = Math.max(1, CTimer.ceilSteps(duration));
	}

	@Override
	public boolean update(final CSimulation game) {
		if (--this.stepsLeft <= 0) {
			moveTo(getTargetX(), getTargetY());
			onHitTarget(game);
			return true;
		}
		// Moves 1/(stepsLeft+1) of what is left, which equals one share of the whole way. With 4
		// steps, the moves are 1/4, 1/3 and 1/2 of the remaining way, then the last step snaps.
		moveTo(getX() + ((getTargetX() - getX()) / (this.stepsLeft + 1)),
				getY() + ((getTargetY() - getY()) / (this.stepsLeft + 1)));
		return false;
	}
}
