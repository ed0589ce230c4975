/*
 * Immutable node for a call: the callee's name and its argument expressions in call order; the
 * list is stored as passed, without a copy.
 */
package com.normerel.interpreter.ast.expression;

import java.util.List;

/**
 * A call of a native or function.
 */
public final class FunctionCallJassExpression implements JassExpression {
	private final String functionName;
	private final List<JassExpression> arguments;

	public FunctionCallJassExpression(final String functionName, final List<JassExpression> arguments) {
		this.functionName = functionName;
		this.arguments = arguments;
	}

	public String getFunctionName() {
		return this.functionName;
	}

	public List<JassExpression> getArguments() {
		return this.arguments;
	}
}
