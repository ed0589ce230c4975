package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

/**
 * The target flags of attacks and abilities in the unit and ability data.
 */
public enum CTargetType {
	AIR,
	ALIVE,
	ALLIES,
	ANCIENT,
	BRIDGE,
	DEAD,
	DEBRIS,
	DECORATION,
	ENEMIES,
	FRIEND,
	GROUND,
	HERO,
	INVULNERABLE,
	ITEM,
	LIMITED_MAGIC_IMMUNE,
	MECHANICAL,
	NEUTRAL,
	NON_MAGIC_IMMUNE,
	NONANCIENT,
	NONE,
	NONHERO,
	NONSAPPER,
	NOTSELF,
	ORGANIC,
	PLAYERUNITS,
	REPAIRABLE,
	SAPPER,
	SELF,
	STRUCTURE,
	TERRAIN,
	TREE,
	VULNERABLE,
	WALL,
	WARD;
}
