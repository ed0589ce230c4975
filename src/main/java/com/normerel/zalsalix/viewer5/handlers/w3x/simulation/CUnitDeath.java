/*
 * Carries out a unit's death in one fixed order: it records the turn and the corpse left, zeroes
 * the unit's food with its owner, credits the killer's player with score and maybe bounty, lets
 * each ability react, ends the unit's behaviors, and fires the death triggers last, so scripts see
 * the unit already settled as dead. It writes straight into the unit's death and order fields.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.Random;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.TextTagConfigType;

/**
 * A unit's death: it notes the turn, gives back its food, pays its bounty, tells its abilities, and
 * stops what it was doing.
 */
final class CUnitDeath {
	private CUnitDeath() {
	}

	/**
	 * @param source the unit that dealt the killing blow, or null
	 */
	static void kill(final CUnit unit, final CSimulation simulation, final CUnit source) {
		unit.death.deathTurnTick = simulation.getGameTurnTick();
		// A corpse remains only if the unit neither explodes nor is an illusion; an exploding
		// illusion leaves none either.
		unit.death.corpse = !unit.death.explodesOnDeath && !unit.illusionState.illusion;
		// Every corpse starts fresh; with no corpse this is false too.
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
			// A building counts as razed, anything else as killed; a hero also scores a hero kill
			// below, so it counts twice. A null source, or a kill of a unit of the source's own
			// player, scores nothing.
			killer.addScore(unit.isBuilding() ? CPlayerScore.STRUCT_RAZED : CPlayerScore.UNITS_KILLED, 1);
			if (unit.isHero()) {
				killer.addScore(CPlayerScore.HEROES_KILLED, 1);
			}
			// A player whose units give a bounty (the script's state, set for creeps) pays it.
			if (simulation.getPlayer(unit.getPlayerIndex()).getPlayerState(simulation,
					CPlayerState.GIVES_BOUNTY) != 0) {
				// Only such kills draw from the seeded random, so the draws depend only on which
				// kills pay.
				payBounty(unit, simulation, killer);
			}
		}
		// A copy, as an ability may take itself off when its holder dies.
		for (final CAbility ability : new ArrayList<>(unit.getAbilities())) {
			ability.onDeath(simulation, unit);
		}
		final CUnitOrderState orders = unit.orders;
		// Cleared before the current behavior ends, so the dead unit has nothing to return to.
		orders.defaultBehavior = null;
		if (orders.currentBehavior != null) {
			orders.currentBehavior.end(simulation, true);
			orders.currentBehavior = null;
		}
		// The source may be null; the scopes then carry null as the killer.
		CUnitEvents.fireDeathEvents(unit, simulation, source);
	}

	/**
	 * The type's gold and lumber bounties, each its base plus its dice, go to the killer's player
	 * and float over the dead unit.
	 */
	private static void payBounty(final CUnit unit, final CSimulation simulation, final CPlayer killer) {
		final CUnitType type = unit.getUnitType();
		final Random random = simulation.getSeededRandom();
		// Gold before lumber, so the draws from the seeded random come in a fixed order.
		final int gold = rollBounty(random, type.getGoldBountyAwardedBase(), type.getGoldBountyAwardedDice(),
				type.getGoldBountyAwardedSides());
		final int lumber = rollBounty(random, type.getLumberBountyAwardedBase(), type.getLumberBountyAwardedDice(),
				type.getLumberBountyAwardedSides());
		// Nothing is paid and no text shows for 0 or less.
		if (gold > 0) {
			killer.addGold(gold);
			simulation.spawnTextTag(unit, TextTagConfigType.GOLD_BOUNTY, gold);
		}
		if (lumber > 0) {
			killer.addLumber(lumber);
			simulation.spawnTextTag(unit, TextTagConfigType.LUMBER_BOUNTY, lumber);
		}
	}

	/**
	 * Base 5, 2 dice, 3 sides: 5 plus two draws of 1 to 3 each, so 7 to 11. Sides of 0 or less act
	 * as 1, so each die then adds exactly 1; dice of 0 or less add nothing.
	 */
	private static int rollBounty(final Random random, final int base, final int dice, final int sides) {
		int amount = base;
		for (int i = 0; i < dice; i++) {
			amount += 1 + random.nextInt(Math.max(1, sides));
		}
		return amount;
	}
}
