package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * Rescue state of a unit — rescue range, the per-player rescuable and
 * unrescuable masks, and the tick of the last rescue check.
 */
final class CUnitRescueState {
	float rescueRange = 414.5f;
	int rescuableByPlayers;
	int unrescuableByPlayers;
	/**
	 * Half of MIN_VALUE so current tick minus this value stays within int range for ticks below
	 * 2^30.
	 */
	int lastRescueTick = Integer.MIN_VALUE / 2;
}
