/*
 * Node for assigning to a plain variable; the array form is JassArrayedAssignmentStatement. Name
 * and expression are stored unresolved and unevaluated.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

/**
 * set identifier = expression
 */
public final class JassSetStatement implements JassStatement {
	private final String identifier;
	private final JassExpression expression;

	public JassSetStatement(final String identifier, final JassExpression expression) {
		this.identifier = identifier;
		this.expression = expression;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
