/*
 * Drives a trigger's game-time event and always uses exact timing, so that a period which is not a
 * whole number of steps keeps its average rate. Each expiry queues the trigger with a fresh scope
 * that names this timer.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * The timer of a trigger's timer event (elapsed or periodic game time): each time it expires the
 * trigger is queued, with the timer as the expiring timer of its scope.
 */
public class CTimerNativeEvent extends CTimer {
	private final GlobalScope globalScope;
	private final Trigger trigger;

	public CTimerNativeEvent(final GlobalScope globalScope, final Trigger trigger) {
		this.globalScope = globalScope;
		this.trigger = trigger;
	}

	@Override
	public boolean isExactTiming() {
		// Started at step 0, a 0.08 s period fires on steps 2, 4, 5 and 7 instead of every 2 steps
		// as rounding would give.
		return true;
	}

	@Override
	public void onFire(final CSimulation simulation) {
		// Creates a new scope on each expiry, so no scope is shared between runs of the trigger.
		final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.expiringTimer(this.trigger, this);
		this.globalScope.queueTrigger(null, null, this.trigger, scope, scope);
	}

	public Trigger getTrigger() {
		return this.trigger;
	}
}
