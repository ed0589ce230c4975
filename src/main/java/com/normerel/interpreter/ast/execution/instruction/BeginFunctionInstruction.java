/*
 * Marks the entry of a function. Running it only reports the entry to the profiler when profiling
 * is on, and it carries the function's name and source file for that report.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.util.JassProfiler;

/**
 * The first instruction of each function.
 */
public final class BeginFunctionInstruction implements JassInstruction {
	private final String name;
	private final String sourceFile;

	public BeginFunctionInstruction(final String name, final String sourceFile) {
		this.name = name;
		this.sourceFile = sourceFile;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The script file the function was written in.
	 */
	public String getSourceFile() {
		return this.sourceFile;
	}

	@Override
	public void run(final JassThread thread) {
		if (JassProfiler.ENABLED) {
			JassProfiler.enterFunction(thread, this);
		}
	}
}
