/*
 * The blend modes, with VALUES caching values() so that a script index maps to its mode by
 * ordinal.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * How a filter or image is blended over the scene, in the scripts' order.
 */
public enum CBlendMode {
	NONE,
	KEYALPHA,
	BLEND,
	ADDITIVE,
	MODULATE,
	MODULATE_2X;

	public static final CBlendMode[] VALUES = values();
}
