/*
 * A script-created timer that carries a handle id. On expiry, onFire gives each registered trigger
 * its own expiring-timer scope and queues it. Then, if a handler function is set, it creates a
 * thread for that function with a scope that names no trigger, and queues the thread.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import java.util.ArrayList;
import java.util.List;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.CHandle;
import com.normerel.interpreter.ast.util.EventLists;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * A timer handle of the map's script: when it expires, the triggers registered on its expiry are
 * queued and its handler function, if it has one, runs in a new thread.
 */
public class CTimerJass extends CTimerJassBase implements CHandle {
	private final int handleId;
	private CodeJassValue handlerFunc;
	/**
	 * Being a list, a trigger added twice is queued twice per expiry, and removeEvent drops one of
	 * the entries.
	 */
	private final List<Trigger> eventTriggers = new ArrayList<>();

	public CTimerJass(final int handleId) {
		this.handleId = handleId;
	}

	@Override
	public int getHandleId() {
		return this.handleId;
	}

	@Override
	public void onFire(final CSimulation simulation) {
		final GlobalScope globalScope = simulation.getGlobalScope();
		// The empty check skips EventLists.firing when no trigger is registered.
		if (!this.eventTriggers.isEmpty()) {
			for (final Trigger eventTrigger : EventLists.firing(this.eventTriggers)) {
				final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.expiringTimer(eventTrigger, this);
				globalScope.queueTrigger(null, null, eventTrigger, scope, scope);
			}
		}
		if (this.handlerFunc != null) {
			// Any exception from creating or queuing the thread is rethrown as a JassException
			// that carries the global scope.
			try {
				globalScope.queueThread(globalScope.createThread(this.handlerFunc,
						CommonTriggerExecutionScope.expiringTimer(null, this)));
			}
			catch (final Exception e) {
				throw new JassException(globalScope, "Exception during jass timer fire", e);
			}
		}
	}

	@Override
	public void addEvent(final Trigger trigger) {
		this.eventTriggers.add(trigger);
	}

	@Override
	public void removeEvent(final Trigger trigger) {
		this.eventTriggers.remove(trigger);
	}

	@Override
	public void setHandlerFunc(final CodeJassValue handlerFunc) {
		// Replaces any earlier handler; null leaves the timer with no handler, since onFire checks
		// for null.
		this.handlerFunc = handlerFunc;
	}
}
