/*
 * Lists defense types; VALUES[i] is the constant with ordinal i, so the order must not change.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

/**
 * The defense types of the unit data, in the scripts' order.
 */
public enum CDefenseType {
	SMALL,
	MEDIUM,
	LARGE,
	FORT,
	NORMAL,
	HERO,
	DIVINE,
	NONE;

	public static final CDefenseType[] VALUES = values();
}
