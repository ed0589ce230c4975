/*
 * Builds a small simulation from hand-filled tables: a hero type with an inventory, a shop type
 * that sells the potion and one mercenary type, and the potion item. Purchases go through each
 * player's order executor, so they take the same path as player input. The broke player's order
 * must leave gold, inventory and stock unchanged, while the paying one ends with the potion in
 * slot 0, 50 gold and an empty stock. A mercenary hire then checks the score counters, and the
 * update loop checks when the stock comes back.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;

/**
 * A neutral shop sells from its stock to the hero of a player who can pay, refuses one who cannot,
 * and gets its stock back with time; what it sold counts in the buyer's score.
 */
public class ShopTest {
	private static final War3ID POTION = War3ID.fromString("phea");

	/**
	 * Takes alternating field names and values, so fields needs an even length; an odd one makes
	 * fields[i + 1] throw on the last name.
	 */
	private static void row(final DataTable table, final String id, final String... fields) {
		final Element element = new Element(id, table);
		for (int i = 0; i < fields.length; i += 2) {
			element.setField(fields[i], fields[i + 1]);
		}
		table.put(id, element);
	}

	@Test
	public void aShopSellsToAPlayerWhoCanPayAndRefusesOneWhoCannot() {
		final DataTable units = new DataTable(null);
		row(units, "Hpal", "HP", "500", "abilList", "AInv");
		row(units, "ngme", "HP", "500", "isbldg", "1", "abilList", "Asid,Asud", "Sellitems", "phea", "Sellunits",
				"nmer");
		row(units, "nmer", "HP", "100");
		final DataTable abilities = new DataTable(null);
		row(abilities, "AInv", "code", "AInv", "DataA1", "6");
		row(abilities, "Asid", "code", "Asid");
		row(abilities, "Asud", "code", "Asud");
		final DataTable items = new DataTable(null);
		// One in stock at 150 gold: a single sale empties it, and stockRegen 10 brings it back
		// after 200 updates at 20 a second.
		row(items, "phea", "HP", "75", "goldcost", "150", "stockMax", "1", "stockRegen", "10");
		final CSimulation game = new CSimulation(new War3MapConfig(ZalsalixConstants.MAX_PLAYERS), units, abilities,
				items, new Element("Misc", new DataTable(null)));
		// The shop goes to the last player index, apart from the buyers at 0 and 1.
		final CUnit shop = game.createUnitSimple(War3ID.fromString("ngme"), ZalsalixConstants.MAX_PLAYERS - 1, 0, 0,
				0);
		final CUnit rich = game.createUnitSimple(War3ID.fromString("Hpal"), 0, 100, 0, 0);
		final CUnit poor = game.createUnitSimple(War3ID.fromString("Hpal"), 1, -100, 0, 0);
		// 200 covers the 150 price with 50 over; the other player's 100 does not.
		game.getPlayer(0).setGold(200);
		game.getPlayer(1).setGold(100);
		// Fetched once, so the same stock object is read before and after each order.
		final CAbilitySellItems stock = game.getItemStock(shop, false);

		// The player without the gold gets nothing, and the stock stays.
		game.getDefaultPlayerUnitOrderExecutor(1).issueTargetOrder(shop.getHandleId(), stock.getHandleId(),
				POTION.getValue(), poor.getHandleId(), false);
		assertNull(poor.getInventoryData().getItemInSlot(0));
		assertEquals(100, game.getPlayer(1).getGold());
		assertEquals(1, stock.getCurrentStock(POTION));

		// The other pays, and the item goes into its hero's inventory.
		game.getDefaultPlayerUnitOrderExecutor(0).issueTargetOrder(shop.getHandleId(), stock.getHandleId(),
				POTION.getValue(), rich.getHandleId(), false);
		assertEquals(POTION, rich.getInventoryData().getItemInSlot(0).getTypeId());
		assertEquals(50, game.getPlayer(0).getGold());
		assertEquals(0, stock.getCurrentStock(POTION));
		// The item bought and a mercenary hired there count in the player's score.
		game.getDefaultPlayerUnitOrderExecutor(0).issueTargetOrder(shop.getHandleId(),
				game.getUnitStock(shop, false).getHandleId(), War3ID.fromString("nmer").getValue(), rich.getHandleId(),
				false);
		assertEquals(1, game.getPlayer(0).getScore(CPlayerScore.ITEMS_GAINED));
		assertEquals(1, game.getPlayer(0).getScore(CPlayerScore.MERCS_HIRED));

		// Out of stock until ten seconds have passed.
		for (int i = 0; i < 199; i++) {
			// 199 updates are one short of 10 seconds; the 200th restores the single unit of
			// stock.
			game.update();
		}
		assertEquals(0, stock.getCurrentStock(POTION));
		game.update();
		assertEquals(1, stock.getCurrentStock(POTION));
	}
}
