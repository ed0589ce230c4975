/*
 * Holds only the native's name, fixed at construction; a handle type keeps one through
 * setConstructorNative.
 */
package com.normerel.interpreter.ast.value;

/**
 * Names the native that makes a new object of a handle type.
 */
public final class HandleJassTypeConstructor {
	private final String nativeName;

	public HandleJassTypeConstructor(final String nativeName) {
		this.nativeName = nativeName;
	}
}
