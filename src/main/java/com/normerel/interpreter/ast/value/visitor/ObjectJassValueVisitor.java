/*
 * Turns any value into a plain Java object for callers that choose the type. Numbers and booleans
 * are boxed and strings unwrapped, handles give their resolved object, and code, arrays and
 * structs come back as the values themselves. No kind throws here.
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
 * Reads the Java object of a value, cast to what the caller expects: a handle gives the object it
 * holds, a primitive its boxed value, code, arrays and structs themselves.
 */
@SuppressWarnings("unchecked")
public final class ObjectJassValueVisitor<T> implements JassValueVisitor<T> {
	/**
	 * One instance serves every T, since the visitor holds no state and T is erased at run time.
	 */
	private static final ObjectJassValueVisitor<?> INSTANCE = new ObjectJassValueVisitor<>();

	public static <T> ObjectJassValueVisitor<T> getInstance() {
		// The cast is unchecked; a wrong T shows up as a ClassCastException where the caller uses
		// the result, not here.
		return (ObjectJassValueVisitor<T>) INSTANCE;
	}

	@Override
	public T accept(final IntegerJassValue value) {
		return (T) Integer.valueOf(value.getValue());
	}

	@Override
	public T accept(final RealJassValue value) {
		return (T) Double.valueOf(value.getValue());
	}

	@Override
	public T accept(final StringJassValue value) {
		// May be null for a null string.
		return (T) value.getValue();
	}

	@Override
	public T accept(final BooleanJassValue value) {
		return (T) Boolean.valueOf(value.getValue());
	}

	@Override
	public T accept(final CodeJassValue value) {
		return (T) value;
	}

	@Override
	public T accept(final HandleJassValue value) {
		// Null for a null handle; a converted constant comes back resolved.
		return (T) value.getJavaValue();
	}

	@Override
	public T accept(final ArrayJassValue value) {
		return (T) value;
	}

	@Override
	public T accept(final StructJassValue value) {
		return (T) value;
	}
}
