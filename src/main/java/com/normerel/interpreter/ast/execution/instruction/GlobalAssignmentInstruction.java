/*
 * Writes the top stack value into a global found by numeric id, converted with JassType.assignable
 * to the declared type. A scalar integer or real write also reports the old and new values as
 * doubles to the global scope's variable events; array element writes return before that report.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScopeAssignable;
import com.normerel.interpreter.ast.value.ArrayJassType;
import com.normerel.interpreter.ast.value.ArrayJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;

/**
 * Sets a global to the value on the stack; for an array, the element at the index below it.
 */
public final class GlobalAssignmentInstruction implements JassInstruction {
	private final int globalId;
	private final boolean arrayElement;

	public GlobalAssignmentInstruction(final int globalId, final boolean arrayElement) {
		this.globalId = globalId;
		this.arrayElement = arrayElement;
	}

	@Override
	public void run(final JassThread thread) {
		// The value is on top because the index, for an array, was pushed before it; popping in
		// the other order would swap them.
		final JassValue value = thread.stackFrame.pop();
		final GlobalScopeAssignable global = thread.globalScope.getAssignableGlobalById(this.globalId);
		if (this.arrayElement) {
			final int element = ((IntegerJassValue) thread.stackFrame.pop()).getValue();
			((ArrayJassValue) global.getValue()).set(element,
					JassType.assignable(((ArrayJassType) global.getType()).getPrimitiveType(), value));
			return;
		}
		// Read before the write so the report can compare old with new; an integer going from 3 to
		// 5 is reported as 3.0 and 5.0.
		final JassValue before = global.getValue();
		global.setValue(JassType.assignable(global.getType(), value));
		// A number's triggers of variable events hear of the change.
		if ((global.getType() == JassType.INTEGER) || (global.getType() == JassType.REAL)) {
			thread.globalScope.scriptVariableChanged(global.getName(), number(before), number(global.getValue()));
		}
	}

	/**
	 * Widens either number type to double; any other value, null included, counts as 0.
	 */
	private static double number(final JassValue value) {
		return value instanceof IntegerJassValue ? ((IntegerJassValue) value).getValue()
				: value instanceof RealJassValue ? ((RealJassValue) value).getValue() : 0;
	}
}
