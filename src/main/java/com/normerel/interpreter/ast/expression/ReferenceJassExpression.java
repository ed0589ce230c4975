/*
 * Immutable node holding only an identifier; which scope it belongs to is left to whoever reads
 * the node.
 */
package com.normerel.interpreter.ast.expression;

/**
 * A variable or parameter by name.
 */
public final class ReferenceJassExpression implements JassExpression {
	private final String identifier;

	public ReferenceJassExpression(final String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return this.identifier;
	}
}
