/*
 * Binds a trigger to a comparison with a fixed limit; isMatching passes the stored limit to
 * CLimitOp, so GREATER_THAN with limit 10 matches 10.5 but not 10.
 */
package com.normerel.interpreter.ast.scope.variableevent;

import com.normerel.interpreter.ast.scope.trigger.Trigger;

/**
 * A limit that a value is compared with, for the trigger that waits on it.
 */
public final class VariableEvent {
	private final Trigger trigger;
	private final CLimitOp limitOp;
	private final double limitValue;

	public VariableEvent(final Trigger trigger, final CLimitOp limitOp, final double limitValue) {
		this.trigger = trigger;
		this.limitOp = limitOp;
		this.limitValue = limitValue;
	}

	public Trigger getTrigger() {
		return this.trigger;
	}

	public boolean isMatching(final double value) {
		return this.limitOp.isMatching(value, this.limitValue);
	}
}
