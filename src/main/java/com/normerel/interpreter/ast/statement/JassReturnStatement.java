/*
 * Node for return; a null expression stands for a return with no value, so readers must check for
 * null.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

/**
 * return, with a value or without (expression null).
 */
public final class JassReturnStatement implements JassStatement {
	private final JassExpression expression;

	public JassReturnStatement(final JassExpression expression) {
		this.expression = expression;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
