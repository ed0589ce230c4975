/*
 * Damage flags that always report an attack, with ranged chosen at construction.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

public class CAttackDamageFlags extends CBaseDamageFlags {

	public CAttackDamageFlags(final boolean ranged) {
		setRanged(ranged);
	}

	@Override
	public boolean isAttack() {
		return true;
	}
}
