/*
 * Holds an order that needs no target. On begin it hands the order to the ability found by handle
 * id through beginNoTarget, along with the player, the order id and the autoOrder flag. When the
 * game has no ability under that handle id, the stop order still gives the unit's stop behavior,
 * and every other order id falls back to pollNextOrderBehavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An order without a target (stop, hold position, an instant spell).
 */
public class COrderNoTarget implements COrder {
	/** The stop order, which the unit carries out itself. */
	private static final int STOP = 851972;
	private final int playerIndex;
	private final int abilityHandleId;
	private final int orderId;
	/**
	 * Passed on to the ability so it can tell orders the game gave from ones the player gave; the
	 * four-argument constructor sets it to false.
	 */
	private final boolean autoOrder;

	public COrderNoTarget(final int playerIndex, final int abilityHandleId, final int orderId, final boolean queued) {
		// Sets autoOrder to false, so the order counts as given by the player.
		this(playerIndex, abilityHandleId, orderId, queued, false);
	}

	/**
	 * @param queued    whether it was given queued; the unit's order call is what queues it
	 * @param autoOrder whether the game gave the order by itself (a trigger, an autocast) rather
	 *                  than the player
	 */
	public COrderNoTarget(final int playerIndex, final int abilityHandleId, final int orderId, final boolean queued,
			final boolean autoOrder) {
		this.playerIndex = playerIndex;
		this.abilityHandleId = abilityHandleId;
		this.orderId = orderId;
		this.autoOrder = autoOrder;
	}

	@Override
	public int getAbilityHandleId() {
		return this.abilityHandleId;
	}

	@Override
	public int getOrderId() {
		return this.orderId;
	}

	@Override
	public int getPlayerIndex() {
		return this.playerIndex;
	}

	@Override
	public AbilityTarget getTarget(final CSimulation game) {
		// Always null, which COrder documents as meaning an order without a target.
		return null;
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster) {
		final CAbility ability = game.getAbility(this.abilityHandleId);
		if (ability == null) {
			// The stop order, which no ability carries, stands the unit where it is.
			return (this.orderId == STOP) ? caster.getStopBehavior() : caster.pollNextOrderBehavior(game);
		}
		return ability.beginNoTarget(game, caster, this.playerIndex, this.orderId, this.autoOrder);
	}
}
