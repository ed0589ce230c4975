/*
 * Fires shop trigger events in two stages: first each trigger registered on the shop unit for the
 * event, then the player-unit triggers of the shop owner's player. Each stage builds its scope
 * through CommonTriggerExecutionScope from the shop together with the item, buyer or other unit,
 * so handlers can read them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

import java.util.List;

/**
 * Fires the pawn, sell and sell-item trigger events of shops.
 */
public final class CShopEvents {
	private CShopEvents() {
	}

	public static void firePawnItemEvents(final CSimulation simulation, CUnit shop, final CItem item,
			final CUnit unit) {
		final List<CWidgetEvent> shopEventList = shop.getEventList(JassGameEventsWar3.EVENT_UNIT_PAWN_ITEM);
		if (shopEventList != null) {
			// Walks the shop's event list from the last entry to the first.
			for (int i = shopEventList.size() - 1; i >= 0; i--) {
				final CWidgetEvent widgetEvent = shopEventList.get(i);
				widgetEvent.fire(shop,
						CommonTriggerExecutionScope.unitSellItemScope(JassGameEventsWar3.EVENT_UNIT_PAWN_ITEM,
								widgetEvent.getTrigger(), shop, shop, item, unit));
			}
		}
		// The player stage is keyed on the shop unit. The lambda ignores its eventUnit argument
		// and passes the shop in both unit positions of the scope.
		simulation.getPlayer(shop.getPlayerIndex()).firePlayerUnitEvents(shop, (eventType, trigger, eventUnit) -> {
			return CommonTriggerExecutionScope.unitSellItemScope(eventType, trigger, shop, shop, item, unit);
		}, JassGameEventsWar3.EVENT_PLAYER_UNIT_PAWN_ITEM);
	}

	public static void fireSellEvents(final CSimulation simulation, CUnit shop, CUnit unit, CUnit otherUnit) {
		final List<CWidgetEvent> shopEventList = shop.getEventList(JassGameEventsWar3.EVENT_UNIT_SELL);
		if (shopEventList != null) {
			for (int i = shopEventList.size() - 1; i >= 0; i--) {
				final CWidgetEvent widgetEvent = shopEventList.get(i);
				widgetEvent.fire(shop, CommonTriggerExecutionScope.unitSellScope(JassGameEventsWar3.EVENT_UNIT_SELL,
						widgetEvent.getTrigger(), shop, unit, otherUnit));
			}
		}
		// Unlike the item events, the player stage here is keyed on the sold unit rather than the
		// shop, although the owner is still the shop's player.
		simulation.getPlayer(shop.getPlayerIndex()).firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> {
			return CommonTriggerExecutionScope.unitSellScope(eventType, trigger, shop, unit, otherUnit);
		}, JassGameEventsWar3.EVENT_PLAYER_UNIT_SELL);
	}

	public static void fireSellItemEvents(final CSimulation simulation, CUnit shop, final CItem item, final CUnit unit) {
		final List<CWidgetEvent> shopEventList = shop.getEventList(JassGameEventsWar3.EVENT_UNIT_SELL_ITEM);
		if (shopEventList != null) {
			for (int i = shopEventList.size() - 1; i >= 0; i--) {
				final CWidgetEvent widgetEvent = shopEventList.get(i);
				widgetEvent.fire(shop, CommonTriggerExecutionScope.unitSellItemScope(JassGameEventsWar3.EVENT_UNIT_SELL_ITEM,
						widgetEvent.getTrigger(), shop, shop, item, unit));
			}
		}
		simulation.getPlayer(shop.getPlayerIndex()).firePlayerUnitEvents(shop, (eventType, trigger, eventUnit) -> {
			return CommonTriggerExecutionScope.unitSellItemScope(eventType, trigger, shop, shop, item, unit);
		}, JassGameEventsWar3.EVENT_PLAYER_UNIT_SELL_ITEM);
	}
}
