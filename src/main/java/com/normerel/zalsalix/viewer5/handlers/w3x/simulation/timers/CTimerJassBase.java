/*
 * Marks script-driven timers as exact-timing and declares the hooks that subclasses supply for
 * attaching triggers and a handler function.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.value.CodeJassValue;

public abstract class CTimerJassBase extends CTimer {
	@Override
	public boolean isExactTiming() {
		return true;
	}

	public abstract void addEvent(Trigger trigger);

	public abstract void removeEvent(Trigger trigger);

	public abstract void setHandlerFunc(CodeJassValue handlerFunc);
}
