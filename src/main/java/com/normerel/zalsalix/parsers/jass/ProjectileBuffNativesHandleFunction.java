/*
 * Wraps one of nineteen static ProjectileBuffNatives methods as a JassFunction and also carries a
 * HandleJassType that is handed to the chosen method. The constructor fixes the natives object,
 * the type and a byte classId. call forwards all three, together with the arguments and both
 * scopes, to the method that classId picks. Instances with the same classId but different types
 * share one method body. That body receives the type as a parameter instead of fixing it, so one
 * native can be bound to several handle types.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ProjectileBuffNativesHandleFunction implements JassFunction {
	/**
	 * Ids 0 to 17 each pick their own lambda$JassNativeForType$N. The id 18 and every other byte,
	 * such as 127 or -5, reach the default branch.
	 */
	public final byte classId;
	/**
	 * Passed as the first argument to every dispatched method.
	 */
	public final ProjectileBuffNatives natives;
	/**
	 * Forwarded as the second argument to every branch, right after the natives object. The
	 * constructor stores it with no null check.
	 */
	public final HandleJassType type;

	/**
	 * The byte parameter comes last and is stored as classId without validation. An out-of-range
	 * value is not rejected; it simply selects the default branch at call time.
	 */
	public ProjectileBuffNativesHandleFunction(final ProjectileBuffNatives natives, final HandleJassType type, final byte i) {
		this.classId = i;
		this.natives = natives;
		this.type = type;
	}

	/**
	 * Does no argument-count or type checking of its own. The list and both scopes are passed
	 * through untouched, so any checks fall to the dispatched method.
	 */
	@Override
	public final JassValue call(final List<JassValue> arguments, final GlobalScope globalScope, final TriggerExecutionScope triggerExecutionScope) {
		// Dispatches to the native selected by classId; unknown ids fall through to the last one.
		return switch (this.classId) {
			case 0 -> ProjectileBuffNatives.lambda$JassNativeForType$0(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 1 -> ProjectileBuffNatives.lambda$JassNativeForType$1(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 2 -> ProjectileBuffNatives.lambda$JassNativeForType$2(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 3 -> ProjectileBuffNatives.lambda$JassNativeForType$3(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 4 -> ProjectileBuffNatives.lambda$JassNativeForType$4(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 5 -> ProjectileBuffNatives.lambda$JassNativeForType$5(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 6 -> ProjectileBuffNatives.lambda$JassNativeForType$6(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 7 -> ProjectileBuffNatives.lambda$JassNativeForType$7(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 8 -> ProjectileBuffNatives.lambda$JassNativeForType$8(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 9 -> ProjectileBuffNatives.lambda$JassNativeForType$9(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 10 -> ProjectileBuffNatives.lambda$JassNativeForType$10(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 11 -> ProjectileBuffNatives.lambda$JassNativeForType$11(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 12 -> ProjectileBuffNatives.lambda$JassNativeForType$12(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 13 -> ProjectileBuffNatives.lambda$JassNativeForType$13(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 14 -> ProjectileBuffNatives.lambda$JassNativeForType$14(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 15 -> ProjectileBuffNatives.lambda$JassNativeForType$15(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 16 -> ProjectileBuffNatives.lambda$JassNativeForType$16(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			case 17 -> ProjectileBuffNatives.lambda$JassNativeForType$17(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
			// For example, classId 18 or 100 both run this method.
			default -> ProjectileBuffNatives.lambda$JassNativeForType$18(this.natives, this.type, arguments, globalScope, triggerExecutionScope);
		};
	}
}
