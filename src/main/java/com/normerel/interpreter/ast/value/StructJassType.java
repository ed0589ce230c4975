/*
 * A struct type carries only a name and a mutable method table, which callers fill through
 * getMethodTable. A struct variable set to null holds null, not a value.
 */
package com.normerel.interpreter.ast.value;

import java.util.HashMap;
import java.util.Map;

/**
 * A struct type: its methods by key, each the instruction pointer of the function that serves it.
 */
public final class StructJassType implements JassType {
	private final String name;
	private final Map<Integer, Integer> methodTable = new HashMap<>();

	public StructJassType(final String name) {
		this.name = name;
	}

	public Map<Integer, Integer> getMethodTable() {
		return this.methodTable;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public JassValue getNullValue() {
		return null;
	}
}
