/*
 * Holds one fixed set of missile looks: every field is final and only the constructor sets it, so
 * a different look needs a new object.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.replacement;

/**
 * How the missile of one attack looks, as the renderer shows it: its model and arc, and the heights
 * it leaves from and strikes at and how long its model lingers, where an attack modifier replaces
 * the weapon's own (null: the weapon's own).
 */
public class CUnitAttackSettings {
	/**
	 * Stored as given; the constructor checks none of its arguments, null included.
	 */
	private final String projectileArt;
	/**
	 * A primitive float, so unlike the height and linger fields it always holds a value and cannot
	 * stand for the weapon's own arc.
	 */
	private final float projectileArc;
	private final Float z;
	private final Float impactZ;
	private final Float artDeathTime;

	public CUnitAttackSettings(final String projectileArt, final float projectileArc, final Float z,
			final Float impactZ, final Float artDeathTime) {
		this.projectileArt = projectileArt;
		this.projectileArc = projectileArc;
		this.z = z;
		this.impactZ = impactZ;
		this.artDeathTime = artDeathTime;
	}

	public String getProjectileArt() {
		return this.projectileArt;
	}

	public float getProjectileArc() {
		return this.projectileArc;
	}

	/** The height the missile leaves from, or null for the weapon's own. */
	public Float getZ() {
		return this.z;
	}

	/** The height the missile strikes at, or null for the weapon's own. */
	public Float getImpactZ() {
		return this.impactZ;
	}

	/** How long the missile's model lingers after the hit, or null for the model's own. */
	public Float getArtDeathTime() {
		return this.artDeathTime;
	}
}
