/*
 * Turns a strike into a flying CAttackProjectileMissile that starts at the unit's position when
 * launch is called, moves at the weapon's speed and may home on the target. The damage rolled
 * before launch travels with the missile. launchMissile is the one way a missile enters the
 * simulation here, and the bounce weapon reuses it for each bounce. The missile fields are read by
 * list position rather than by a numbered name.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement.CUnitAttackSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectileMissile;

/**
 * A weapon that shoots a missile (an arrow, a bullet): the damage lands when the missile reaches
 * the target, at the missile's speed.
 */
public class CUnitAttackMissile extends CUnitAttack {
	private int projectileSpeed;
	private boolean projectileHomingEnabled;
	private String projectileArt;
	private float projectileArc;

	public CUnitAttackMissile(final GameObject row, final int index) {
		super(row, index);
		// The missile fields list the values of both weapons, the first weapon's first.
		this.projectileSpeed = row.getFieldAsInteger("Missilespeed", index - 1);
		this.projectileHomingEnabled = row.getFieldAsInteger("MissileHoming", index - 1) != 0;
		this.projectileArt = row.getFieldAsString("Missileart", index - 1);
		this.projectileArc = row.getFieldAsFloat("Missilearc", index - 1);
	}

	@Override
	public void launch(final CSimulation simulation, final CUnit unit, final AbilityTarget target, final float damage,
			final CBehaviorAttackListener attackListener) {
		// Bounce index 0 marks a missile that leaves the unit. The attack listener and the damage
		// ride on the missile until it lands.
		launchMissile(simulation, new CAttackProjectileMissile(unit, unit.getX(), unit.getY(), this.projectileSpeed,
				target, this.projectileHomingEnabled, this, damage, attackListener), 0);
	}

	/**
	 * Puts the missile in flight and has the view show the weapon's art on it.
	 *
	 * @param bounceIndex 0 for a missile that leaves the unit, else the number of its bounce
	 */
	protected void launchMissile(final CSimulation simulation, final CAttackProjectile missile,
			final int bounceIndex) {
		// The missile joins the simulation's projectile list before any art is made, so it flies
		// and lands even when there is no render controller to show it.
		simulation.getProjectiles().add(missile);
		if (simulation.getSimulationRenderController() != null) {
			simulation.getSimulationRenderController().spawnProjectileArt(missile, missile.getSource(),
					new CUnitAttackSettings(this.projectileArt, this.projectileArc, null, null, null), bounceIndex);
		}
	}

	public int getProjectileSpeed() {
		return this.projectileSpeed;
	}

	public void setProjectileSpeed(final int projectileSpeed) {
		this.projectileSpeed = projectileSpeed;
	}

	public boolean isProjectileHomingEnabled() {
		return this.projectileHomingEnabled;
	}

	public void setProjectileHomingEnabled(final boolean projectileHomingEnabled) {
		this.projectileHomingEnabled = projectileHomingEnabled;
	}

	public String getProjectileArt() {
		return this.projectileArt;
	}

	public void setProjectileArt(final String projectileArt) {
		this.projectileArt = projectileArt;
	}

	public float getProjectileArc() {
		return this.projectileArc;
	}

	public void setProjectileArc(final float projectileArc) {
		this.projectileArc = projectileArc;
	}
}
