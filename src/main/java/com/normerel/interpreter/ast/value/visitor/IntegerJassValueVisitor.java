/*
 * Gets a Java Integer from a value. Integers pass as they are and reals are narrowed, while
 * strings, booleans, code, handles, arrays and structs throw IllegalStateException. The visitor is
 * stateless, so one shared instance serves all callers.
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
 * Reads an integer; a real is cut to an integer.
 */
public final class IntegerJassValueVisitor implements JassValueVisitor<Integer> {
	private static final IntegerJassValueVisitor INSTANCE = new IntegerJassValueVisitor();

	public static IntegerJassValueVisitor getInstance() {
		return INSTANCE;
	}

	private static IllegalStateException wrong(final Object value) {
		// The message ends with the value's toString, such as true for a boolean.
		return new IllegalStateException("Not a integer: " + value);
	}

	@Override
	public Integer accept(final IntegerJassValue value) {
		return value.getValue();
	}

	@Override
	public Integer accept(final RealJassValue value) {
		// Java's narrowing cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2. NaN gives 0,
		// and reals beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
		return (int) value.getValue();
	}

	@Override
	public Integer accept(final StringJassValue value) {
		// A numeric string is not parsed; it throws.
		throw wrong(value);
	}

	@Override
	public Integer accept(final BooleanJassValue value) {
		throw wrong(value);
	}

	@Override
	public Integer accept(final CodeJassValue value) {
		throw wrong(value);
	}

	@Override
	public Integer accept(final HandleJassValue value) {
		throw wrong(value);
	}

	@Override
	public Integer accept(final ArrayJassValue value) {
		throw wrong(value);
	}

	@Override
	public Integer accept(final StructJassValue value) {
		throw wrong(value);
	}
}
