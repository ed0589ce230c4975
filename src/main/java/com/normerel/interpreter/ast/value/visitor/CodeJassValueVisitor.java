/*
 * Gets a CodeJassValue from a value. The code overload returns the very object it was given, and
 * all seven other kinds throw IllegalStateException naming the value, so a handle, integer or
 * string never stands in for code. One stateless shared instance serves every caller.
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
 * Reads a code value.
 */
public final class CodeJassValueVisitor implements JassValueVisitor<CodeJassValue> {
	/**
	 * Made once; getInstance always returns it.
	 */
	private static final CodeJassValueVisitor INSTANCE = new CodeJassValueVisitor();

	public static CodeJassValueVisitor getInstance() {
		return INSTANCE;
	}

	private static IllegalStateException wrong(final Object value) {
		// The message is built from the value's toString: integer 7 gives "Not a code: 7".
		return new IllegalStateException("Not a code: " + value);
	}

	@Override
	public CodeJassValue accept(final IntegerJassValue value) {
		throw wrong(value);
	}

	@Override
	public CodeJassValue accept(final RealJassValue value) {
		throw wrong(value);
	}

	@Override
	public CodeJassValue accept(final StringJassValue value) {
		throw wrong(value);
	}

	@Override
	public CodeJassValue accept(final BooleanJassValue value) {
		throw wrong(value);
	}

	@Override
	public CodeJassValue accept(final CodeJassValue value) {
		// No copy is made; the caller gets the same object.
		return value;
	}

	@Override
	public CodeJassValue accept(final HandleJassValue value) {
		// Null handles are refused too.
		throw wrong(value);
	}

	@Override
	public CodeJassValue accept(final ArrayJassValue value) {
		throw wrong(value);
	}

	@Override
	public CodeJassValue accept(final StructJassValue value) {
		throw wrong(value);
	}
}
