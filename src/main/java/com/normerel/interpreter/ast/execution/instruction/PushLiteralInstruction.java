/*
 * Pushes the one JassValue object fixed at construction each time it runs, with no copy made, so
 * every run shares that object.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.JassValue;

public final class PushLiteralInstruction implements JassInstruction {
	private final JassValue value;

	public PushLiteralInstruction(final JassValue value) {
		this.value = value;
	}

	@Override
	public void run(final JassThread thread) {
		thread.stackFrame.push(this.value);
	}
}
