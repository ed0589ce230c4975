/*
 * Checks how units built from in-memory data tables pick up, refuse, hand over and move items.
 * Each test fills unit, ability and item tables through the row helper and builds a CSimulation
 * from them. It then creates units and items, issues orders and advances the game with update, and
 * finally asserts which unit holds each item and in which slot.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIds;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;

public class InventoryBehaviorsTest {
	private static final War3ID PEON = War3ID.fromString("opeo");

	/**
	 * Fields come as alternating name and value pairs, so an odd count throws on fields[i + 1].
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	@Test
	public void anItemIsPickedUpOnArrivalThenGivenToAnotherUnit() {
		final DataTable units = new DataTable(null);
		// The DataA1 value of 1 on the inventory ability matches the one-slot bag that the refusal
		// check below relies on.
		row(units, "opeo", "HP", "250", "spd", "270", "collision", "16", "movetp", "foot", "abilList", "AInv");
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "1");
		final DataTable items = new DataTable(null);
		row(items, "phea", "HP", "75", "uses", "1");
		row(items, "pman", "HP", "75", "uses", "1");
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, abilities, items,
				new Element("Misc", new DataTable(null)));
		final CUnit carrier = game.createUnitSimple(PEON, 0, 0, 0, 0);
		final CUnit receiver = game.createUnitSimple(PEON, 0, 0, 600, 0);
		final CItem potion = game.createItem(War3ID.fromString("phea"), 500, 0);
		assertTrue(carrier.order(game, 851981, potion));
		// 500 less 100 of reach and 16 of size at 13.5 a turn, some 30 turns.
		for (int i = 0; i < 29; i++) {
			game.update();
		}
		assertNull(potion.getContainedUnit());
		for (int i = 0; i < 5; i++) {
			game.update();
		}
		assertSame(carrier, potion.getContainedUnit());
		// Slots count from 0, so the first slot is 0.
		assertEquals(0, carrier.getInventoryData().getSlot(potion));
		// The bag of one is full: the smart order on another item is refused.
		assertFalse(carrier.order(game, 851971, game.createItem(War3ID.fromString("pman"), 0, 0)));

		// The drop order names the inventory ability, the item and the receiving unit by handle
		// id.
		final int inventory = carrier.getInventoryData().getHandleId();
		new CPlayerUnitOrderExecutor(game, 0).issueDropItemAtTargetOrder(carrier.getHandleId(), inventory, 852001,
				potion.getHandleId(), receiver.getHandleId(), false);
		// Sixty ticks leave room for the carrier to walk from near the potion to the receiver and
		// hand the item over.
		for (int i = 0; i < 60; i++) {
			game.update();
		}
		assertSame(receiver, potion.getContainedUnit());
		// A slot of -1 means the item is no longer in this bag.
		assertEquals(-1, carrier.getInventoryData().getSlot(potion));
	}

	@Test
	public void aNineSlotInventoryMovesAnItemToItsSeventhSlot() {
		final DataTable units = new DataTable(null);
		row(units, "opeo", "HP", "250", "abilList", "AInv");
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "9");
		final DataTable items = new DataTable(null);
		row(items, "phea", "HP", "75", "uses", "1");
		final CSimulation game;
		// The flag is static and read while the simulation is built, so finally restores it even
		// if construction throws.
		ZalsalixConstants.USE_NINE_ITEM_INVENTORY = true;
		try {
			game = new CSimulation(new War3MapConfig(2), units, abilities, items,
					new Element("Misc", new DataTable(null)));
		}
		finally {
			ZalsalixConstants.USE_NINE_ITEM_INVENTORY = false;
		}
		final CUnit carrier = game.createUnitSimple(PEON, 0, 0, 0, 0);
		final CItem potion = game.createItem(War3ID.fromString("phea"), 0, 0);
		// The item goes straight into the bag with no order or ticks, so it starts in slot 0.
		carrier.getInventoryData().giveItem(game, carrier, potion, false);
		// The move order of the seventh slot is no use order of the first.
		assertTrue(carrier.order(game, OrderIds.itemDragFirst(true) + 6, potion));
		assertEquals(6, carrier.getInventoryData().getSlot(potion));
	}
}
