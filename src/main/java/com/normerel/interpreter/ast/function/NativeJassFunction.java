/*
 * A declared native's signature joined with its Java body. GlobalScope keeps these in its native
 * list and replaces one with a null body by a new instance once a body is registered; call only
 * forwards to the body.
 */
package com.normerel.interpreter.ast.function;

import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * A native that a script declares, with the Java body registered under its name, or none when no
 * body was registered; calling one without a body is an error.
 */
public final class NativeJassFunction implements JassFunction {
	private final List<JassParameter> parameters;
	private final JassType returnType;
	private final String name;
	/**
	 * Null means calls fail until GlobalScope swaps in a copy that has a body.
	 */
	private final JassFunction implementation;

	public NativeJassFunction(final List<JassParameter> parameters, final JassType returnType, final String name,
			final JassFunction implementation) {
		this.parameters = parameters;
		this.returnType = returnType;
		this.name = name;
		this.implementation = implementation;
	}

	@Override
	public JassValue call(final List<JassValue> arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		if (this.implementation == null) {
			throw new JassException(globalScope, "Native not implemented: " + this.name, null);
		}
		// Arguments and scopes reach the body unchanged; conversion to parameter and return types
		// happens in the calling instructions.
		return this.implementation.call(arguments, globalScope, triggerScope);
	}

	public JassFunction getImplementation() {
		return this.implementation;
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
}
