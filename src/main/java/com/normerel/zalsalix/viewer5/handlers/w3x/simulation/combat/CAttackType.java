/*
 * Lists attack types, each with a magic flag and a physical flag. Only MAGIC is magic, and
 * UNKNOWN, SPELLS and MAGIC are not physical. VALUES[i] is the constant with ordinal i, so
 * reordering the constants changes which type each index stands for.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

/**
 * The attack types of the unit data, which decide with the target's defense type how much of an
 * attack's damage lands. SPELLS is the type that scripts call normal.
 */
public enum CAttackType {
	UNKNOWN(false, false),
	NORMAL(false, true),
	PIERCE(false, true),
	SIEGE(false, true),
	SPELLS(false, false),
	CHAOS(false, true),
	MAGIC(true, false),
	HERO(false, true);

	/**
	 * Cached once, because values() returns a new array on every call.
	 */
	public static final CAttackType[] VALUES = values();

	private final boolean magic;
	private final boolean physical;

	CAttackType(final boolean magic, final boolean physical) {
		this.magic = magic;
		this.physical = physical;
	}

	/** Whether magic immunity stops this attack. */
	public boolean isMagic() {
		return this.magic;
	}

	/** Whether this is a weapon's blow, which does not touch ethereal units. */
	public boolean isPhysical() {
		return this.physical;
	}
}
