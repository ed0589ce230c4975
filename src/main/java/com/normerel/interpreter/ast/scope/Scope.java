/*
 * Turns type names into JassType values, plain or as arrays of a primitive.
 */
package com.normerel.interpreter.ast.scope;

import com.normerel.interpreter.ast.value.JassType;

/**
 * Where type names are looked up.
 */
public interface Scope {
	JassType parseType(String id);

	JassType parseArrayType(String primitiveTypeId);
}
