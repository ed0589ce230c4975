/*
 * Gets a Java Double from a value. Reals pass unchanged and integers widen, while every other kind
 * throws IllegalStateException naming the value. One stateless shared instance serves all callers.
 */
package com.normerel.interpreter.ast.value.visitor;

import com.normerel.interpreter.ast.value.ArrayJassValue;
import com.normerel.interpreter.ast.value.BooleanJassValue;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.interpreter.ast.value.HandleJassValue;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValueVisitor;
import com.normerel.interpreter.ast.value.RealJassValue;
import com.normerel.interpreter.ast.value.StringJassValue;
import com.normerel.interpreter.ast.value.StructJassValue;

/**
 * Reads a real; an integer counts as a real.
 */
public final class RealJassValueVisitor implements JassValueVisitor<Double> {
	/**
	 * Made once at class load.
	 */
	private static final RealJassValueVisitor INSTANCE = new RealJassValueVisitor();

	public static RealJassValueVisitor getInstance() {
		return INSTANCE;
	}

	private static IllegalStateException wrong(final Object value) {
		// The message is built from the value's toString: a boolean gives "Not a real: true".
		return new IllegalStateException("Not a real: " + value);
	}

	@Override
	public Double accept(final IntegerJassValue value) {
		// Every int fits a double exactly, so integer 7 gives 7.0 with nothing lost.
		return (double) value.getValue();
	}

	@Override
	public Double accept(final RealJassValue value) {
		return value.getValue();
	}

	@Override
	public Double accept(final StringJassValue value) {
		// A numeric string such as "1.5" is not parsed; it throws.
		throw wrong(value);
	}

	@Override
	public Double accept(final BooleanJassValue value) {
		// Booleans do not count as 0 or 1.
		throw wrong(value);
	}

	@Override
	public Double accept(final CodeJassValue value) {
		throw wrong(value);
	}

	@Override
	public Double accept(final HandleJassValue value) {
		throw wrong(value);
	}

	@Override
	public Double accept(final ArrayJassValue value) {
		throw wrong(value);
	}

	@Override
	public Double accept(final StructJassValue value) {
		throw wrong(value);
	}
}
