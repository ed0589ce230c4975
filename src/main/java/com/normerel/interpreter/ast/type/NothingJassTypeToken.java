/*
 * Token for the nothing type, shared through one instance; resolving ignores the scope.
 */
package com.normerel.interpreter.ast.type;

import com.normerel.interpreter.ast.value.JassType;

public class NothingJassTypeToken implements JassTypeToken {
	/**
	 * Holds no state, so one instance is enough.
	 */
	public static final NothingJassTypeToken INSTANCE = new NothingJassTypeToken();

	@Override
	public JassType resolve(final com.normerel.interpreter.ast.scope.Scope scope) {
		return JassType.NOTHING;
	}

	@Override
	public String typeName() {
		return "nothing";
	}


}
