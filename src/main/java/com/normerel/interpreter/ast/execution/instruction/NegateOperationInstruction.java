/*
 * Replaces the top stack value with its negation, keeping integers as integers; any value that is
 * not an IntegerJassValue is cast to RealJassValue, so other types fail with a ClassCastException.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.RealJassValue;

public final class NegateOperationInstruction implements JassInstruction {
	@Override
	public void run(final JassThread thread) {
		final JassValue value = thread.stackFrame.pop();
		thread.stackFrame.push(value instanceof IntegerJassValue ? IntegerJassValue.of(-((IntegerJassValue) value).getValue())
				: RealJassValue.of(-((RealJassValue) value).getValue()));
	}
}
