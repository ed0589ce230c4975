/*
 * Runs a give-item order from one unit to another. reset stores the order id and the item and
 * targets the receiver. The giver walks until it is within ITEM_RANGE of the receiver, and update
 * then moves the item across. The transfer takes two steps: the item is dropped at the receiver's
 * position and then given to the receiver's inventory. It runs only when the receiver has an
 * inventory with room for that item. The order stays valid while the receiver is alive and the
 * giver still holds the item.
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
 * Walks the unit to another unit and hands it a held item, when that unit has an inventory with
 * room left; else the item stays where it is.
 */
public class CBehaviorGiveItemToHero extends CAbstractRangedBehavior {
	private int highlightOrderId;
	/**
	 * The item to hand over, kept here because the target is the receiving unit.
	 */
	private CItem item;

	public CBehaviorGiveItemToHero(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CItem item,
			final CUnit receiver) {
		this.highlightOrderId = highlightOrderId;
		this.item = item;
		return innerReset(receiver);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Uses the pick-up range, measured to the receiver, which may move while the giver
		// approaches.
		return this.unit.canReach(this.target, CBehaviorGetItem.ITEM_RANGE);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		final CUnit receiver = (CUnit) this.target;
		final CAbilityInventory receiverInventory = receiver.getInventoryData();
		// Both conditions are checked before the drop, so an item the receiver cannot take stays
		// in the giver's inventory.
		if ((receiverInventory != null) && receiverInventory.hasRoomFor(this.item)) {
			// Dropped with false at the receiver's position, then given with true, so the item
			// passes straight from one inventory to the other.
			this.unit.getInventoryData().dropItem(game, this.unit, this.item, receiver.getX(), receiver.getY(),
					false);
			receiverInventory.giveItem(game, receiver, this.item, true);
		}
		// Moves on to the next order whether or not the item changed hands.
		return this.unit.pollNextOrderBehavior(game);
	}

	/** The receiver must be alive and the unit must still hold the item. */
	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		final CAbilityInventory inventory = this.unit.getInventoryData();
		// The receiver's death is tested before the giver's inventory and slot.
		return !((CUnit) this.target).isDead() && (inventory != null) && (inventory.getSlot(this.item) >= 0);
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
