/*
 * The element type is fixed for each array type and shows in its name: integer gives "integer
 * array".
 */
package com.normerel.interpreter.ast.value;

/**
 * An array of a primitive or handle type; its null value is a new empty array.
 */
public final class ArrayJassType implements JassType {
	private final JassType primitiveType;

	public ArrayJassType(final JassType primitiveType) {
		this.primitiveType = primitiveType;
	}

	public JassType getPrimitiveType() {
		return this.primitiveType;
	}

	@Override
	public String getName() {
		return this.primitiveType.getName() + " array";
	}

	@Override
	public JassValue getNullValue() {
		// A fresh array on each call, so two variables reset to null never share storage.
		return new ArrayJassValue(this);
	}
}
