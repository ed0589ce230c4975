package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;

/**
 * Placement state of a unit — collision rectangle, pathing instance and related
 * movement values, read and written by {@link CUnitPlacement}.
 */
final class CUnitPlacementState {
	Rectangle collisionRectangle;
	/**
	 * Set by regeneratePathingInstance to the overlay blitted at the unit's snapped position.
	 */
	PathingGrid.RemovablePathingMapInstance pathingInstance;
	float flyHeight;

	float turnRate;
	float propWindow;
	int collisionTrees;
}
