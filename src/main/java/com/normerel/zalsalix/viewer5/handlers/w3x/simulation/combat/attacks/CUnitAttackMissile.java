package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectileMissile;

/**
 * A weapon that shoots a missile (an arrow, a bullet): the damage lands when the missile reaches
 * the target, at the missile's speed.
 */
public class CUnitAttackMissile extends CUnitAttack {
	private final int projectileSpeed;
	private final boolean projectileHomingEnabled;

	public CUnitAttackMissile(final GameObject row, final int index) {
		super(row, index);
		// The missile fields list the values of both weapons, the first weapon's first.
		this.projectileSpeed = row.getFieldAsInteger("Missilespeed", index - 1);
		this.projectileHomingEnabled = row.getFieldAsInteger("MissileHoming", index - 1) != 0;
	}

	@Override
	public void launch(final CSimulation simulation, final CUnit unit, final AbilityTarget target, final float damage,
			final CBehaviorAttackListener attackListener) {
		simulation.getProjectiles().add(new CAttackProjectileMissile(unit, unit.getX(), unit.getY(), this.projectileSpeed,
				target, this.projectileHomingEnabled, this, damage, attackListener));
	}

	public int getProjectileSpeed() {
		return this.projectileSpeed;
	}

	public boolean isProjectileHomingEnabled() {
		return this.projectileHomingEnabled;
	}
}
