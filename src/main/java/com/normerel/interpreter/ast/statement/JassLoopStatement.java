/*
 * Node for a loop body; it carries no condition itself, so leaving it depends on a
 * JassExitWhenStatement inside.
 */
package com.normerel.interpreter.ast.statement;

import java.util.List;

/**
 * loop ... endloop
 */
public final class JassLoopStatement implements JassStatement {
	private final List<JassStatement> statements;

	public JassLoopStatement(final List<JassStatement> statements) {
		this.statements = statements;
	}

	public List<JassStatement> getStatements() {
		return this.statements;
	}
}
