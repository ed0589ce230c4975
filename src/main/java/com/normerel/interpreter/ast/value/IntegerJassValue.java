/*
 * Small integers come from a fixed table, but the public constructor still makes fresh ones, so
 * comparisons must use equals, which goes by value.
 */
package com.normerel.interpreter.ast.value;

public final class IntegerJassValue implements JassValue {
	/**
	 * Covers -256 through 1023: slot i holds i - 256.
	 */
	private static final IntegerJassValue[] SMALL = new IntegerJassValue[1280];
	static {
		for (int i = 0; i < SMALL.length; i++) {
			SMALL[i] = new IntegerJassValue(i - 256);
		}
	}
	/**
	 * Declared after the static block, so the table is filled before of(0) reads it.
	 */
	public static final IntegerJassValue ZERO = of(0);

	private final int value;

	public IntegerJassValue(final int value) {
		this.value = value;
	}

	/**
	 * Small values come from a shared table, others are new.
	 */
	public static IntegerJassValue of(final int value) {
		// of(5) gives SMALL[261]; of(1024) is past the table and makes a new value.
		if ((value >= -256) && (value < (SMALL.length - 256))) {
			return SMALL[value + 256];
		}
		return new IntegerJassValue(value);
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public <T> T visit(final JassValueVisitor<T> visitor) {
		return visitor.accept(this);
	}

	@Override
	public boolean equals(final Object obj) {
		return (obj instanceof IntegerJassValue) && (((IntegerJassValue) obj).value == this.value);
	}

	@Override
	public int hashCode() {
		return this.value;
	}

	@Override
	public String toString() {
		return Integer.toString(this.value);
	}
}
