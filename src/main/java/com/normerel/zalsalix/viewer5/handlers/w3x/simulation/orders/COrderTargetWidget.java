/*
 * Holds an order aimed at a unit or item by handle id. On begin it looks up both the ability and
 * the widget again, so a target that left the game between the order being given and being started
 * is caught then. When both exist, the ability's begin gets the player, the order id, the
 * autoOrder flag and the live widget; otherwise the unit takes pollNextOrderBehavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An order at a widget (attack a unit, pick up an item, follow a unit), which it names by handle
 * id, so that an order for a widget that has left the game finds nothing.
 */
public class COrderTargetWidget implements COrder {
	private final int playerIndex;
	private final int abilityHandleId;
	private final int orderId;
	/**
	 * Only the handle id is kept, never the widget object, so the order holds no reference to a
	 * widget that has been removed.
	 */
	private final int targetHandleId;
	private final boolean autoOrder;

	public COrderTargetWidget(final int playerIndex, final int abilityHandleId, final int orderId,
			final int targetHandleId, final boolean queued) {
		// Sets autoOrder to false, so the order counts as given by the player.
		this(playerIndex, abilityHandleId, orderId, targetHandleId, queued, false);
	}

	/**
	 * @param queued    whether it was given queued; the unit's order call is what queues it
	 * @param autoOrder whether the game gave the order by itself (a trigger, an autocast) rather
	 *                  than the player
	 */
	public COrderTargetWidget(final int playerIndex, final int abilityHandleId, final int orderId,
			final int targetHandleId, final boolean queued, final boolean autoOrder) {
		this.playerIndex = playerIndex;
		this.abilityHandleId = abilityHandleId;
		this.orderId = orderId;
		this.targetHandleId = targetHandleId;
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

	/** The unit or item of the handle id, or null once it left the game. */
	@Override
	public CWidget getTarget(final CSimulation game) {
		return game.getWidget(this.targetHandleId);
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster) {
		final CAbility ability = game.getAbility(this.abilityHandleId);
		// The target is looked up once here and that same object is passed on, so ability.begin
		// gets exactly the widget that was checked.
		final CWidget target = getTarget(game);
		// Either missing piece makes the unit move on to its next order, for example when the
		// target was removed from the game before this order started.
		if ((ability == null) || (target == null)) {
			return caster.pollNextOrderBehavior(game);
		}
		return ability.begin(game, caster, this.playerIndex, this.orderId, this.autoOrder, target);
	}
}
