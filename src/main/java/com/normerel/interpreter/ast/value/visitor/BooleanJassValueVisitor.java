/*
 * Gets a Java Boolean from a value. Only BooleanJassValue succeeds; every other kind throws
 * IllegalStateException, with no conversion from integers or anything else. The visitor holds no
 * state, so one shared instance serves all callers.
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
 * Reads a boolean.
 */
public final class BooleanJassValueVisitor implements JassValueVisitor<Boolean> {
	/**
	 * Made once at class load; getInstance always returns it.
	 */
	private static final BooleanJassValueVisitor INSTANCE = new BooleanJassValueVisitor();

	public static BooleanJassValueVisitor getInstance() {
		return INSTANCE;
	}

	private static IllegalStateException wrong(final Object value) {
		// The message is built from the value's toString: integer 5 gives "Not a boolean: 5".
		return new IllegalStateException("Not a boolean: " + value);
	}

	@Override
	public Boolean accept(final IntegerJassValue value) {
		throw wrong(value);
	}

	@Override
	public Boolean accept(final RealJassValue value) {
		throw wrong(value);
	}

	@Override
	public Boolean accept(final StringJassValue value) {
		throw wrong(value);
	}

	@Override
	public Boolean accept(final BooleanJassValue value) {
		// The only overload that returns instead of throwing.
		return value.getValue();
	}

	@Override
	public Boolean accept(final CodeJassValue value) {
		throw wrong(value);
	}

	@Override
	public Boolean accept(final HandleJassValue value) {
		// A handle is refused even when it is a null handle.
		throw wrong(value);
	}

	@Override
	public Boolean accept(final ArrayJassValue value) {
		throw wrong(value);
	}

	@Override
	public Boolean accept(final StructJassValue value) {
		throw wrong(value);
	}
}
