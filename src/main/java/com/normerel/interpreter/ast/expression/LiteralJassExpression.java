/*
 * Immutable node that wraps an already built JassValue, stored and returned as passed.
 */
package com.normerel.interpreter.ast.expression;

import com.normerel.interpreter.ast.value.JassValue;

/**
 * A number, string, boolean or null (a null value).
 */
public final class LiteralJassExpression implements JassExpression {
	private final JassValue value;

	public LiteralJassExpression(final JassValue value) {
		this.value = value;
	}

	public JassValue getValue() {
		return this.value;
	}
}
