/*
 * VALUES[3] is WRAP_UV, and 3 is the bits of WRAP_U (1) and WRAP_V (2) together.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * How a filter's texture repeats; the ordinal is the script's value.
 */
public enum CTexMapFlags {
	NONE,
	WRAP_U,
	WRAP_V,
	WRAP_UV;

	public static final CTexMapFlags[] VALUES = values();
}
