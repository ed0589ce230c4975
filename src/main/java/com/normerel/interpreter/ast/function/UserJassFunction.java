/*
 * Immutable record of a script function's name, parameters, return type and start index;
 * GlobalScope keys these by name, and call instructions jump to the start index.
 */
package com.normerel.interpreter.ast.function;

import com.normerel.interpreter.ast.value.JassType;

import java.util.List;

/**
 * A function that a script defines: where its instructions begin.
 */
public final class UserJassFunction {
	private final String name;
	private final List<JassParameter> parameters;
	private final JassType returnType;
	/**
	 * Index into GlobalScope's shared instruction list; functionAt also uses it to map a pointer
	 * back to a name.
	 */
	private final int instructionPtr;

	public UserJassFunction(final String name, final List<JassParameter> parameters, final JassType returnType,
			final int instructionPtr) {
		this.name = name;
		this.parameters = parameters;
		this.returnType = returnType;
		this.instructionPtr = instructionPtr;
	}

	public String getName() {
		return this.name;
	}

	public List<JassParameter> getParameters() {
		return this.parameters;
	}

	public JassType getReturnType() {
		return this.returnType;
	}

	public int getInstructionPtr() {
		return this.instructionPtr;
	}
}
