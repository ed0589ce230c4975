/*
 * Maps objects to the integer ids scripts see, and ids back to objects within a named pool.
 */
package com.normerel.interpreter.ast.scope;

/**
 * Gives the numbers that scripts see for handles, and the handles back for numbers.
 */
public interface HandleIdSource {
	int handleIdOf(Object value);

	/**
	 * The object of a number in the named pool, or null.
	 */
	Object handleOfId(int handleId, String pool);
}
