/*
 * Runs a drop-item order. reset stores the order id and the item and targets a ground point. The
 * unit walks until canReach puts it within CBehaviorGetItem's ITEM_RANGE of the point, and update
 * then drops the item there through the unit's inventory. checkTargetStillValid ties the order to
 * the item still sitting in one of the unit's slots, so the check fails once the item leaves the
 * inventory on the way.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.inventory;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CAbstractRangedBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorCategory;

/**
 * Walks the unit near a point and drops a held item on the ground there.
 */
public class CBehaviorDropItem extends CAbstractRangedBehavior {
	private int highlightOrderId;
	/**
	 * The item to drop, kept here because the point target does not name it.
	 */
	private CItem item;

	public CBehaviorDropItem(final CUnit unit) {
		super(unit);
	}

	public CBehavior reset(final CSimulation game, final int highlightOrderId, final CItem item,
			final AbilityPointTarget point) {
		this.highlightOrderId = highlightOrderId;
		this.item = item;
		return innerReset(point);
	}

	@Override
	public boolean isWithinRange(final CSimulation game) {
		// Uses the pick-up range, so the unit comes as close as it would to pick the item back up.
		return this.unit.canReach(this.target, CBehaviorGetItem.ITEM_RANGE);
	}

	@Override
	protected CBehavior update(final CSimulation game, final boolean withinFacingWindow) {
		// The item is put at the ordered point, not at the unit's own position.
		this.unit.getInventoryData().dropItem(game, this.unit, this.item, this.target.getX(), this.target.getY(),
				true);
		return this.unit.pollNextOrderBehavior(game);
	}

	/** The unit must still hold the item. */
	@Override
	protected boolean checkTargetStillValid(final CSimulation game) {
		final CAbilityInventory inventory = this.unit.getInventoryData();
		// A slot below zero means the item is not in any of the unit's slots.
		return (inventory != null) && (inventory.getSlot(this.item) >= 0);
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
