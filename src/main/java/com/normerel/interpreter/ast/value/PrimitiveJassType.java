/*
 * The constructor is package-private, so the JassType constants are the only instances and can be
 * compared by identity.
 */
package com.normerel.interpreter.ast.value;

/**
 * integer, real, string, boolean, code and nothing.
 */
public final class PrimitiveJassType implements JassType {
	private final String name;
	private final JassValue nullValue;

	PrimitiveJassType(final String name, final JassValue nullValue) {
		this.name = name;
		this.nullValue = nullValue;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public JassValue getNullValue() {
		// Null for code and nothing.
		return this.nullValue;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
