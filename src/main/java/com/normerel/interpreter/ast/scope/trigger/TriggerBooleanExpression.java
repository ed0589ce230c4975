/*
 * A predicate over the global scope and thread context; Trigger.evaluate stops at the first that
 * returns false.
 */
package com.normerel.interpreter.ast.scope.trigger;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;

/**
 * A condition or filter (boolexpr).
 */
public interface TriggerBooleanExpression {
	boolean evaluate(GlobalScope globalScope, TriggerExecutionScope triggerScope);
}
