/*
 * Empties the current frame's whole operand stack rather than popping a fixed count, so it suits
 * statements that leave no values or several.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;

/**
 * Drops what a call statement left, such as the value of a function called for its effect.
 */
public final class ClearStackInstruction implements JassInstruction {
	@Override
	public void run(final JassThread thread) {
		thread.stackFrame.clear();
	}
}
