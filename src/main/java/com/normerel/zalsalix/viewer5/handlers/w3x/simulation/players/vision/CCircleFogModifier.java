/*
 * Stores a fixed centre, radius and state. On each update it stamps that state onto every fog cell
 * of the holder's fog whose sample point lies within the radius.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * A fog modifier of the script that gives a circle of the map a fog state (visible, fogged or
 * masked) for the players who hold it.
 */
public class CCircleFogModifier extends CFogModifier {
	private final CFogState fogState;
	private final float radius;
	private final float x;
	private final float y;

	public CCircleFogModifier(final CFogState fogState, final float radius, final float x, final float y) {
		this.fogState = fogState;
		this.radius = radius;
		this.x = x;
		this.y = y;
	}

	@Override
	public void update(final CSimulation game, final PathingGrid pathingGrid, final CPlayerFogOfWar fogOfWar) {
		// Cells are overwritten, not merged, so a FOGGED or MASKED state here hides sight that was
		// marked earlier in the same update.
		fogOfWar.setFogStateRadius(pathingGrid, this.x, this.y, this.radius, this.fogState);
	}
}
