/*
 * Adapts a native from ProjectileBuffNatives to the JassFunction interface, so the interpreter can
 * call it like any other function. Each instance pairs a ProjectileBuffNatives object with a byte
 * classId, and both are fixed at construction. call passes that object, the argument list and both
 * scopes to the static method the id selects, then returns that method's result. The final fields
 * never change after the constructor.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ProjectileBuffNativesFunction implements JassFunction {
	/**
	 * Selects which of the ten static methods call runs. Ids 0 to 8 map one to one, and any other
	 * byte reaches lambda$JassNative$9.
	 */
	public final byte classId;
	/**
	 * Passed as the first argument to every branch in call.
	 */
	public final ProjectileBuffNatives natives;

	/**
	 * The byte comes last here but is stored as classId with no range check.
	 */
	public ProjectileBuffNativesFunction(final ProjectileBuffNatives natives, final byte i) {
		this.classId = i;
		this.natives = natives;
	}

	@Override
	public final JassValue call(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		// Dispatches to the native selected by classId; unknown ids fall through to the last one.
		return switch (this.classId) {
			case 0 -> ProjectileBuffNatives.lambda$JassNative$0(this.natives, arguments, globalScope, triggerExecutionScope);
			case 1 -> ProjectileBuffNatives.lambda$JassNative$1(this.natives, arguments, globalScope, triggerExecutionScope);
			case 2 -> ProjectileBuffNatives.lambda$JassNative$2(this.natives, arguments, globalScope, triggerExecutionScope);
			case 3 -> ProjectileBuffNatives.lambda$JassNative$3(this.natives, arguments, globalScope, triggerExecutionScope);
			case 4 -> ProjectileBuffNatives.lambda$JassNative$4(this.natives, arguments, globalScope, triggerExecutionScope);
			case 5 -> ProjectileBuffNatives.lambda$JassNative$5(this.natives, arguments, globalScope, triggerExecutionScope);
			case 6 -> ProjectileBuffNatives.lambda$JassNative$6(this.natives, arguments, globalScope, triggerExecutionScope);
			case 7 -> ProjectileBuffNatives.lambda$JassNative$7(this.natives, arguments, globalScope, triggerExecutionScope);
			case 8 -> ProjectileBuffNatives.lambda$JassNative$8(this.natives, arguments, globalScope, triggerExecutionScope);
			// For example, classId 9, 42 or -1 all land here.
			default -> ProjectileBuffNatives.lambda$JassNative$9(this.natives, arguments, globalScope, triggerExecutionScope);
		};
	}
}
