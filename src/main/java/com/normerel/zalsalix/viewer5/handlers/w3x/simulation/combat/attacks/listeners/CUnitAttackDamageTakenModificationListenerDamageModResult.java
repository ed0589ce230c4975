/*
 * Starts from the damage split into base and bonus with a multiplier of 1, lets listeners change
 * only the multiplier, and gives the product.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

/**
 * The damage that a unit is about to take, as its damage-taken listeners change it: the base
 * damage and a bonus, times a multiplier.
 */
public class CUnitAttackDamageTakenModificationListenerDamageModResult {
	private final float baseDamage;
	private final float bonusDamage;
	private float damageMultiplier = 1;

	public CUnitAttackDamageTakenModificationListenerDamageModResult(final float baseDamage,
			final float bonusDamage) {
		this.baseDamage = baseDamage;
		this.bonusDamage = bonusDamage;
	}

	public float getDamageMultiplier() {
		return this.damageMultiplier;
	}

	public void setDamageMultiplier(final float damageMultiplier) {
		this.damageMultiplier = damageMultiplier;
	}

	public float computeFinalDamage() {
		// The multiplier scales the bonus too: base 20, bonus 5 and multiplier 1.5 give 37.5.
		return (this.baseDamage + this.bonusDamage) * this.damageMultiplier;
	}
}
