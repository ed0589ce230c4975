package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;

/**
 * A unit's death: it notes the turn, gives back its food, tells its abilities, and stops what it
 * was doing.
 */
final class CUnitDeath {
	private CUnitDeath() {
	}

	/**
	 * @param source the unit that dealt the killing blow, or null
	 */
	static void kill(final CUnit unit, final CSimulation simulation, final CUnit source) {
		unit.death.deathTurnTick = simulation.getGameTurnTick();
		unit.death.corpse = !unit.death.explodesOnDeath && !unit.illusionState.illusion;
		unit.death.freshCorpse = unit.death.corpse;
		if (unit.illusionState.illusion) {
			// An illusion vanishes: it leaves no corpse, once the step is over.
			simulation.runAfterStep(() -> simulation.removeUnit(unit));
		}
		// The dead neither use nor make food.
		simulation.getPlayer(unit.getPlayerIndex()).setUnitFoodUsed(unit, 0);
		simulation.getPlayer(unit.getPlayerIndex()).setUnitFoodMade(unit, 0);
		// The killer's owner scores the kill of another player's unit, building or hero.
		if ((source != null) && (source.getPlayerIndex() != unit.getPlayerIndex())) {
			final CPlayer killer = simulation.getPlayer(source.getPlayerIndex());
			killer.addScore(unit.isBuilding() ? CPlayerScore.STRUCT_RAZED : CPlayerScore.UNITS_KILLED, 1);
			if (unit.isHero()) {
				killer.addScore(CPlayerScore.HEROES_KILLED, 1);
			}
		}
		// A copy, as an ability may take itself off when its holder dies.
		for (final CAbility ability : new ArrayList<>(unit.getAbilities())) {
			ability.onDeath(simulation, unit);
		}
		final CUnitOrderState orders = unit.orders;
		orders.defaultBehavior = null;
		if (orders.currentBehavior != null) {
			orders.currentBehavior.end(simulation, true);
			orders.currentBehavior = null;
		}
		CUnitEvents.fireDeathEvents(unit, simulation, source);
	}
}
