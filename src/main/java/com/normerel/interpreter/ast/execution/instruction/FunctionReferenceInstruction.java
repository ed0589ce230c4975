/*
 * Pushes a code value for a named script function, resolving the name to the function's first
 * instruction index the first time it runs.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.InstructionCodeJassValue;

/**
 * Pushes a function as code ("function Foo"); the function may be defined after the reference.
 */
public final class FunctionReferenceInstruction implements JassInstruction {
	private final String name;
	/**
	 * Cached after the first successful lookup and reused by every later run, even if the function
	 * is redefined; a failed lookup throws and leaves it null, so the next run looks again.
	 */
	private InstructionCodeJassValue code;

	public FunctionReferenceInstruction(final String name) {
		this.name = name;
	}

	@Override
	public void run(final JassThread thread) {
		if (this.code == null) {
			final Integer pointer = thread.globalScope.getUserFunctionInstructionPtr(this.name);
			if (pointer == null) {
				throw new JassException(thread.globalScope, "Undefined function: " + this.name, null);
			}
			this.code = new InstructionCodeJassValue(pointer);
		}
		thread.stackFrame.push(this.code);
	}
}
