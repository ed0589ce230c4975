/*
 * Wraps a registered trigger event in an allocated handle, so the script can hold the event by a
 * handle id. The event is fixed at construction, and getEvent returns that same object.
 */
package com.normerel.zalsalix.parsers.jass.triggers;

import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.util.AllocatedHandle;

/**
 * The event handle that a trigger registration native hands to the script: it holds the
 * registered event, so that the event gets a handle id of its own.
 */
public final class TriggerEventHandle extends AllocatedHandle {
	private final RemovableTriggerEvent event;

	public TriggerEventHandle(final RemovableTriggerEvent event) {
		this.event = event;
	}

	public RemovableTriggerEvent getEvent() {
		return this.event;
	}
}
