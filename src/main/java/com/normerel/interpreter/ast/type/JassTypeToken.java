/*
 * Resolves a written type against a scope; typeName defaults to null.
 */
package com.normerel.interpreter.ast.type;

import com.normerel.interpreter.ast.value.JassType;

public interface JassTypeToken {
	JassType resolve(com.normerel.interpreter.ast.scope.Scope scope);

	default String typeName() {
		return null;
	}
}
