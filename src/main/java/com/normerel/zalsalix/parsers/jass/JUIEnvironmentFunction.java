/*
 * Exposes one of three static JUIEnvironment natives as a JassFunction, so the interpreter can
 * call it like any other function. The kind byte set at construction picks which native receives
 * the bound environment along with the call's arguments and both scopes.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class JUIEnvironmentFunction implements JassFunction {
	// selects which native call() dispatches to
	public final byte kind;
	public final Jass2.JUIEnvironment environment;

	public JUIEnvironmentFunction(Jass2.JUIEnvironment environment, byte kind) {
		this.kind = kind;
		this.environment = environment;
	}

	@Override
	public final JassValue call(List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		byte kind = this.kind;
		Jass2.JUIEnvironment environment = this.environment;
		// The native's result is returned unchanged, and any kind other than 0 or 1 reaches the
		// third native.
		return switch (kind) {
			case 0 -> Jass2.JUIEnvironment.callFirstNative(environment, args, globalScope, triggerScope);
			case 1 -> Jass2.JUIEnvironment.callSecondNative(environment, args, globalScope, triggerScope);
			default -> Jass2.JUIEnvironment.callThirdNative(environment, args, globalScope, triggerScope);
		};
	}
}
