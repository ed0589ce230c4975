package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

/**
 * The stats that buffs change without stacking: of several buffs on one stat, only the strongest
 * counts.
 */
public enum NonStackingStatBuffType {
	/** Defense. */
	DEF,
	/** Movement speed, as a share of the base speed. */
	MVSPDPCT,
	/** Attack speed. */
	ATKSPD;
}
