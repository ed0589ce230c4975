/*
 * Names a non-array type by id and resolves it through the scope's type lookup when it is needed;
 * its name is the id itself.
 */
package com.normerel.interpreter.ast.type;

import com.normerel.interpreter.ast.value.JassType;

public class PrimitiveJassTypeToken implements JassTypeToken {
	private final String id;

	public PrimitiveJassTypeToken(final String id) {
		this.id = id;
	}

	@Override
	public JassType resolve(final com.normerel.interpreter.ast.scope.Scope scope) {
		return scope.parseType(this.id);
	}

	@Override
	public String typeName() {
		return this.id;
	}
}
