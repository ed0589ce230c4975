package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * When a unit died.
 */
final class CUnitDeathState {
	int deathTurnTick;

	public CUnitDeathState() {
	}
}
