package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * A unit's death: it stops what it was doing and notes the turn.
 */
final class CUnitDeath {
	private CUnitDeath() {
	}

	/**
	 * @param source the unit that dealt the killing blow, or null
	 */
	static void kill(final CUnit unit, final CSimulation simulation, final CUnit source) {
		unit.death.deathTurnTick = simulation.getGameTurnTick();
		final CUnitOrderState orders = unit.orders;
		orders.defaultBehavior = null;
		if (orders.currentBehavior != null) {
			orders.currentBehavior.end(simulation, true);
			orders.currentBehavior = null;
		}
	}
}
