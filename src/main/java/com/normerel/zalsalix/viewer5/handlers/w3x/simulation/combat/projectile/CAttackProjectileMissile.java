/*
 * Adds nothing to CAttackProjectile: it passes every argument through unchanged, so its flight and
 * hit follow the base classes, while a missile weapon's strike gets a type distinct from an
 * instant one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

/**
 * The missile of a missile weapon (an arrow, a cannon ball), flying at the weapon's missile speed.
 */
public class CAttackProjectileMissile extends CAttackProjectile {
	public CAttackProjectileMissile(final CUnit source, final float x, final float y, final float speed,
			final AbilityTarget target, final boolean homing, final CUnitAttack unitAttack, final float damage,
			final CBehaviorAttackListener attackListener) {
		// Unlike the instant kind, the position, speed and homing come from the caller.
		super(source, x, y, speed, target, homing, unitAttack, damage, attackListener);
	}
}
