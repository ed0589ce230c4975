/*
 * The ability and buff art slots, with VALUES caching values() so that a script index maps to its
 * slot by ordinal.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The art slots of an ability or buff that scripts name, in the scripts' order.
 */
public enum CEffectType {
	EFFECT,
	TARGET,
	CASTER,
	SPECIAL,
	AREA_EFFECT,
	MISSILE,
	LIGHTNING;

	public static final CEffectType[] VALUES = values();
}
