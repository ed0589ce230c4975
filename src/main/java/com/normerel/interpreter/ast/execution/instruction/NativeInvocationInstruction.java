/*
 * Calls a declared native by numeric id: pops its arguments, runs its Java body with the thread's
 * global and trigger scopes, and pushes the converted result unless it returns nothing.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.function.NativeJassFunction;
import com.normerel.interpreter.ast.util.JassProfiler;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * Calls a native with the arguments on the stack and pushes what it returns.
 */
public final class NativeInvocationInstruction implements JassInstruction {
	private final int nativeId;
	private final int argumentCount;

	public NativeInvocationInstruction(final int nativeId, final int argumentCount) {
		this.nativeId = nativeId;
		this.argumentCount = argumentCount;
	}

	@Override
	public void run(final JassThread thread) {
		// Looked up on every run, since getNativeById may supply a body registered after the
		// declaration.
		final NativeJassFunction function = thread.globalScope.getNativeById(this.nativeId);
		final List<JassValue> arguments = UserFunctionCallInstruction.arguments(thread, this.argumentCount,
				function.getParameters());
		if (JassProfiler.ENABLED) {
			JassProfiler.enterNative(thread, function.getName(), arguments);
		}
		final JassValue result;
		// The finally keeps the profiler's enter and exit paired when the body throws.
		try {
			result = function.call(arguments, thread.globalScope, thread.triggerScope);
		}
		finally {
			if (JassProfiler.ENABLED) {
				JassProfiler.exitNative(thread);
			}
		}
		// A native declared as returning nothing pushes nothing, even if its body returned a
		// value.
		if (function.getReturnType() != JassType.NOTHING) {
			thread.stackFrame.push(JassType.assignable(function.getReturnType(), result));
		}
	}
}
