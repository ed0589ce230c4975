package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

/**
 * Order ids that come in runs, one for each slot of a unit's inventory.
 */
public final class OrderIds {
	/** Moves a held item to the first bag slot ("moveslot1"); the next slots follow in order. */
	private static final int ITEM_DRAG_FIRST = 852002;
	/**
	 * Moves a held item to the first bag slot of a nine-slot inventory: past the use orders of its
	 * nine slots (852008 to 852016) and the harvest and repair orders, so that no order of the run is
	 * another order.
	 */
	private static final int ITEM_DRAG_FIRST_NINE = 852025;
	/** Uses the item held in the first bag slot ("itemuse00"); the next slots follow in order. */
	private static final int ITEM_USE_FIRST = 852008;

	private OrderIds() {
	}

	/**
	 * The order that moves a held item to the first bag slot; slot n is moved to by this id plus n.
	 * A nine-slot inventory has a run of its own, as the six-slot run would reach the use orders from
	 * its seventh slot on.
	 */
	public static int itemDragFirst(final boolean nineItemInventory) {
		return nineItemInventory ? ITEM_DRAG_FIRST_NINE : ITEM_DRAG_FIRST;
	}

	/**
	 * The order that uses the item held in the first bag slot; the item of slot n is used by this id plus n.
	 */
	public static int itemUseFirst() {
		return ITEM_USE_FIRST;
	}
}
