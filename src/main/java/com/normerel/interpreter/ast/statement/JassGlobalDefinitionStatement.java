/*
 * Node for a global declared with an initial value, storing the type token, name, initializer
 * expression and constant flag for whatever builds the global.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.type.JassTypeToken;
import com.normerel.interpreter.ast.expression.JassExpression;

/**
 * A global with its value; constant ones cannot be set again.
 */
public final class JassGlobalDefinitionStatement implements JassStatement {
	/**
	 * A syntax-level type token, a different type from the JassType that GlobalScopeAssignable
	 * holds.
	 */
	private final JassTypeToken type;
	private final String identifier;
	private final JassExpression expression;
	private final boolean constant;

	public JassGlobalDefinitionStatement(final JassTypeToken type, final String identifier, final JassExpression expression, final boolean constant) {
		this.type = type;
		this.identifier = identifier;
		this.expression = expression;
		this.constant = constant;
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

	public boolean isConstant() {
		return this.constant;
	}
}
