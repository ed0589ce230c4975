/*
 * Only two instances exist, since the constructor is private and of picks one of them; values
 * therefore compare by identity and need no equals or hashCode.
 */
package com.normerel.interpreter.ast.value;

public final class BooleanJassValue implements JassValue {
	public static final BooleanJassValue TRUE = new BooleanJassValue(true);
	public static final BooleanJassValue FALSE = new BooleanJassValue(false);

	private final boolean value;

	private BooleanJassValue(final boolean value) {
		this.value = value;
	}

	public static BooleanJassValue of(final boolean value) {
		return value ? TRUE : FALSE;
	}

	public boolean getValue() {
		return this.value;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public String toString() {
		return Boolean.toString(this.value);
	}
}
