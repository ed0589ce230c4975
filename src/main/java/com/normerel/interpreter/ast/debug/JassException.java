/*
 * Builds an unchecked script error whose message gets a suffix naming the function that the
 * scope's current thread is in.
 */
package com.normerel.interpreter.ast.debug;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;

/**
 * A script error; the message names the function that the running thread is in, if any.
 */
public class JassException extends RuntimeException {
	public JassException(final GlobalScope globalScope, final String message, final Throwable cause) {
		super(message + where(globalScope), cause);
	}

	private static String where(final GlobalScope globalScope) {
		// A null scope, thread or function name leaves the message unchanged; the compiler always
		// passes a null scope, so its errors get no suffix.
		final JassThread thread = globalScope == null ? null : globalScope.getCurrentThread();
		// The function is looked up at the address just before the thread's instruction pointer.
		final String function = thread == null ? null : globalScope.functionAt(thread.instructionPtr - 1);
		return function == null ? "" : " (in function " + function + ")";
	}
}
