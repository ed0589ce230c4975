/*
 * Sets what every order keeps: fixed ability, order and player ids, a target resolved against the
 * live game, and begin, which turns the order into the behavior the unit runs next. fireEvents is
 * a default that hands the order to the unit's own event firing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An order given to a unit: the order id, the ability (by handle id) that carries it out, the
 * player who gave it, and what it aims at.
 */
public interface COrder {
	int getAbilityHandleId();

	int getOrderId();

	int getPlayerIndex();

	/** What the order aims at, looked up in the game; null for an order without a target. */
	AbilityTarget getTarget(CSimulation game);

	/**
	 * Starts the order on the unit: the behavior that its ability gives. An order whose ability the
	 * game no longer has leaves the unit to its default behavior.
	 */
	CBehavior begin(CSimulation game, CUnit caster);

	/** The triggers of the unit's player hear that the unit was given the order. */
	default void fireEvents(final CSimulation game, final CUnit unit) {
		// Passes this order itself, so listeners can read its ids and target.
		unit.fireOrderEvents(game, this);
	}
}
