/*
 * A script's integer picks a kind by ordinal through VALUES, so 0 is HERO and 26 is MAGIC_IMMUNE;
 * adding a constant in the middle shifts every later value.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

/**
 * The unit kinds that scripts test a unit for, in the scripts' order.
 */
public enum CUnitTypeJass {
	HERO,
	DEAD,
	STRUCTURE,
	FLYING,
	GROUND,
	ATTACKS_FLYING,
	ATTACKS_GROUND,
	MELEE_ATTACKER,
	RANGED_ATTACKER,
	GIANT,
	SUMMONED,
	STUNNED,
	PLAGUED,
	SNARED,
	UNDEAD,
	MECHANICAL,
	PEON,
	SAPPER,
	TOWNHALL,
	ANCIENT,
	TAUREN,
	POISONED,
	POLYMORPHED,
	SLEEPING,
	RESISTANT,
	ETHEREAL,
	MAGIC_IMMUNE;

	public static final CUnitTypeJass[] VALUES = values();
}
