/*
 * A jump in the shared instruction list: run moves the thread's instruction pointer to target.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.BooleanJassValue;

/**
 * Jumps to the target: always, or when the boolean popped from the stack equals branchWhen.
 */
public final class BranchInstruction implements JassInstruction {
	/**
	 * Null gives an unconditional jump that pops nothing; true or false always pops one boolean
	 * and jumps only on a match.
	 */
	private final Boolean branchWhen;
	/**
	 * Zero until setTarget is called.
	 */
	private int target;

	public BranchInstruction(final Boolean branchWhen) {
		this.branchWhen = branchWhen;
	}

	public void setTarget(final int target) {
		this.target = target;
	}

	@Override
	public void run(final JassThread thread) {
		if ((this.branchWhen == null)
				|| (((BooleanJassValue) thread.stackFrame.pop()).getValue() == this.branchWhen.booleanValue())) {
			thread.instructionPtr = this.target;
		}
	}
}
