/*
 * Node for a local declaration: its type token, name and optional initializer.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.type.JassTypeToken;
import com.normerel.interpreter.ast.expression.JassExpression;

/**
 * A local, with its value or without (expression null).
 */
public final class JassLocalDefinitionStatement implements JassStatement {
	/**
	 * A syntax-level token, as in the global declarations.
	 */
	private final JassTypeToken type;
	private final String identifier;
	/**
	 * Null when the declaration has no initializer, so code reading it must check before
	 * evaluating.
	 */
	private final JassExpression expression;

	public JassLocalDefinitionStatement(final JassTypeToken type, final String identifier, final JassExpression expression) {
		this.type = type;
		this.identifier = identifier;
		this.expression = expression;
	}

	public JassTypeToken getType() {
		return this.type;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
