/*
 * Reports the cast range that bounds what the ability may act on around the unit holding it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

/**
 * An ability that acts on what lies within its cast range of the unit holding it.
 */
public interface CAbilityRanged extends CAbility {
	float getCastRange();
}
