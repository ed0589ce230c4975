/*
 * Gets a Java String from a value. Only StringJassValue succeeds; integers, reals, booleans, code,
 * handles, arrays and structs all throw IllegalStateException, and nothing is turned into text.
 * One stateless shared instance serves all callers.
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
 * Reads a string, which may be null.
 */
public final class StringJassValueVisitor implements JassValueVisitor<String> {
	/**
	 * Made once at class load.
	 */
	private static final StringJassValueVisitor INSTANCE = new StringJassValueVisitor();

	public static StringJassValueVisitor getInstance() {
		return INSTANCE;
	}

	private static IllegalStateException wrong(final Object value) {
		// The message is built from the value's toString: integer 3 gives "Not a string: 3".
		return new IllegalStateException("Not a string: " + value);
	}

	@Override
	public String accept(final IntegerJassValue value) {
		// Integer 3 is not turned into "3"; it throws.
		throw wrong(value);
	}

	@Override
	public String accept(final RealJassValue value) {
		throw wrong(value);
	}

	@Override
	public String accept(final StringJassValue value) {
		// Null for a null string, so callers must expect null.
		return value.getValue();
	}

	@Override
	public String accept(final BooleanJassValue value) {
		// Booleans are not printed as text either.
		throw wrong(value);
	}

	@Override
	public String accept(final CodeJassValue value) {
		throw wrong(value);
	}

	@Override
	public String accept(final HandleJassValue value) {
		throw wrong(value);
	}

	@Override
	public String accept(final ArrayJassValue value) {
		throw wrong(value);
	}

	@Override
	public String accept(final StructJassValue value) {
		throw wrong(value);
	}
}
