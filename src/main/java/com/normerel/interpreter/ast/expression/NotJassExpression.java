/*
 * Immutable node holding the single operand expression of a boolean negation, read through
 * getExpression.
 */
package com.normerel.interpreter.ast.expression;

/**
 * not expression
 */
public final class NotJassExpression implements JassExpression {
	private final JassExpression expression;

	public NotJassExpression(final JassExpression expression) {
		this.expression = expression;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
