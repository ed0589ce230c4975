/*
 * Wraps another statement with a file name and line number, so that the compiler can record where
 * each statement came from; the wrapper adds no behaviour of its own.
 */
package com.normerel.interpreter.ast.debug;

import com.normerel.interpreter.ast.statement.JassStatement;

/**
 * A statement with the file and line it was written on.
 */
public final class DebuggingJassStatement implements JassStatement {
	private final String file;
	private final int lineNumber;
	private final JassStatement delegate;

	public DebuggingJassStatement(final String file, final int lineNumber, final JassStatement delegate) {
		this.file = file;
		this.lineNumber = lineNumber;
		this.delegate = delegate;
	}

	/**
	 * The wrapped statement may itself be a wrapper, which is why the compiler keeps unwrapping
	 * until it reaches some other kind of statement.
	 */
	public JassStatement getDelegate() {
		return this.delegate;
	}

	/**
	 * "file:line", as errors name the place.
	 */
	public String getPlace() {
		return this.file + ":" + this.lineNumber;
	}
}
