package com.normerel.interpreter.ast.value;

/**
 * A value that a script holds: an integer, real, string, boolean, handle, code, array or struct.
 */
public interface JassValue {
	<T> T visit(JassValueVisitor<T> visitor);
}
