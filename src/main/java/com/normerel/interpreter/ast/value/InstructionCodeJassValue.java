/*
 * The instruction pointer is this value's whole identity: it is the boolexpr key, the integer
 * form, the hash and the basis of equality. Two values made for one function are therefore
 * interchangeable. Running a value goes through the global scope, which makes the thread.
 */
package com.normerel.interpreter.ast.value;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;

import java.util.Collections;

/**
 * A script function as code: the instruction pointer where it begins.
 */
public final class InstructionCodeJassValue extends CodeJassValue {
	private int userFunctionInstructionPtr;

	public InstructionCodeJassValue(final int userFunctionInstructionPtr) {
		this.userFunctionInstructionPtr = userFunctionInstructionPtr;
	}

	@Override
	public void call(final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// The thread is queued rather than run here, and nothing comes back to the caller.
		globalScope.queueThread(globalScope.createThread(this, triggerScope));
	}

	@Override
	public JassValue callAndExecuteCapturingReturnValue(final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope, final String returnTypeName, final JassValue defaultValue) {
		final JassThread thread = globalScope.createThreadCapturingReturnValue(this, triggerScope);
		return globalScope.runThreadUntilCompletionAndReadReturnValue(thread, returnTypeName, defaultValue);
	}

	@Override
	public Object getBoolExprKey() {
		return this.userFunctionInstructionPtr;
	}

	@Override
	public boolean isNull() {
		// A value of this class always points at a function, so it is never null.
		return false;
	}

	@Override
	public void startOn(final JassThread thread) {
		// Each start passes an empty argument list, so the function runs without parameters.
		thread.call(this.userFunctionInstructionPtr, Collections.emptyList(), -1);
	}

	@Override
	public int toInteger() {
		return this.userFunctionInstructionPtr;
	}

	@Override
	public Integer getUserFunctionInstructionPtr() {
		return this.userFunctionInstructionPtr;
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof InstructionCodeJassValue)
				&& (((InstructionCodeJassValue) obj).userFunctionInstructionPtr == this.userFunctionInstructionPtr);
	}

	@Override
	public int hashCode() {
		return this.userFunctionInstructionPtr;
	}
}
