/*
 * Ends the current function call, handing returnFrom the value or null.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassStackFrame;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.util.JassProfiler;
import com.normerel.interpreter.ast.value.JassType;

/**
 * Leaves the function, with the value on the stack when it returns one.
 */
public final class ReturnInstruction implements JassInstruction {
	private final JassType returnType;
	private final boolean withValue;

	public ReturnInstruction(final JassType returnType, final boolean withValue) {
		this.returnType = returnType;
		this.withValue = withValue;
	}

	@Override
	public void run(final JassThread thread) {
		final JassStackFrame frame = thread.stackFrame;
		// Recorded before returnFrom, while the thread still holds the returning function's frame.
		if (JassProfiler.ENABLED) {
			JassProfiler.exitFunction(thread, frame);
		}
		// The value is popped from the returning frame and converted to the declared return type
		// before that frame is left.
		thread.returnFrom(this.withValue ? JassType.assignable(this.returnType, frame.pop()) : null);
	}
}
