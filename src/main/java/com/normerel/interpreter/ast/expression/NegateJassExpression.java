/*
 * Immutable node holding the single operand expression of a numeric negation, read through
 * getExpression.
 */
package com.normerel.interpreter.ast.expression;

/**
 * -expression
 */
public final class NegateJassExpression implements JassExpression {
	private final JassExpression expression;

	public NegateJassExpression(final JassExpression expression) {
		this.expression = expression;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
