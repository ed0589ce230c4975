/*
 * Names an array type by its element type id, and resolves it through the scope only when it is
 * asked for.
 */
package com.normerel.interpreter.ast.type;

import com.normerel.interpreter.ast.value.JassType;

public class ArrayJassTypeToken implements JassTypeToken {
	private final String id;

	public ArrayJassTypeToken(final String id) {
		this.id = id;
	}

	@Override
	public JassType resolve(final com.normerel.interpreter.ast.scope.Scope scope) {
		return scope.parseArrayType(this.id);
	}

	@Override
	public String typeName() {
		// For id "integer" this gives "integer array".
		return this.id + " array";
	}


}
