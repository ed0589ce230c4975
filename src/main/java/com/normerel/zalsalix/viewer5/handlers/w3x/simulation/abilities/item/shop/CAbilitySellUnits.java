/*
 * Fills CAbilityShop's hooks for units. It prices a type from the unit data, accepts any buyer as
 * long as the type exists, and sells by creating a unit for the buyer's player. Each unit type
 * starts with one in stock and a maximum of one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CShopEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;

/**
 * A shop's units for sale (Asud), such as mercenaries: the units of its type's "Sellunits" list,
 * and those the script stocks. A sold unit is made for the buyer's player beside the shop, and the
 * shop's sell triggers run.
 */
public class CAbilitySellUnits extends CAbilityShop {
	public static final War3ID CODE = War3ID.fromString("Asud");

	public CAbilitySellUnits(final int handleId, final War3ID alias) {
		super(handleId, CODE, alias);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		for (final War3ID unitId : unit.getUnitType().getUnitsSold()) {
			// Unknown unit ids are skipped, and each known type is stocked with 1 now and 1 at
			// most.
			if (game.getUnitData().getUnitType(unitId) != null) {
				addToStock(game, unitId, 1, 1);
			}
		}
	}

	public void setUnitTypeSlots(final int unitTypeSlots) {
		setTypeSlots(unitTypeSlots);
	}

	@Override
	protected int[] getCost(final CSimulation game, final War3ID typeId) {
		final CUnitType unitType = game.getUnitData().getUnitType(typeId);
		return unitType == null ? new int[2] : new int[] { unitType.getGoldCost(), unitType.getLumberCost() };
	}

	@Override
	protected int getReplenishInterval(final CSimulation game, final War3ID typeId) {
		final CUnitType unitType = game.getUnitData().getUnitType(typeId);
		return unitType == null ? 0 : unitType.getStockReplenishInterval();
	}

	@Override
	protected boolean canBuy(final CSimulation game, final CUnit buyer, final War3ID typeId) {
		// Unlike the item shop, this needs nothing of the buyer, not even an inventory.
		return game.getUnitData().getUnitType(typeId) != null;
	}

	@Override
	protected void sell(final CSimulation game, final CUnit shop, final CUnit buyer, final War3ID typeId) {
		// The unit is created at the shop's own position with facing 270, not at the buyer's
		// position.
		final CUnit sold = game.createUnitSimple(typeId, buyer.getPlayerIndex(), shop.getX(), shop.getY(), 270);
		// The score counts each unit sold, once per sale.
		game.getPlayer(buyer.getPlayerIndex()).addScore(CPlayerScore.MERCS_HIRED, 1);
		CShopEvents.fireSellEvents(game, shop, sold, buyer);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
