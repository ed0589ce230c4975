/*
 * Each value class calls the overload for its own class from visit, so a new kind of value needs
 * an overload here and in every visitor.
 */
package com.normerel.interpreter.ast.value;

/**
 * Turns each kind of value into a T. The visitors in the visitor package are the usual ones.
 */
public interface JassValueVisitor<T> {
	T accept(IntegerJassValue value);

	T accept(RealJassValue value);

	T accept(StringJassValue value);

	T accept(BooleanJassValue value);

	T accept(CodeJassValue value);

	T accept(HandleJassValue value);

	T accept(ArrayJassValue value);

	T accept(StructJassValue value);
}
