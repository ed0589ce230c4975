/*
 * Runs a JASS method of the struct behind a handle to completion on a new thread. The method table
 * of the struct's type maps a method key to a function id, and the struct itself is passed as the
 * first argument. A failure is reported to JassLog and then rethrown.
 */
package com.normerel.interpreter.ast.util;

import com.normerel.interpreter.ast.value.StructJassValue;

import java.util.List;

public interface CExtensibleHandle {

	/**
	 * The return value is read after the thread ends; a null result gives null, and any other
	 * result is converted by the given visitor.
	 */
	default <T> T runMethod(final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final Integer methodKey,
            final String debugName, List<com.normerel.interpreter.ast.value.JassValue> args, com.normerel.interpreter.ast.value.JassValueVisitor<T> valueVisitor) {
        try {
			final com.normerel.interpreter.ast.value.StructJassValue structValue = getStructValue();
			final Integer functionNameId = structValue.getType().getMethodTable().get(methodKey);
			// Inserts the receiver at index 0 of the caller's list, so args must be mutable and is
			// changed for the caller; e.g. [x, y] becomes [struct, x, y].
			args.add(0, structValue);
			final com.normerel.interpreter.ast.execution.JassThread thread = globalScope.createThreadCapturingReturnValue(functionNameId, args,
					com.normerel.interpreter.ast.scope.TriggerExecutionScope.EMPTY);
			final com.normerel.interpreter.ast.value.JassValue result = globalScope.runThreadUntilCompletionAndReadReturnValue(thread,
					debugName, null);
			if (result == null) {
				return null;
			}
			return result.visit(valueVisitor);
		} catch (final Exception exc) {
			// Rethrowing keeps the failure visible to the caller, after the log has recorded it.
			com.normerel.interpreter.ast.util.JassLog.report(exc);
			throw exc;
		}
	}

	/**
	 * Same lookup and receiver insertion as runMethod, but the thread does not capture a return
	 * value and nothing is read back.
	 */
	default void runMethodReturnNothing(final com.normerel.interpreter.ast.scope.GlobalScope globalScope,
			final Integer methodKey, List<com.normerel.interpreter.ast.value.JassValue> args) {
		try {
			final Integer functionNameId = getStructValue().getType().getMethodTable().get(methodKey);
			args.add(0, getStructValue());
			final com.normerel.interpreter.ast.execution.JassThread thread = globalScope.createThread(functionNameId, args,
					com.normerel.interpreter.ast.scope.TriggerExecutionScope.EMPTY);
			globalScope.runThreadUntilCompletion(thread);
		} catch (final Exception exc) {
			com.normerel.interpreter.ast.util.JassLog.report(exc);
			throw exc;
		}
	}

	default <T> T runMethod(final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final Integer methodKey,
            final String debugName, List<com.normerel.interpreter.ast.value.JassValue> args) {
		// Converts the result with ObjectJassValueVisitor, so the caller gets whatever Java object
		// that visitor produces.
		return runMethod(globalScope, methodKey, debugName, args, com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor.getInstance());
	}

	StructJassValue getStructValue();

	void setStructValue(StructJassValue structValue);
}
