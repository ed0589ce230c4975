package com.normerel.interpreter.ast.function;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * The Java body of a native: it gets the arguments and gives the return value, or null for none.
 */
@FunctionalInterface
public interface JassFunction {
	JassValue call(List<JassValue> arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope);
}
