/*
 * Reads the unit's current position and type on every update and marks a disc around it VISIBLE.
 * The revealed area therefore follows the unit as it moves.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * Shows a player a unit of another's where it goes: the ground it stands on, or, with its sight,
 * what it sees by its sight radius.
 */
public class CUnitVisionFogModifier extends CFogModifier {
	private final CUnit unit;
	private final boolean withSight;

	public CUnitVisionFogModifier(final CUnit unit, final boolean withSight) {
		this.unit = unit;
		this.withSight = withSight;
	}

	@Override
	public void update(final CSimulation game, final PathingGrid pathingGrid, final CPlayerFogOfWar fogOfWar) {
		// Without sight, the disc is the unit's collision size but at least 32: a collision size
		// of 16 gives 32, one of 48 gives 48.
		final float radius = this.withSight ? this.unit.getUnitType().getSightRadiusDay()
				: Math.max(this.unit.getUnitType().getCollisionSize(), 32);
		fogOfWar.setFogStateRadius(pathingGrid, this.unit.getX(), this.unit.getY(), radius, CFogState.VISIBLE);
	}
}
