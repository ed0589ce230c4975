/*
 * On each update, walks every unit in the game. For each living, unhidden unit owned by the
 * crippled player, it marks a disc of the unit's day sight radius VISIBLE in the holder's fog.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * The exposure of a crippled player: whoever holds it sees what each living unit of that player
 * sees, so the crippled player's units and buildings stand revealed.
 */
public class CCrippledPlayerFogModifier extends CFogModifier {
	private final int crippledPlayerIndex;

	public CCrippledPlayerFogModifier(final int crippledPlayerIndex) {
		this.crippledPlayerIndex = crippledPlayerIndex;
	}

	@Override
	public void update(final CSimulation game, final PathingGrid pathingGrid, final CPlayerFogOfWar fogOfWar) {
		// Scans the whole unit list, so the cost grows with all units in the game, not just the
		// crippled player's.
		for (final CUnit unit : game.getUnits()) {
			if ((unit.getPlayerIndex() == this.crippledPlayerIndex) && !unit.isDead() && !unit.isHidden()) {
				// A plain disc with no terrain test, and detection bits are left untouched.
				fogOfWar.setFogStateRadius(pathingGrid, unit.getX(), unit.getY(),
						unit.getUnitType().getSightRadiusDay(), CFogState.VISIBLE);
			}
		}
	}
}
