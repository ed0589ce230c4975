/*
 * Fires the script triggers registered for a unit's events, each with a scope that carries the
 * event's extra data: previous owner, trained type and unit, research or killer. Every method
 * walks the unit's own event list and has the owner's player fire the player-wide registrations,
 * building both sides' scopes the same way. The order differs: player first for death and plain
 * events, unit first for training, research and change of owner. When getEventList gives null for
 * an event, only the player's triggers run.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.List;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

/**
 * Fires the trigger events of a unit: the unit's own registrations first, then those of players.
 */
public final class CUnitEvents {
	private CUnitEvents() {
	}

	/**
	 * The unit changed owner: its own change owner triggers run, then those of the new owner's
	 * units, each knowing the previous owner.
	 */
	static void fireChangeOwnerEvents(final CUnit unit, final CSimulation simulation, final CPlayer oldPlayer,
			final CPlayer newPlayer) {
		final List<CWidgetEvent> events = unit.getEventList(JassGameEventsWar3.EVENT_UNIT_CHANGE_OWNER);
		if (events != null) {
			// From the end, so that a trigger taking off its own event skips none.
			for (int i = events.size() - 1; i >= 0; i--) {
				final CWidgetEvent event = events.get(i);
				event.fire(unit, CommonTriggerExecutionScope.unitChangeOwnerScope(
						JassGameEventsWar3.EVENT_UNIT_CHANGE_OWNER, event.getTrigger(), unit, oldPlayer));
			}
		}
		// Only the new owner's player triggers run; nothing here fires the old owner's.
		newPlayer.firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
				.unitChangeOwnerScope(eventType, trigger, eventUnit, oldPlayer),
				JassGameEventsWar3.EVENT_PLAYER_UNIT_CHANGE_OWNER);
	}

	/** The player's triggers for the event first, then the unit's own. */
	public static void firePlayerThenUnitEvents(final CUnit unit, final CSimulation game,
			final JassGameEventsWar3 unitEventType, final JassGameEventsWar3 playerEventType) {
		// The plain unit scope, with no extra data.
		firePlayerThenUnitEvents(unit, game, unitEventType, playerEventType, CommonTriggerExecutionScope::unitScope);
	}

	/** The player's triggers for the event first, then the unit's own, each in a scope of the builder. */
	public static void firePlayerThenUnitEvents(final CUnit unit, final CSimulation game,
			final JassGameEventsWar3 unitEventType, final JassGameEventsWar3 playerEventType,
			final CPlayer.UnitScopeBuilder scopeBuilder) {
		// The unit's current owner: for a death, the player of the dying unit.
		game.getPlayer(unit.getPlayerIndex()).firePlayerUnitEvents(unit, scopeBuilder, playerEventType);
		final List<CWidgetEvent> events = unit.getEventList(unitEventType);
		if (events != null) {
			// Walks what CEventLists.firing returns, as the other loops here do; only the change
			// of owner loop walks the live list backwards by index.
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(unit, scopeBuilder.create(unitEventType, event.getTrigger(), unit));
			}
		}
	}

	/** The unit's triggers for a unit type it trains, then its player's. */
	public static void fireTrainEvents(final CUnit unit, final CSimulation game, final JassGameEventsWar3 unitEventType,
			final JassGameEventsWar3 playerEventType, final War3ID trainedUnitType) {
		// The trained unit is null, so the scopes carry only the type.
		fireTrainEvents(unit, game, unitEventType, playerEventType, trainedUnitType, null);
	}

	/** As above, with the unit that was trained once it stands (null before). */
	public static void fireTrainEvents(final CUnit unit, final CSimulation game, final JassGameEventsWar3 unitEventType,
			final JassGameEventsWar3 playerEventType, final War3ID trainedUnitType, final CUnit trainedUnit) {
		// Unit first, then player: the reverse of firePlayerThenUnitEvents.
		final List<CWidgetEvent> events = unit.getEventList(unitEventType);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(unit, CommonTriggerExecutionScope.unitTrainScope(unitEventType, event.getTrigger(), unit,
						trainedUnitType, trainedUnit));
			}
		}
		final CPlayer player = game.getPlayer(unit.getPlayerIndex());
		// The lambda captures the trained type and unit, so player triggers see the same values as
		// the unit's.
		player.firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
				.unitTrainScope(eventType, trigger, eventUnit, trainedUnitType, trainedUnit), playerEventType);
	}

	/**
	 * The unit died: the triggers of its death as a widget, its own and its player's run, each
	 * knowing the killer.
	 */
	static void fireDeathEvents(final CUnit unit, final CSimulation game, final CUnit killer) {
		// Widget death triggers run before both the unit and the player death triggers.
		final List<CWidgetEvent> widgetEvents = unit.getEventList(JassGameEventsWar3.EVENT_WIDGET_DEATH);
		if (widgetEvents != null) {
			for (final CWidgetEvent event : CEventLists.firing(widgetEvents)) {
				event.fire(unit, CommonTriggerExecutionScope.unitDeathScope(JassGameEventsWar3.EVENT_WIDGET_DEATH,
						event.getTrigger(), unit, killer));
			}
		}
		// Player then unit, each scope carrying the killer, null when none was given.
		firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_DEATH,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_DEATH, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
						.unitDeathScope(eventType, trigger, eventUnit, killer));
	}

	/** The unit's triggers for a research it does, then its player's. */
	public static void fireResearchEvents(final CUnit unit, final CSimulation game,
			final JassGameEventsWar3 unitEventType, final JassGameEventsWar3 playerEventType, final War3ID researched) {
		// Unit first, as for training.
		final List<CWidgetEvent> events = unit.getEventList(unitEventType);
		if (events != null) {
			for (final CWidgetEvent event : CEventLists.firing(events)) {
				event.fire(unit, CommonTriggerExecutionScope.unitResearchScope(unitEventType, event.getTrigger(), unit,
						researched));
			}
		}
		final CPlayer player = game.getPlayer(unit.getPlayerIndex());
		// Captures the research id, so both sides name the same research.
		player.firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
				.unitResearchScope(eventType, trigger, eventUnit, researched), playerEventType);
	}
}
