/*
 * Damage flags that start out ranged and never report an attack.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

public class CSpellDamageFlags extends CBaseDamageFlags {

	public CSpellDamageFlags() {
		setRanged(true);
	}

	@Override
	public boolean isAttack() {
		return false;
	}
}
