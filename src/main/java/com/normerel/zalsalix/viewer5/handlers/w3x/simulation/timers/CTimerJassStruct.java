/*
 * Script-facing timer that carries a struct value and a handle id. When it fires, it queues each
 * registered event trigger and then a thread for the handler function in the global scope, so
 * nothing runs inside onFire itself. Triggers are attached and detached through addEvent and
 * removeEvent, and the handler can be replaced at any time.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.CExtensibleHandle;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.util.EventLists;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.StructJassValue;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CTimerJassStruct extends CTimerJassBase implements CExtensibleHandle, CHandle {
	private final int handleId;
	private CodeJassValue handlerFunc;
	/**
	 * Kept in registration order; duplicates are allowed.
	 */
	private final List<Trigger> eventTriggers;
	/**
	 * Not final, because setStructValue replaces it.
	 */
	private StructJassValue structJassValue;

	public CTimerJassStruct(final int handleId, final StructJassValue structJassValue) {
		this.eventTriggers = new ArrayList<>();
		this.handleId = handleId;
		this.structJassValue = structJassValue;
	}

	@Override
	public void addEvent(final Trigger trigger) {
		this.eventTriggers.add(trigger);
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public StructJassValue getStructValue() {
		return this.structJassValue;
	}

	@Override
	public void onFire(final CSimulation simulation) {
		// Scope with no trigger, used only for the handler thread; each event trigger gets its own
		// scope in the loop.
		final CommonTriggerExecutionScope jassTimerScope = CommonTriggerExecutionScope.expiringTimer(null, this);
		// Read once, so the whole fire uses a single handler even if it is replaced meanwhile.
		final CodeJassValue handlerFunc = this.handlerFunc;
		// An empty list skips EventLists.firing entirely.
		final Iterable<Trigger> eventTriggers = this.eventTriggers
				.isEmpty() ? Collections.<Trigger>emptyList() : EventLists.firing(this.eventTriggers);
		final GlobalScope globalScope = simulation.getGlobalScope();
		for (final Trigger eventTrigger : eventTriggers) {
			final CommonTriggerExecutionScope globalTriggerScope = CommonTriggerExecutionScope.expiringTimer(eventTrigger,
					this);
			// Queues the trigger instead of running it, so triggers are queued before the handler
			// thread in the same fire.
			globalScope.queueTrigger(null, null, eventTrigger, globalTriggerScope, globalTriggerScope);
		}
		try {
			if (handlerFunc != null) {
				// With no handler set, only the triggers are queued.
				globalScope.queueThread(globalScope.createThread(handlerFunc, jassTimerScope));
			}
		}
		catch (final Exception e1) {
			// Failures while creating or queueing the thread are rethrown as a script exception
			// tied to the global scope.
			throw new JassException(globalScope, "Exception during jass timer fire", e1);
		}
	}

	@Override
	public void removeEvent(final Trigger trigger) {
		// ArrayList.remove drops only the first matching entry, so a trigger added twice needs two
		// removals.
		this.eventTriggers.remove(trigger);
	}

	@Override
	public void setHandlerFunc(final CodeJassValue handlerFunc) {
		this.handlerFunc = handlerFunc;
	}

	@Override
	public void setStructValue(final StructJassValue structJassValue) {
		this.structJassValue = structJassValue;
	}
}
