/*
 * Builds an attack missile that starts at the source unit's position, with infinite speed and
 * homing on.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

/**
 * The strike of an instant weapon shown as a missile: it covers any distance in one step, so its
 * damage lands on the step after the launch.
 */
public class CAttackProjectileInstant extends CAttackProjectile {
	public CAttackProjectileInstant(final CUnit source, final AbilityTarget target, final CUnitAttack unitAttack,
			final float damage, final CBehaviorAttackListener attackListener) {
		// With infinite speed any finite distance fits in one step, so the first update snaps to
		// the target and hits. Because it is homing, that is the target's place at that update.
		super(source, source.getX(), source.getY(), Float.POSITIVE_INFINITY, target, true, unitAttack, damage,
				attackListener);
	}
}
