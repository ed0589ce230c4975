/*
 * Base for blocks that carry a name, parameters, a return type and a body of statements. It keeps
 * the lists it is given and hands the same objects back without copying them, so a later change to
 * a caller's list shows here.
 */
package com.normerel.interpreter.ast.definition;

import com.normerel.interpreter.ast.statement.JassStatement;
import com.normerel.interpreter.ast.type.JassTypeToken;

import java.util.List;

/**
 * A block with a body of statements.
 */
public abstract class JassCodeDefinitionBlock implements JassDefinitionBlock {
	private final String name;
	private final List<JassParameterDefinition> parameterDefinitions;
	private final JassTypeToken returnType;
	private final List<JassStatement> statements;

	/**
	 * Protected, so only subclasses build one; the return type stays an unresolved token until the
	 * compiler resolves it against a scope.
	 */
	protected JassCodeDefinitionBlock(final String name, final List<JassParameterDefinition> parameterDefinitions,
			final JassTypeToken returnType, final List<JassStatement> statements) {
		this.name = name;
		this.parameterDefinitions = parameterDefinitions;
		this.returnType = returnType;
		this.statements = statements;
	}

	public String getName() {
		return this.name;
	}

	public List<JassParameterDefinition> getParameterDefinitions() {
		return this.parameterDefinitions;
	}

	public JassTypeToken getReturnType() {
		return this.returnType;
	}

	public List<JassStatement> getStatements() {
		return this.statements;
	}
}
