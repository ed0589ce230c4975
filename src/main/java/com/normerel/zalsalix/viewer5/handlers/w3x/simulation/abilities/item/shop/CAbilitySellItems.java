/*
 * Fills CAbilityShop's hooks for items. It prices a type from the item data, requires a buyer that
 * can pick up items, and sells by creating the item and giving it to the buyer. Its onAdd stocks
 * every item the unit type sells.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CShopEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;

/**
 * A shop's items for sale (Asid): the items of its type's "Sellitems" list, as many as each item
 * type's stock maximum, and those the script stocks. A sold item goes into the buyer's inventory
 * and the shop's sell-item triggers run.
 */
public class CAbilitySellItems extends CAbilityShop {
	public static final War3ID CODE = War3ID.fromString("Asid");

	public CAbilitySellItems(final int handleId, final War3ID alias) {
		super(handleId, CODE, alias);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Each known item type starts full: a type whose stock maximum is 3 starts with 3 of 3.
		// Unknown ids are skipped, and addToStock drops any type that finds no free type slot.
		for (final War3ID itemId : unit.getUnitType().getItemsSold()) {
			final CItemType itemType = game.getItemData().getItemType(itemId);
			if (itemType != null) {
				addToStock(game, itemId, itemType.getStockMax(), itemType.getStockMax());
			}
		}
	}

	public void setItemTypeSlots(final int itemTypeSlots) {
		setTypeSlots(itemTypeSlots);
	}

	@Override
	protected int[] getCost(final CSimulation game, final War3ID typeId) {
		final CItemType itemType = game.getItemData().getItemType(typeId);
		// An unknown type costs zero gold and zero lumber, so the price checks pass; canBuy
		// rejects that type at the target check.
		return itemType == null ? new int[2] : new int[] { itemType.getGoldCost(), itemType.getLumberCost() };
	}

	@Override
	protected int getReplenishInterval(final CSimulation game, final War3ID typeId) {
		final CItemType itemType = game.getItemData().getItemType(typeId);
		return itemType == null ? 0 : itemType.getStockReplenishInterval();
	}

	@Override
	protected boolean canBuy(final CSimulation game, final CUnit buyer, final War3ID typeId) {
		final CAbilityInventory inventory = buyer.getInventoryData();
		// The buyer must be able to pick items up, which needs an inventory with a handle of its
		// own.
		return (inventory != null) && inventory.isCanGetItems() && (game.getItemData().getItemType(typeId) != null);
	}

	@Override
	protected void sell(final CSimulation game, final CUnit shop, final CUnit buyer, final War3ID typeId) {
		// The item is created at the buyer's position, so if giveItem finds no room it is already
		// lying there.
		final CItem item = game.createItem(typeId, buyer.getX(), buyer.getY());
		// Without room the item lies at the buyer's feet.
		buyer.getInventoryData().giveItem(game, buyer, item, false);
		// The sell events fire after giveItem, so triggers see the item in the buyer's inventory
		// whenever it fitted.
		CShopEvents.fireSellItemEvents(game, shop, item, buyer);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
