/*
 * Node for an if with both branches as statement lists; unlike JassIfElseIfStatement, the else
 * part is a list, not a nested statement.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

import java.util.List;

/**
 * if condition then ... else ... endif
 */
public final class JassIfElseStatement implements JassStatement {
	private final JassExpression condition;
	private final List<JassStatement> thenStatements;
	/**
	 * The lists are stored as given, not copied, so the caller's lists are shared with this node.
	 */
	private final List<JassStatement> elseStatements;

	public JassIfElseStatement(final JassExpression condition, final List<JassStatement> thenStatements, final List<JassStatement> elseStatements) {
		this.condition = condition;
		this.thenStatements = thenStatements;
		this.elseStatements = elseStatements;
	}

	public JassExpression getCondition() {
		return this.condition;
	}

	public List<JassStatement> getThenStatements() {
		return this.thenStatements;
	}

	public List<JassStatement> getElseStatements() {
		return this.elseStatements;
	}
}
