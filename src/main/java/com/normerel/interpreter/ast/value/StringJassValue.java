/*
 * Equality and the hash go by the text, and two null strings are equal. The of method maps null to
 * the shared NULL, though the constructor can still make other values that hold null.
 */
package com.normerel.interpreter.ast.value;

import java.util.Objects;

/**
 * A string; the value may be null, as a string variable set to null holds.
 */
public final class StringJassValue implements JassValue {
	public static final StringJassValue NULL = new StringJassValue(null);
	private final String value;

	public StringJassValue(final String value) {
		this.value = value;
	}

	public static StringJassValue of(final String value) {
		return value == null ? NULL : new StringJassValue(value);
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof StringJassValue) && Objects.equals(((StringJassValue) obj).value, this.value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.value);
	}

	@Override
	public String toString() {
		// Returns null for a null string, not the text "null".
		return this.value;
	}
}
