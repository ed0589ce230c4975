/*
 * Carries a weapon's strike through the shared flight code. The damage is fixed when the missile
 * is built, and on arrival everything goes to the weapon's hit, with the missile's final position
 * as the point of impact.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;

/**
 * The missile of a weapon: the damage rolled at the launch lands when it arrives, as the weapon
 * strikes (see {@link CUnitAttack#hit}).
 */
public class CAttackProjectile extends CProjectile {
	private final CUnitAttack unitAttack;
	/**
	 * Rolled before the launch and never recomputed here.
	 */
	private final float damage;
	private final CBehaviorAttackListener attackListener;

	public CAttackProjectile(final CUnit source, final float x, final float y, final float speed,
			final AbilityTarget target, final boolean homing, final CUnitAttack unitAttack, final float damage,
			final CBehaviorAttackListener attackListener) {
		super(source, x, y, speed, target, homing);
		this.unitAttack = unitAttack;
		this.damage = damage;
		this.attackListener = attackListener;
	}

	@Override
	protected void onHitTarget(final CSimulation game) {
		// CProjectile snaps the missile onto its target point before calling this, so x and y are
		// that point.
		this.unitAttack.hit(game, getSource(), getTarget(), getX(), getY(), this.damage, this.attackListener);
	}
}
