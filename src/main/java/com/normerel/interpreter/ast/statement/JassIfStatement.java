/*
 * Node for an if with no else, holding the condition and the statements run when it is true.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

import java.util.List;

/**
 * if condition then ... endif
 */
public final class JassIfStatement implements JassStatement {
	private final JassExpression condition;
	/**
	 * The list passed in is kept as given, not copied.
	 */
	private final List<JassStatement> thenStatements;

	public JassIfStatement(final JassExpression condition, final List<JassStatement> thenStatements) {
		this.condition = condition;
		this.thenStatements = thenStatements;
	}

	public JassExpression getCondition() {
		return this.condition;
	}

	public List<JassStatement> getThenStatements() {
		return this.thenStatements;
	}
}
