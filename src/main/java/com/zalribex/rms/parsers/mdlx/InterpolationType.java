/*
 * Maps an MDX interpolation number to the constant at that ordinal, so the order of the constants
 * must not change.
 */
package com.zalribex.rms.parsers.mdlx;

/**
 * How a track blends between its keys, in the order of its MDX value (0 to 3).
 */
public enum InterpolationType {
	DONT_INTERP, LINEAR, HERMITE, BEZIER;

	/**
	 * Whether keys carry in and out tangents.
	 */
	public boolean tangential() {
		return (this == HERMITE) || (this == BEZIER);
	}

	public static InterpolationType fromMdx(final int value) {
		// Any value out of range, negative ones included, throws instead of indexing past the
		// array.
		if ((value < 0) || (value >= values().length)) {
			throw new IllegalStateException("Unknown interpolation type " + value);
		}
		return values()[value];
	}
}
