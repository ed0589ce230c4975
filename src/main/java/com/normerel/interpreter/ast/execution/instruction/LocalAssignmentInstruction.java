/*
 * Stores the popped stack value into a numbered slot of the current frame, converted to the
 * declared type. Array slots are written element by element through array, which
 * LocalReferenceInstruction also uses.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.ArrayJassType;
import com.normerel.interpreter.ast.value.ArrayJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;

/**
 * Sets a parameter or local to the value on the stack; for an array, the element at the index
 * below it. A local array is made on its first use.
 */
public final class LocalAssignmentInstruction implements JassInstruction {
	private final int index;
	private final JassType type;

	public LocalAssignmentInstruction(final int index, final JassType type) {
		this.index = index;
		this.type = type;
	}

	@Override
	public void run(final JassThread thread) {
		final JassValue value = thread.stackFrame.pop();
		if (this.type instanceof ArrayJassType) {
			// For arrays the index sits under the value, as it was pushed first; with a[2] = 7 the
			// stack holds 2 then 7, so 7 is popped before 2.
			final int element = ((IntegerJassValue) thread.stackFrame.pop()).getValue();
			array(thread, this.index, (ArrayJassType) this.type).set(element,
					JassType.assignable(((ArrayJassType) this.type).getPrimitiveType(), value));
			return;
		}
		thread.stackFrame.setLocal(this.index, JassType.assignable(this.type, value));
	}

	/**
	 * Returns the array in a local slot, first storing the array type's null value there when the
	 * slot is still null, so all later reads and writes share one object.
	 */
	static ArrayJassValue array(final JassThread thread, final int index, final ArrayJassType type) {
		JassValue array = thread.stackFrame.getLocal(index);
		if (array == null) {
			array = type.getNullValue();
			thread.stackFrame.setLocal(index, array);
		}
		return (ArrayJassValue) array;
	}
}
