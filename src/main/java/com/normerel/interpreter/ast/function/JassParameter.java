/*
 * Immutable pair of a declared type and a name for one parameter; call instructions convert
 * arguments by this type.
 */
package com.normerel.interpreter.ast.function;

import com.normerel.interpreter.ast.value.JassType;

public final class JassParameter {
	private final JassType type;
	private final String identifier;

	public JassParameter(final JassType type, final String identifier) {
		this.type = type;
		this.identifier = identifier;
	}

	public JassType getType() {
		return this.type;
	}

	public String getIdentifier() {
		return this.identifier;
	}
}
