/*
 * Holds an order aimed at a fixed map point. On begin it passes the point, with the player, the
 * order id and the autoOrder flag, to the ability found by handle id. The point is kept as given,
 * not looked up, so getTarget ignores the game and returns the same object each time. If the
 * ability no longer exists, the unit's pollNextOrderBehavior gives the behavior instead.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An order at a point of the map (move, attack-move, patrol, a spell on an area).
 */
public class COrderTargetPoint implements COrder {
	private final int playerIndex;
	private final int abilityHandleId;
	private final int orderId;
	private final AbilityPointTarget target;
	/**
	 * False unless the six-argument constructor sets it; passed on to the ability's begin.
	 */
	private final boolean autoOrder;

	public COrderTargetPoint(final int playerIndex, final int abilityHandleId, final int orderId,
			final AbilityPointTarget target, final boolean queued) {
		// Sets autoOrder to false, so the order counts as given by the player.
		this(playerIndex, abilityHandleId, orderId, target, queued, false);
	}

	/**
	 * @param queued    whether it was given queued; the unit's order call is what queues it
	 * @param autoOrder whether the game gave the order by itself (a trigger, an autocast) rather
	 *                  than the player
	 */
	public COrderTargetPoint(final int playerIndex, final int abilityHandleId, final int orderId,
			final AbilityPointTarget target, final boolean queued,
			final boolean autoOrder) {
		this.playerIndex = playerIndex;
		this.abilityHandleId = abilityHandleId;
		this.orderId = orderId;
		this.target = target;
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
		return this.target;
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster) {
		final CAbility ability = game.getAbility(this.abilityHandleId);
		// Only a missing ability falls back here; the point target is held directly and is not
		// checked.
		if (ability == null) {
			return caster.pollNextOrderBehavior(game);
		}
		return ability.begin(game, caster, this.playerIndex, this.orderId, this.autoOrder, this.target);
	}
}
