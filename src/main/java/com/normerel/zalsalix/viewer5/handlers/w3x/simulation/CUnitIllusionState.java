package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Whether a unit is an illusion, and how many times the damage dealt to it an illusion takes.
 */
final class CUnitIllusionState {
	boolean illusion;
	float illusionDamageTakenFactor = 1.0f;
	/** How many times the damage of its attacks an illusion deals. */
	float illusionDamageDealtFactor = 1.0f;
}
