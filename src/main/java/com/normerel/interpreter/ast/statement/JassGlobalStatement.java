/*
 * Node for a global declared with only a type and a name; unlike JassGlobalDefinitionStatement it
 * has no initializer and no constant flag.
 */
package com.normerel.interpreter.ast.statement;

import com.normerel.interpreter.ast.type.JassTypeToken;

/**
 * A global without a value: an array, or a variable set later.
 */
public final class JassGlobalStatement implements JassStatement {
	private final JassTypeToken type;
	private final String identifier;

	public JassGlobalStatement(final JassTypeToken type, final String identifier) {
		this.type = type;
		this.identifier = identifier;
	}

	public JassTypeToken getType() {
		return this.type;
	}

	public String getIdentifier() {
		return this.identifier;
	}
}
