/*
 * Node for a call made as a statement; it adds nothing to the wrapped call expression.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.FunctionCallJassExpression;

/**
 * call f(...)
 */
public final class JassCallStatement implements JassStatement {
	private final FunctionCallJassExpression functionCall;

	public JassCallStatement(final FunctionCallJassExpression functionCall) {
		this.functionCall = functionCall;
	}

	public FunctionCallJassExpression getFunctionCall() {
		return this.functionCall;
	}
}
