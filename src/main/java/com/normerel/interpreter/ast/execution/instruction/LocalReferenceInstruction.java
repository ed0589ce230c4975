/*
 * Pushes the value of a local or parameter slot of the current frame, or, for an array type, pops
 * an index and pushes that element.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.ArrayJassType;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;

/**
 * Reads a parameter or local; for an array, the element at the index on the stack.
 */
public final class LocalReferenceInstruction implements JassInstruction {
	private final int index;
	private final String name;
	private final JassType type;

	public LocalReferenceInstruction(final int index, final String name, final JassType type) {
		this.index = index;
		this.name = name;
		this.type = type;
	}

	@Override
	public void run(final JassThread thread) {
		if (this.type instanceof ArrayJassType) {
			// An element read of a local array never assigned creates the array through
			// LocalAssignmentInstruction.array instead of failing.
			final int element = ((IntegerJassValue) thread.stackFrame.pop()).getValue();
			thread.stackFrame
					.push(LocalAssignmentInstruction.array(thread, this.index, (ArrayJassType) this.type).get(element));
			return;
		}
		// Scalars not yet set fail with the variable's name, which the instruction keeps only for
		// this message.
		if (!thread.stackFrame.isSet(this.index)) {
			throw new JassException(thread.globalScope, "Variable not initialized: " + this.name, null);
		}
		thread.stackFrame.push(thread.stackFrame.getLocal(this.index));
	}
}
