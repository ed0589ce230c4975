/*
 * Holds the statements between globals and endglobals. The compiler defines each in order, so a
 * global's initial value can refer only to globals listed before it.
 */
package com.normerel.interpreter.ast.definition;

import com.normerel.interpreter.ast.statement.JassStatement;

import java.util.List;

/**
 * globals ... endglobals
 */
public final class JassGlobalsDefinitionBlock implements JassDefinitionBlock {
	private final List<JassStatement> globalStatements;

	public JassGlobalsDefinitionBlock(final List<JassStatement> globalStatements) {
		this.globalStatements = globalStatements;
	}

	public List<JassStatement> getGlobalStatements() {
		return this.globalStatements;
	}
}
