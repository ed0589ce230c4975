/*
 * The ordinal of each reason is its bit in AbstractCAbility's disable mask, so reordering the
 * constants changes which bit each reason sets.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

/**
 * Why an ability is disabled; an ability stays disabled while any reason holds. The index in
 * {@link #VALUES} is the script's integer.
 */
public enum CAbilityDisableType {
	TRIGGER,
	CONSTRUCTION,
	CHANNEL,
	DISABLED_EFFECT;

	public static final CAbilityDisableType[] VALUES = values();
}
