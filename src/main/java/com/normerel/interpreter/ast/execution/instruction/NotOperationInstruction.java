/*
 * Replaces the boolean on top of the stack with its opposite; a non-boolean operand fails on the
 * cast.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.BooleanJassValue;

public final class NotOperationInstruction implements JassInstruction {
	@Override
	public void run(final JassThread thread) {
		thread.stackFrame.push(BooleanJassValue.of(!((BooleanJassValue) thread.stackFrame.pop()).getValue()));
	}
}
