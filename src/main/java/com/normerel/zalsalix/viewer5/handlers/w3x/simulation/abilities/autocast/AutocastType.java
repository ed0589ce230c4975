package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast;

/**
 * How an autocast ability picks its moment and its target.
 */
public enum AutocastType {
	/** Not cast by itself. */
	NONE,
	/** Cast with no target. */
	NOTARGET,
	/** Cast on a friend that is attacking. */
	ATTACKINGALLY,
	/** Cast on an enemy that is attacking. */
	ATTACKINGENEMY,
	/** Cast on an enemy that targets the caster's side. */
	ATTACKTARGETING,
	/** Cast on the unit with the most life. */
	HIGESTHP,
	/** Cast on the unit with the least life. */
	LOWESTHP,
	/** Cast on the farthest unit it may target. */
	FARTHESTVALID,
	/** Cast on the nearest unit it may target. */
	NEARESTVALID,
	/** Cast on the nearest enemy. */
	NEARESTENEMY,
	/** Toggled on, but cast by its own behaviour rather than by target search. */
	NOAUTOCASTBEHAVIOR;
}
