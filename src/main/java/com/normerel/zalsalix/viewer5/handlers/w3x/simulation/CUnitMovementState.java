/*
 * All fields start off or null, so a new unit follows its type's pathing and movement type until
 * other code sets them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;

/**
 * How a unit moves over the map: whether the pathing holds it at all, and the movement type that
 * takes the place of its type's own for collision (none: null).
 */
final class CUnitMovementState {
	/** A unit without pathing stands where it is put, and neither blocks nor is blocked by units. */
	boolean pathingDisabled;
	/** Set while the unit may not move though it could (a rooted ancient). */
	boolean moveDisabled;
	PathingGrid.MovementType movementOverride;
	/** The override to take on at the next collision update. */
	PathingGrid.MovementType nextMovementOverride;
}
