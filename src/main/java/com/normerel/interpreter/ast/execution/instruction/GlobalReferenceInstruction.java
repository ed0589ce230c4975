/*
 * Pushes a global's value found by numeric id, or pops an index and pushes that element of the
 * global's array.
 */
package com.normerel.interpreter.ast.execution.instruction;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScopeAssignable;
import com.normerel.interpreter.ast.value.ArrayJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;

/**
 * Reads a global; with an array, the element at the index on the stack.
 */
public final class GlobalReferenceInstruction implements JassInstruction {
	private final int globalId;
	private final boolean arrayElement;

	public GlobalReferenceInstruction(final int globalId, final boolean arrayElement) {
		this.globalId = globalId;
		this.arrayElement = arrayElement;
	}

	@Override
	public void run(final JassThread thread) {
		final GlobalScopeAssignable global = thread.globalScope.getAssignableGlobalById(this.globalId);
		if (this.arrayElement) {
			// Element reads skip the uninitialized check, since createGlobal gives every array
			// global an array; the element is whatever get returns.
			final int element = ((IntegerJassValue) thread.stackFrame.pop()).getValue();
			thread.stackFrame.push(((ArrayJassValue) global.getValue()).get(element));
			return;
		}
		// A scalar never assigned raises a JassException, which halts the thread in
		// GlobalScope.run.
		if (global.isUninitialized()) {
			throw new JassException(thread.globalScope, "Variable not initialized: " + global.getName(), null);
		}
		thread.stackFrame.push(global.getValue());
	}
}
