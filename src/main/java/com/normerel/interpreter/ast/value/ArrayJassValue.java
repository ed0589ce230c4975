/*
 * A list that only set grows backs the array; reads never grow it.
 */
package com.normerel.interpreter.ast.value;

import java.util.ArrayList;
import java.util.List;

/**
 * A script array: slots that were never set read as the element type's null value.
 */
public final class ArrayJassValue implements JassValue {
	/**
	 * Indexes at or past this are refused, as in the game.
	 */
	public static final int MAX_LENGTH = 32768;
	private final ArrayJassType type;
	private final List<JassValue> data = new ArrayList<>();

	public ArrayJassValue(final ArrayJassType type) {
		this.type = type;
	}

	public ArrayJassType getType() {
		return this.type;
	}

	public JassValue get(final int index) {
		// Example: after set(5, v) on a new array, get(3) and get(100) both give the element
		// type's null value, while get(32768) and get(-1) throw.
		if ((index >= 0) && (index < this.data.size())) {
			final JassValue value = this.data.get(index);
			if (value != null) {
				return value;
			}
		}
		else if ((index < 0) || (index >= MAX_LENGTH)) {
			throw new IllegalArgumentException("Array index out of bounds: " + index);
		}
		// Reached for padded slots, and for in-range indexes past the stored length.
		return this.type.getPrimitiveType().getNullValue();
	}

	public void set(final int index, final JassValue value) {
		if ((index < 0) || (index >= MAX_LENGTH)) {
			throw new IllegalArgumentException("Array index out of bounds: " + index);
		}
		// Pads with nulls so that the list index equals the script index: set(5, v) on a new array
		// makes the size 6.
		while (this.data.size() <= index) {
			this.data.add(null);
		}
		this.data.set(index, value);
	}

	/**
	 * One past the highest index that was ever set.
	 */
	public int storedLength() {
		return this.data.size();
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
