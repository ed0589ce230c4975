/*
 * Holds one strike's damage and a miss flag. The constructor sets the damage and nothing here
 * changes it; the miss flag reads false until a listener sets it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

/**
 * The damage of a strike as the attacker's pre-damage listeners change it, and whether it misses.
 */
public class CUnitAttackPreDamageListenerDamageModResult {
	private float damage;
	private boolean miss;

	public CUnitAttackPreDamageListenerDamageModResult(final float damage) {
		this.damage = damage;
	}

	public float getDamage() {
		return this.damage;
	}

	public boolean isMiss() {
		return this.miss;
	}

	public void setMiss(final boolean miss) {
		this.miss = miss;
	}
}
