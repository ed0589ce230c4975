/*
 * Adds the file the function was written in to the inherited name, parameters, return type and
 * body. The compiler passes that file into the function's first instruction, a
 * BeginFunctionInstruction.
 */
package com.normerel.interpreter.ast.definition;

import com.normerel.interpreter.ast.statement.JassStatement;
import com.normerel.interpreter.ast.type.JassTypeToken;

import java.util.List;

/**
 * function name takes ... returns ... endfunction
 */
public final class JassFunctionDefinitionBlock extends JassCodeDefinitionBlock {
	private final String sourceFile;

	public JassFunctionDefinitionBlock(final String name, final List<JassParameterDefinition> parameterDefinitions,
			final JassTypeToken returnType, final List<JassStatement> statements, final String sourceFile) {
		super(name, parameterDefinitions, returnType, statements);
		this.sourceFile = sourceFile;
	}

	public String getSourceFile() {
		return this.sourceFile;
	}
}
