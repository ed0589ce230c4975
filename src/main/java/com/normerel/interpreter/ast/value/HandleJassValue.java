package com.normerel.interpreter.ast.value;

import java.util.Objects;

/**
 * A handle of a named type around a Java object; the object is null for a null handle. Two
 * handles are equal when they hold the same object.
 */
public final class HandleJassValue implements JassValue {
	private final HandleJassType type;
	private final Object javaValue;

	public HandleJassValue(final HandleJassType type, final Object javaValue) {
		this.type = type;
		this.javaValue = javaValue;
	}

	public HandleJassType getType() {
		return this.type;
	}

	public Object getJavaValue() {
		return this.javaValue;
	}

	public Object getObject() {
		return this.javaValue;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof HandleJassValue) && Objects.equals(((HandleJassValue) obj).javaValue, this.javaValue);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.javaValue);
	}

	@Override
	public String toString() {
		return this.type.getName() + ":" + this.javaValue;
	}
}
