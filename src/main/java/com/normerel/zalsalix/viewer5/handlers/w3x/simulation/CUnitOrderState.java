package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * What a unit is doing: the behavior it runs each turn, and the one it falls back to when that
 * ends (none: the unit stands idle).
 */
final class CUnitOrderState {
	CBehavior currentBehavior;
	CBehavior defaultBehavior;

	public CUnitOrderState() {
	}
}
