package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.util.JassProfiler;

/**
 * The first instruction of each function.
 */
public final class BeginFunctionInstruction implements JassInstruction {
	private final String name;

	public BeginFunctionInstruction(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	@Override
	public void run(final JassThread thread) {
		if (JassProfiler.ENABLED) {
			JassProfiler.enterFunction(thread, this);
		}
	}
}
