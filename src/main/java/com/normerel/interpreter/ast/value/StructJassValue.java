/*
 * An instance carries only its type; with no equals, two instances are equal only when they are
 * the same object.
 */
package com.normerel.interpreter.ast.value;

public final class StructJassValue implements JassValue {
	private final StructJassType type;

	public StructJassValue(final StructJassType type) {
		this.type = type;
	}

	public StructJassType getType() {
		return this.type;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
