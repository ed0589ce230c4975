package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.List;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

/**
 * Fires a unit's trigger events: those registered on the unit itself and those of its player.
 */
final class CUnitEvents {
	private CUnitEvents() {
	}

	/** The player's triggers for the event first, then the unit's own. */
	public static void firePlayerThenUnitEvents(final CUnit unit, final CSimulation game,
			final JassGameEventsWar3 unitEventType, final JassGameEventsWar3 playerEventType) {
		game.getPlayer(unit.getPlayerIndex()).firePlayerUnitEvents(unit,
				CommonTriggerExecutionScope::unitScope, playerEventType);
		final List<CWidgetEvent> events = unit.getEventList(unitEventType);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(unit, CommonTriggerExecutionScope.unitScope(unitEventType, event.getTrigger(), unit));
			}
		}
	}

	/** The unit's triggers for a unit type it trains, then its player's. */
	public static void fireTrainEvents(final CUnit unit, final CSimulation game, final JassGameEventsWar3 unitEventType,
			final JassGameEventsWar3 playerEventType, final War3ID trainedUnitType) {
		final List<CWidgetEvent> events = unit.getEventList(unitEventType);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(unit, CommonTriggerExecutionScope.unitTrainScope(unitEventType, event.getTrigger(), unit,
						trainedUnitType));
			}
		}
		final CPlayer player = game.getPlayer(unit.getPlayerIndex());
		player.firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
				.unitTrainScope(eventType, trigger, eventUnit, trainedUnitType), playerEventType);
	}

	/** The unit's triggers for a research it does, then its player's. */
	public static void fireResearchEvents(final CUnit unit, final CSimulation game,
			final JassGameEventsWar3 unitEventType, final JassGameEventsWar3 playerEventType, final War3ID researched) {
		final List<CWidgetEvent> events = unit.getEventList(unitEventType);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(unit, CommonTriggerExecutionScope.unitResearchScope(unitEventType, event.getTrigger(), unit,
						researched));
			}
		}
		final CPlayer player = game.getPlayer(unit.getPlayerIndex());
		player.firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
				.unitResearchScope(eventType, trigger, eventUnit, researched), playerEventType);
	}
}
