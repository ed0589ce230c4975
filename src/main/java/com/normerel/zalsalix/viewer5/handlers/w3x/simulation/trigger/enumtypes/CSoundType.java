/*
 * VALUES maps a script's integer to the sound type: 0 is EFFECT and 1 is EFFECT_LOOPED.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * Whether an ability's sound plays once or loops, in the scripts' order.
 */
public enum CSoundType {
	EFFECT,
	EFFECT_LOOPED;

	public static final CSoundType[] VALUES = values();
}
