/*
 * Wraps a JassType that is already resolved, so it can stand where a type token is expected;
 * resolving ignores the scope.
 */
package com.normerel.interpreter.ast.type;

import com.normerel.interpreter.ast.definition.JassParameterDefinition;
import com.normerel.interpreter.ast.function.JassParameter;
import com.normerel.interpreter.ast.value.JassType;

import java.util.ArrayList;
import java.util.List;

public class LiteralJassTypeToken implements JassTypeToken {
	private final JassType jassType;

	public LiteralJassTypeToken(final JassType jassType) {
		this.jassType = jassType;
	}

	/**
	 * Turns resolved parameters back into definitions, one for each parameter and in the same
	 * order, so resolving them later gives the same types back. An empty list gives an empty list.
	 */
	public static List<JassParameterDefinition> unresolve(final List<JassParameter> parameters) {
		final List<JassParameterDefinition> parameterDefinitions = new ArrayList<>();
		for (final JassParameter parameter : parameters) {
			parameterDefinitions
					.add(new JassParameterDefinition(new LiteralJassTypeToken(parameter.getType()), parameter.getIdentifier()));
		}
		return parameterDefinitions;
	}

	@Override
	public JassType resolve(final com.normerel.interpreter.ast.scope.Scope scope) {
		return this.jassType;
	}

	@Override
	public String typeName() {
		return jassType.getName();
	}
}
