/*
 * Runs a pick-up order for an item lying on the ground. reset sets the order id and targets the
 * item. The unit walks until canReach puts it within ITEM_RANGE, and update gives the item to the
 * unit's inventory before moving on to the next order. The target stays valid only while
 * CAbilityInventory.isOnGround reports that the item is still lying there.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;

/**
 * Walks the unit to an item on the ground and puts it into the unit's inventory, unless someone
 * took it first or the bag has filled up meanwhile.
 */
public class CBehaviorGetItem extends CAbstractRangedBehavior {
	/** How near, edge to edge, the unit comes to an item to pick it up. */
	static final float ITEM_RANGE = 100;
	/**
	 * The order id reported while this behavior runs, set by each reset.
	 */
	private int highlightOrderId;

	public CBehaviorGetItem(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CItem item) {
		this.highlightOrderId = highlightOrderId;
		return innerReset(item);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		return this.unit.canReach(this.target, ITEM_RANGE);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final CAbilityInventory inventory = this.unit.getInventoryData();
		// A unit without an inventory reaches the item and leaves it where it is, but still moves
		// on to its next order.
		if (inventory != null) {
			// Room is not checked here; the item is passed to giveItem as it is.
			inventory.giveItem(game, this.unit, (CItem) this.target, true);
		}
		return this.unit.pollNextOrderBehavior(game);
	}

	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		// Only the item's place on the ground is checked, so another unit picking it up first
		// makes the target invalid.
		return CAbilityInventory.isOnGround((CItem) this.target);
	}

	@Override
	public void begin(final CSimulation game) {
	}

	@Override
	public void end(final CSimulation game, final boolean interrupted) {
	}

	@Override
	public int getHighlightOrderId() {
		return this.highlightOrderId;
	}

	@Override
	public CBehaviorCategory getBehaviorCategory() {
		return CBehaviorCategory.MOVEMENT;
	}
}
