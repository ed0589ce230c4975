/*
 * Routes one interpreter call to one of thirty static methods picked by the byte fixed at
 * construction. Twenty-nine of them are in UnitNatives, and the one reached through the default
 * branch is in WorldNatives. An instance keeps no other state, so it can be called repeatedly.
 * Each call passes the argument list and both scopes through unchanged and returns the chosen
 * method's result.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * Dispatches a JASS native call to one of the UnitNatives implementations
 * (or, for the last id, a WorldNatives one), selected by classId.
 */
public final class UnitNativesDispatch6 implements JassFunction {
	/**
	 * Final, so an instance always reaches the same target. Values 0 to 28 select a UnitNatives
	 * case, and any other value, negative bytes included, goes to the WorldNatives default.
	 */
	public final byte classId;

	/**
	 * No range check is made here, so an id above 28 or below 0 is stored as given, and each later
	 * call then reaches WorldNatives rather than failing.
	 */
	public UnitNativesDispatch6(byte classId) {
		this.classId = classId;
	}

	/**
	 * Parameters are forwarded untouched, so what a short or null argument list does depends on
	 * the selected method.
	 */
	@Override
	public final JassValue call(final List args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Case i calls lambda$register$(268 + i), continuing directly after lambda$register$267,
		// the last target of UnitNativesDispatch5; classId 10, for instance, reaches
		// lambda$register$278.
		switch (classId) {
			case 0:
				return UnitNatives.lambda$register$268(args, globalScope, triggerScope);
			case 1:
				return UnitNatives.lambda$register$269(args, globalScope, triggerScope);
			case 2:
				return UnitNatives.lambda$register$270(args, globalScope, triggerScope);
			case 3:
				return UnitNatives.lambda$register$271(args, globalScope, triggerScope);
			case 4:
				return UnitNatives.lambda$register$272(args, globalScope, triggerScope);
			case 5:
				return UnitNatives.lambda$register$273(args, globalScope, triggerScope);
			case 6:
				return UnitNatives.lambda$register$274(args, globalScope, triggerScope);
			case 7:
				return UnitNatives.lambda$register$275(args, globalScope, triggerScope);
			case 8:
				return UnitNatives.lambda$register$276(args, globalScope, triggerScope);
			case 9:
				return UnitNatives.lambda$register$277(args, globalScope, triggerScope);
			case 10:
				return UnitNatives.lambda$register$278(args, globalScope, triggerScope);
			case 11:
				return UnitNatives.lambda$register$279(args, globalScope, triggerScope);
			case 12:
				return UnitNatives.lambda$register$280(args, globalScope, triggerScope);
			case 13:
				return UnitNatives.lambda$register$281(args, globalScope, triggerScope);
			case 14:
				return UnitNatives.lambda$register$282(args, globalScope, triggerScope);
			case 15:
				return UnitNatives.lambda$register$283(args, globalScope, triggerScope);
			case 16:
				return UnitNatives.lambda$register$284(args, globalScope, triggerScope);
			case 17:
				return UnitNatives.lambda$register$285(args, globalScope, triggerScope);
			case 18:
				return UnitNatives.lambda$register$286(args, globalScope, triggerScope);
			case 19:
				return UnitNatives.lambda$register$287(args, globalScope, triggerScope);
			case 20:
				return UnitNatives.lambda$register$288(args, globalScope, triggerScope);
			case 21:
				return UnitNatives.lambda$register$289(args, globalScope, triggerScope);
			case 22:
				return UnitNatives.lambda$register$290(args, globalScope, triggerScope);
			case 23:
				return UnitNatives.lambda$register$291(args, globalScope, triggerScope);
			case 24:
				return UnitNatives.lambda$register$292(args, globalScope, triggerScope);
			case 25:
				return UnitNatives.lambda$register$293(args, globalScope, triggerScope);
			case 26:
				return UnitNatives.lambda$register$294(args, globalScope, triggerScope);
			case 27:
				return UnitNatives.lambda$register$295(args, globalScope, triggerScope);
			case 28:
				return UnitNatives.lambda$register$296(args, globalScope, triggerScope);
			// Reached by id 29 and by every other unmatched byte, such as 30 or -1. A wrong id
			// therefore runs this WorldNatives method instead of raising an error.
			default:
				return WorldNatives.lambda$createContext$5(args, globalScope, triggerScope);
		}
	}
}
