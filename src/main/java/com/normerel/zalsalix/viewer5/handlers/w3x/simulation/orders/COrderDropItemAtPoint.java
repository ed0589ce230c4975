/*
 * Holds an order to drop an item at a point. When begun, it looks up both the inventory ability
 * and the item by handle id in the current game. If the ability is gone or is not an inventory,
 * the unit's pollNextOrderBehavior gives the behavior instead. Otherwise the inventory's
 * beginDropItem gets the item, which is null when no game item has that handle id.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;

/**
 * An order to drop a held item (named by handle id) on the ground at a point, carried out by the
 * unit's inventory.
 */
public class COrderDropItemAtPoint implements COrder {
	private final int playerIndex;
	private final int abilityHandleId;
	private final int orderId;
	private final int itemHandleId;
	private final AbilityPointTarget target;

	/**
	 * The queued flag is accepted but not kept; whether the order waits is decided by the unit's
	 * order call.
	 */
	public COrderDropItemAtPoint(final int playerIndex, final int abilityHandleId, final int orderId,
			final int itemHandleId, final AbilityPointTarget target, final boolean queued) {
		this.playerIndex = playerIndex;
		this.abilityHandleId = abilityHandleId;
		this.orderId = orderId;
		this.itemHandleId = itemHandleId;
		this.target = target;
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
	public AbilityPointTarget getTarget(final CSimulation game) {
		return this.target;
	}

	/** The item of the handle id among the game's items, or null once it left the game. */
	static CItem findItem(final CSimulation game, final int itemHandleId) {
		// Scans all game items on every call and returns the first with the handle id, or null
		// when none matches. It is package-private so the give-to-widget order reuses it.
		for (final CItem item : game.getItems()) {
			if (item.getHandleId() == itemHandleId) {
				return item;
			}
		}
		return null;
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster) {
		final CAbility ability = game.getAbility(this.abilityHandleId);
		// instanceof is also false for null, so a missing ability and a non-inventory ability take
		// the same fallback.
		if (!(ability instanceof CAbilityInventory)) {
			return caster.pollNextOrderBehavior(game);
		}
		return ((CAbilityInventory) ability).beginDropItem(game, caster, this.orderId,
				findItem(game, this.itemHandleId), this.target);
	}
}
