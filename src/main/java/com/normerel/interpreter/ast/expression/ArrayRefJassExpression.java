/*
 * Immutable node for an array element read: one expression naming the array and one giving the
 * index, held as given and evaluated elsewhere.
 */
package com.normerel.interpreter.ast.expression;

/**
 * An array element: the array (a reference) and the index.
 */
public final class ArrayRefJassExpression implements JassExpression {
	private final JassExpression identifierExpression;
	private final JassExpression indexExpression;

	public ArrayRefJassExpression(final JassExpression identifierExpression, final JassExpression indexExpression) {
		this.identifierExpression = identifierExpression;
		this.indexExpression = indexExpression;
	}

	public JassExpression getIdentifierExpression() {
		return this.identifierExpression;
	}

	public JassExpression getIndexExpression() {
		return this.indexExpression;
	}
}
