/*
 * Holds one global's name, type, constant flag and current value, plus a flag that starts true and
 * is cleared by setValue or markSet, so callers can tell a global never assigned from one holding
 * a null value.
 */
package com.normerel.interpreter.ast.scope;

import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;

/**
 * A global variable: its type and value, and whether it was ever set. An array is set from the
 * start.
 */
public final class GlobalScopeAssignable {
	private final String name;
	private final JassType type;
	private final boolean constant;
	private JassValue value;
	/**
	 * Starts true, and nothing in this class sets it back once setValue or markSet has cleared it.
	 */
	private boolean uninitialized = true;

	public GlobalScopeAssignable(final String name, final JassType type, final boolean constant) {
		this.name = name;
		this.type = type;
		this.constant = constant;
	}

	public String getName() {
		return this.name;
	}

	public JassType getType() {
		return this.type;
	}

	public boolean isConstant() {
		return this.constant;
	}

	public JassValue getValue() {
		return this.value;
	}

	public void setValue(final JassValue value) {
		this.value = value;
		this.uninitialized = false;
	}

	/** Counts the global as set, keeping its value. */
	public void markSet() {
		this.uninitialized = false;
	}

	public boolean isUninitialized() {
		return this.uninitialized;
	}
}
