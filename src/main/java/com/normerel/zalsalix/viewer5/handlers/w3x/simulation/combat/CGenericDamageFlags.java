/*
 * Damage flags whose attack and ranged settings both come from the constructor.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

public class CGenericDamageFlags extends CBaseDamageFlags {
	public CGenericDamageFlags(final boolean attack, final boolean ranged) {
		setAttack(attack);
		setRanged(ranged);
	}
}
