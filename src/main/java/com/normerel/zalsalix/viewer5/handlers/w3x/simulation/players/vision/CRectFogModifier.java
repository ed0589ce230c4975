/*
 * Stores a fixed state and a private copy of a rectangle. On each update it stamps the state onto
 * every fog cell whose sample point lies in the rectangle.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * A fog modifier of the script that gives a rectangle of the map a fog state (visible, fogged or
 * masked) for the players who hold it.
 */
public class CRectFogModifier extends CFogModifier {
	private final CFogState fogState;
	private final Rectangle rect;

	public CRectFogModifier(final CFogState fogState, final Rectangle rect) {
		this.fogState = fogState;
		// Copies the rectangle, so later changes to the caller's Rectangle do not move the area.
		this.rect = new Rectangle(rect);
	}

	@Override
	public void update(final CSimulation game, final PathingGrid pathingGrid, final CPlayerFogOfWar fogOfWar) {
		fogOfWar.setFogStateRect(pathingGrid, this.rect, this.fogState);
	}
}
