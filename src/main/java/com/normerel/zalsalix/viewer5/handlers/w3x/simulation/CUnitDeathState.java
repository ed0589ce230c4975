/*
 * Set when the unit dies; until then every field is zero or false, so a living unit has no corpse
 * of any kind.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * When a unit died, and what is left of it: a corpse, fresh at first, and bones once it decays.
 */
final class CUnitDeathState {
	int deathTurnTick;
	boolean corpse;
	boolean freshCorpse;
	boolean boneCorpse;
	/** A unit that dies in an explosion leaves no corpse. */
	boolean explodesOnDeath;

	public CUnitDeathState() {
	}
}
