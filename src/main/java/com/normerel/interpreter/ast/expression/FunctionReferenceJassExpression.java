/*
 * Immutable node naming a function to be taken as a code value rather than called.
 */
package com.normerel.interpreter.ast.expression;

/**
 * function Foo: a function as code.
 */
public final class FunctionReferenceJassExpression implements JassExpression {
	private final String identifier;

	public FunctionReferenceJassExpression(final String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return this.identifier;
	}
}
