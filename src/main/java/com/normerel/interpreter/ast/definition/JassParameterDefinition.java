/*
 * Pairs an unresolved type token with a name. The compiler resolves the token against the scope,
 * and the name becomes a local slot numbered in declaration order.
 */
package com.normerel.interpreter.ast.definition;

import com.normerel.interpreter.ast.type.JassTypeToken;

/**
 * A parameter as written: its type and name.
 */
public final class JassParameterDefinition {
	private final JassTypeToken typeToken;
	private final String identifier;

	public JassParameterDefinition(final JassTypeToken typeToken, final String identifier) {
		this.typeToken = typeToken;
		this.identifier = identifier;
	}

	public JassTypeToken getTypeToken() {
		return this.typeToken;
	}

	public String getIdentifier() {
		return this.identifier;
	}
}
