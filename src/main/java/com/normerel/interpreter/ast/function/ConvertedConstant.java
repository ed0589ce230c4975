package com.normerel.interpreter.ast.function;

/**
 * The object of a handle made by a Convert native from a number, such as ConvertRace(1).
 */
public final class ConvertedConstant {
	private final int value;

	public ConvertedConstant(final int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	@Override
	public String toString() {
		return Integer.toString(this.value);
	}
}
