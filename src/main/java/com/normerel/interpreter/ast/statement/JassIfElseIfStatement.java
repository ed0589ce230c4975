/*
 * Node for an if whose false branch is another statement, so an if/elseif/.../else chain nests one
 * level for each elseif.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.expression.JassExpression;

import java.util.List;

/**
 * if condition then ... elseif ...: the elseif and what follows it make up the tail, another if statement.
 */
public final class JassIfElseIfStatement implements JassStatement {
	private final JassExpression condition;
	private final List<JassStatement> thenStatements;
	/**
	 * Any JassStatement: for "if a then X elseif b then Y else Z endif" the tail is a node for "b
	 * then Y else Z".
	 */
	private final JassStatement elseifTail;

	public JassIfElseIfStatement(final JassExpression condition, final List<JassStatement> thenStatements, final JassStatement elseifTail) {
		this.condition = condition;
		this.thenStatements = thenStatements;
		this.elseifTail = elseifTail;
	}

	public JassExpression getCondition() {
		return this.condition;
	}

	public List<JassStatement> getThenStatements() {
		return this.thenStatements;
	}

	public JassStatement getElseifTail() {
		return this.elseifTail;
	}
}
