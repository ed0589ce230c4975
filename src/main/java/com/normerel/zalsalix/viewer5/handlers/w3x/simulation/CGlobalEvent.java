/*
 * Abstract base for global trigger events, built on a trigger; each subclass supplies its game
 * event type, its trigger, and how it fires against a target widget in a trigger execution scope.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

public abstract class CGlobalEvent extends RemovableTriggerEvent {

	public CGlobalEvent(final Trigger t) {
		super(t);
	}

	/**
	 * Each subclass defines what firing does for the given widget, using the execution scope
	 * passed in by the caller.
	 */
	public abstract void fire(CWidget target, TriggerExecutionScope triggerExecutionScope);

	public abstract JassGameEventsWar3 getEventType();

	public abstract Trigger getTrigger();

}
