/*
 * Describes a native declaration, which has no body: a name, parameters and an unresolved return
 * type. The compiler resolves these types and binds the name to an implementation that its native
 * manager looks up by the same name.
 */
package com.normerel.interpreter.ast.definition;

import com.normerel.interpreter.ast.type.JassTypeToken;

import java.util.List;

/**
 * native name takes ... returns ...
 */
public final class JassNativeDefinitionBlock implements JassDefinitionBlock {
	private final String name;
	private final List<JassParameterDefinition> parameterDefinitions;
	private final JassTypeToken returnType;

	public JassNativeDefinitionBlock(final String name, final List<JassParameterDefinition> parameterDefinitions, final JassTypeToken returnType) {
		this.name = name;
		this.parameterDefinitions = parameterDefinitions;
		this.returnType = returnType;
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
}
