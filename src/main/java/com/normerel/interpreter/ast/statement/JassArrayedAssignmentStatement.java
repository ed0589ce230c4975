/*
 * Syntax node for assigning one array element, holding the array's name and the index and value
 * expressions, all unevaluated.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

/**
 * set identifier[index] = expression
 */
public final class JassArrayedAssignmentStatement implements JassStatement {
	/**
	 * Kept as raw text; this node does no lookup or checking of the name.
	 */
	private final String identifier;
	private final JassExpression indexExpression;
	private final JassExpression expression;

	public JassArrayedAssignmentStatement(final String identifier, final JassExpression indexExpression, final JassExpression expression) {
		this.identifier = identifier;
		this.indexExpression = indexExpression;
		this.expression = expression;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public JassExpression getIndexExpression() {
		return this.indexExpression;
	}

	public JassExpression getExpression() {
		return this.expression;
	}
}
