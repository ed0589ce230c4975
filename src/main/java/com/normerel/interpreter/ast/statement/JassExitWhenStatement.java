/*
 * Holds the condition of an exitwhen; the node itself neither evaluates it nor knows which loop
 * encloses it.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

/**
 * exitwhen condition: leaves the innermost loop.
 */
public final class JassExitWhenStatement implements JassStatement {
	private final JassExpression expression;

	public JassExitWhenStatement(final JassExpression expression) {
		this.expression = expression;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
