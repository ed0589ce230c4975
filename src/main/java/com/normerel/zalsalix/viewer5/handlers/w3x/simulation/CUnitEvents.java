package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.List;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CWidgetEvent;

/**
 * Fires the trigger events of a unit: the unit's own registrations first, then those of players.
 */
final class CUnitEvents {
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
		newPlayer.firePlayerUnitEvents(unit, (eventType, trigger, eventUnit) -> CommonTriggerExecutionScope
				.unitChangeOwnerScope(eventType, trigger, eventUnit, oldPlayer),
				JassGameEventsWar3.EVENT_PLAYER_UNIT_CHANGE_OWNER);
	}
}
