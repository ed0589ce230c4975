/*
 * Holds an order to hand a held item to a unit, keeping both the item and the recipient as handle
 * ids. begin looks up the inventory ability, the item through COrderDropItemAtPoint.findItem, and
 * the recipient through getTarget, then hands them all to beginDropItem. A missing or
 * non-inventory ability sends the unit to pollNextOrderBehavior instead.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An order to give a held item (named by handle id) to another unit, carried out by the unit's
 * inventory.
 */
public class COrderDropItemAtTargetWidget implements COrder {
	private final int playerIndex;
	private final int abilityHandleId;
	private final int orderId;
	private final int itemHandleId;
	private final int targetHandleId;

	/**
	 * The queued flag is accepted but not kept; the unit's order call decides queuing.
	 */
	public COrderDropItemAtTargetWidget(final int playerIndex, final int abilityHandleId, final int orderId,
			final int itemHandleId, final int targetHandleId, final boolean queued) {
		this.playerIndex = playerIndex;
		this.abilityHandleId = abilityHandleId;
		this.orderId = orderId;
		this.itemHandleId = itemHandleId;
		this.targetHandleId = targetHandleId;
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

	/** The unit of the handle id, or null once it left the game. */
	@Override
	public CUnit getTarget(final CSimulation game) {
		return game.getUnit(this.targetHandleId);
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster) {
		final CAbility ability = game.getAbility(this.abilityHandleId);
		if (!(ability instanceof CAbilityInventory)) {
			return caster.pollNextOrderBehavior(game);
		}
		// Unlike the widget-target order, a null item or a null recipient is not checked here;
		// both are passed on to beginDropItem.
		return ((CAbilityInventory) ability).beginDropItem(game, caster, this.orderId,
				COrderDropItemAtPoint.findItem(game, this.itemHandleId), getTarget(game));
	}
}
