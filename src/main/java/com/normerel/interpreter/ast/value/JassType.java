/*
 * Each primitive type exists only once, so code can compare types by identity, as assignable does
 * with REAL.
 */
package com.normerel.interpreter.ast.value;

/**
 * The type of a variable, parameter or return value.
 */
public interface JassType {
	JassType INTEGER = new PrimitiveJassType("integer", IntegerJassValue.ZERO);
	JassType REAL = new PrimitiveJassType("real", RealJassValue.ZERO);
	JassType STRING = new PrimitiveJassType("string", StringJassValue.NULL);
	JassType BOOLEAN = new PrimitiveJassType("boolean", BooleanJassValue.FALSE);
	/**
	 * code and nothing have no null value, so assignable gives null for them.
	 */
	JassType CODE = new PrimitiveJassType("code", null);
	JassType NOTHING = new PrimitiveJassType("nothing", null);

	String getName();

	/**
	 * The value a variable of this type holds when it is set to null; code has none (null).
	 */
	JassValue getNullValue();

	/**
	 * Makes a value fit a place of this type: an integer becomes a real for a real, and null
	 * becomes the type's null value.
	 */
	static JassValue assignable(final JassType type, final JassValue value) {
		if (value == null) {
			return type == null ? null : type.getNullValue();
		}
		// Only integer-to-real is converted: assignable(REAL, integer 3) gives real 3.0, and any
		// other mismatch passes through unchanged.
		if ((type == REAL) && (value instanceof IntegerJassValue)) {
			return RealJassValue.of(((IntegerJassValue) value).getValue());
		}
		return value;
	}
}
