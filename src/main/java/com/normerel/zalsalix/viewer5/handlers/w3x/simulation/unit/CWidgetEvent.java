/*
 * A widget keeps these events by event type. When the event happens, the caller builds the
 * execution scope and calls fire, which queues the trigger through the global scope. remove hands
 * the event back to the widget so that it drops the event from its list.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.scope.trigger.TriggerBooleanExpression;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

/**
 * An event of one widget (a unit, for the most part) that a trigger registered for. The widget
 * keeps it until the trigger removes it.
 */
public class CWidgetEvent extends RemovableTriggerEvent {
	private final GlobalScope globalScope;
	private final CWidget widget;
	private final JassGameEventsWar3 eventType;
	/**
	 * Null for events that have no filter, as CUnitStateEvent registers them.
	 */
	private final TriggerBooleanExpression filter;

	public CWidgetEvent(final GlobalScope globalScope, final CWidget widget, final Trigger trigger,
			final JassGameEventsWar3 eventType, final TriggerBooleanExpression filter) {
		super(trigger);
		this.globalScope = globalScope;
		this.widget = widget;
		this.eventType = eventType;
		this.filter = filter;
	}

	public JassGameEventsWar3 getEventType() {
		return this.eventType;
	}

	/**
	 * Queues the trigger with the scope of this firing on the widget (the event's own); the filter,
	 * if any, is checked in the same scope before the trigger's conditions.
	 */
	public void fire(final CWidget widget, final TriggerExecutionScope scope) {
		this.globalScope.queueTrigger(this.filter, scope, getTrigger(), scope, scope);
	}

	@Override
	public void remove() {
		// The widget this event was made for removes it, so the event stops firing for later
		// changes.
		this.widget.removeEvent(this);
	}
}
