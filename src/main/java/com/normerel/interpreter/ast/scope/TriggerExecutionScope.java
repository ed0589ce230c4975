/*
 * Carries the per-thread context, here only the trigger that started the thread, which may be
 * null.
 */
package com.normerel.interpreter.ast.scope;

import com.normerel.interpreter.ast.scope.trigger.Trigger;

/**
 * What a thread runs for: the trigger that fired it, if any. Event data lives in subclasses.
 */
public class TriggerExecutionScope {
	/**
	 * Shared instance with no trigger, for threads that no trigger started.
	 */
	public static final TriggerExecutionScope EMPTY = new TriggerExecutionScope(null);

	private final Trigger triggeringTrigger;

	public TriggerExecutionScope(final Trigger triggeringTrigger) {
		this.triggeringTrigger = triggeringTrigger;
	}

	public Trigger getTriggeringTrigger() {
		return this.triggeringTrigger;
	}
}
