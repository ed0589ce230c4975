/*
 * Base of all function values. Each subclass chooses how its function starts (a queued thread, a
 * run to completion, or set up on a given thread) and what key, integer form and null state it
 * has. The visit method goes to the visitor's CodeJassValue overload.
 */
package com.normerel.interpreter.ast.value;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;

/**
 * A function passed as a value ("function Foo"), which a thread can run.
 */
public abstract class CodeJassValue implements JassValue {
	/**
	 * Runs the function on a new thread, queued behind the running ones.
	 */
	public abstract void call(GlobalScope globalScope, TriggerExecutionScope triggerScope);

	/**
	 * Runs the function to its end and gives its return value, or defaultValue when it returned
	 * none; returnTypeName names the call in errors.
	 */
	public abstract JassValue callAndExecuteCapturingReturnValue(GlobalScope globalScope,
			TriggerExecutionScope triggerScope, String returnTypeName, JassValue defaultValue);

	/**
	 * Equal functions give equal keys, so a boolexpr can be shared between them.
	 */
	public abstract Object getBoolExprKey();

	public abstract boolean isNull();

	/**
	 * Sets the thread up to run this function next.
	 */
	public abstract void startOn(JassThread thread);

	/**
	 * An integer form of the function; the script-function subclass gives its instruction pointer.
	 */
	public abstract int toInteger();

	/**
	 * The instruction pointer of a script function, or null for code that is no script function.
	 */
	public Integer getUserFunctionInstructionPtr() {
		// The default for code that is no script function; a subclass with a pointer overrides it.
		return null;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
