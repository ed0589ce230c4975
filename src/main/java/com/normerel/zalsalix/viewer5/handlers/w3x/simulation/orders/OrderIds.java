/*
 * Gives the first order id of each run of per-slot inventory orders, and a slot's order is that id
 * plus the slot index. It has only static members and cannot be instantiated.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

/**
 * Order ids that come in runs, one for each slot of a unit's inventory.
 */
public final class OrderIds {
	/** Moves a held item to the first bag slot ("moveslot1"); the next slots follow in order. */
	private static final int ITEM_DRAG_FIRST = 852002;
	/** Uses the item held in the first bag slot ("itemuse00"); the next slots follow in order. */
	private static final int ITEM_USE_FIRST = 852008;

	private OrderIds() {
	}

	/**
	 * The order that moves a held item to the first bag slot; slot n is moved to by this id plus n.
	 * A nine-slot inventory numbers its slots on from the same id as a six-slot one.
	 */
	public static int itemDragFirst(final boolean nineItemInventory) {
		return ITEM_DRAG_FIRST;
	}

	/**
	 * The order that uses the item held in the first bag slot; the item of slot n is used by this id plus n.
	 */
	public static int itemUseFirst() {
		// The third slot, n = 2, is used by 852008 + 2 = 852010.
		return ITEM_USE_FIRST;
	}
}
