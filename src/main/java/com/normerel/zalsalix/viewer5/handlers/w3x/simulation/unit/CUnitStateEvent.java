/*
 * A widget's state change calls stateChanged with the values before and after. It walks the
 * widget's events of EVENT_UNIT_STATE_LIMIT and fires those for the same state whose limit matches
 * the new value but not the old one. So an event fires only on crossing into its limit: if the
 * limit matches life below 50, a drop from 60 to 40 fires, 40 to 30 does not, and a rise to 60
 * followed by a drop to 40 fires again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

import java.util.List;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.variableevent.CLimitOp;
import com.normerel.interpreter.ast.scope.variableevent.VariableEvent;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CEventLists;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * A trigger's event of a unit's life or mana coming to meet a limit.
 */
public class CUnitStateEvent extends CWidgetEvent {
	private final CUnitState state;
	private final VariableEvent limit;

	public CUnitStateEvent(final GlobalScope globalScope, final CWidget unit, final Trigger trigger,
			final CUnitState state, final CLimitOp limitOp, final double limitValue) {
		// The event is registered with no filter and under EVENT_UNIT_STATE_LIMIT, and
		// stateChanged's cast relies on every event in that list being of this class.
		super(globalScope, unit, trigger, JassGameEventsWar3.EVENT_UNIT_STATE_LIMIT, null);
		this.state = state;
		this.limit = new VariableEvent(trigger, limitOp, limitValue);
	}

	/** The widget's state changed: the events whose limit it came to meet fire. */
	public static void stateChanged(final CWidget widget, final CUnitState state, final float before,
			final float now) {
		final List<CWidgetEvent> events = widget.getEventList(JassGameEventsWar3.EVENT_UNIT_STATE_LIMIT);
		if (events == null) {
			return;
		}
		for (final CWidgetEvent event : CEventLists.firing(events)) {
			final CUnitStateEvent stateEvent = (CUnitStateEvent) event;
			if ((stateEvent.state == state) && stateEvent.limit.isMatching(now)
					&& !stateEvent.limit.isMatching(before)) {
				event.fire(widget, CommonTriggerExecutionScope.stateLimitScope(
						JassGameEventsWar3.EVENT_UNIT_STATE_LIMIT, event.getTrigger(), widget, null, state));
			}
		}
	}
}
