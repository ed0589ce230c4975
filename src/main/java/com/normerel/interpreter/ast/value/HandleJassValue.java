/*
 * Equality and the hash ignore the type, so handles of different types around one object are
 * equal, and so are null handles of any type.
 */
package com.normerel.interpreter.ast.value;

import java.util.Objects;

import com.normerel.interpreter.ast.function.ConvertedConstant;

/**
 * A handle of a named type around a Java object; the object is null for a null handle. Two
 * handles are equal when they hold the same object. A Convert native's constant gives the object
 * that it stands for.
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
		// Resolved on every read, not cached, so a constant and the object it resolves to compare
		// equal.
		return this.javaValue instanceof ConvertedConstant ? ((ConvertedConstant) this.javaValue).resolve()
				: this.javaValue;
	}

	public Object getObject() {
		// Gives the same result as getJavaValue.
		return getJavaValue();
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof HandleJassValue)
				&& Objects.equals(((HandleJassValue) obj).getJavaValue(), getJavaValue());
	}

	@Override
	public int hashCode() {
		// Hashes the resolved object, to match equals.
		return Objects.hashCode(getJavaValue());
	}

	@Override
	public String toString() {
		// A null handle prints as the type name, a colon and null.
		return this.type.getName() + ":" + getJavaValue();
	}
}
