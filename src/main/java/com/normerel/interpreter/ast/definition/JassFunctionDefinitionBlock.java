package com.normerel.interpreter.ast.definition;

import com.normerel.interpreter.ast.statement.JassStatement;
import com.normerel.interpreter.ast.type.JassTypeToken;

import java.util.List;

/**
 * function name takes ... returns ... endfunction
 */
public final class JassFunctionDefinitionBlock extends JassCodeDefinitionBlock {
	public JassFunctionDefinitionBlock(final String name, final List<JassParameterDefinition> parameterDefinitions,
			final JassTypeToken returnType, final List<JassStatement> statements) {
		super(name, parameterDefinitions, returnType, statements);
	}
}
