/*
 * Routes one interpreter call to one of thirty static UnitNatives methods, picked by the byte
 * fixed at construction. An instance keeps no other state, so it can be called repeatedly. Each
 * call passes the argument list and both scopes through unchanged and returns the chosen method's
 * result.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

/**
 * Dispatches a JASS native call to one of the UnitNatives implementations,
 * selected by classId.
 */
public final class UnitNativesDispatch5 implements JassFunction {
	/**
	 * Final, so an instance always reaches the same target. Values 0 to 28 select a named case,
	 * and every other value, negative bytes included, reaches the default.
	 */
	public final byte classId;

	/**
	 * No range check is made here, so an out-of-range id is accepted and is only later sent to the
	 * default branch.
	 */
	public UnitNativesDispatch5(byte classId) {
		this.classId = classId;
	}

	/**
	 * No argument count or type is checked here, so what a short or null list does depends wholly
	 * on the selected method.
	 */
	@Override
	public final JassValue call(final List args, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Case i calls lambda$register$(238 + i); for example, classId 5 reaches
		// lambda$register$243.
		switch (classId) {
			case 0:
				return UnitNatives.lambda$register$238(args, globalScope, triggerScope);
			case 1:
				return UnitNatives.lambda$register$239(args, globalScope, triggerScope);
			case 2:
				return UnitNatives.lambda$register$240(args, globalScope, triggerScope);
			case 3:
				return UnitNatives.lambda$register$241(args, globalScope, triggerScope);
			case 4:
				return UnitNatives.lambda$register$242(args, globalScope, triggerScope);
			case 5:
				return UnitNatives.lambda$register$243(args, globalScope, triggerScope);
			case 6:
				return UnitNatives.lambda$register$244(args, globalScope, triggerScope);
			case 7:
				return UnitNatives.lambda$register$245(args, globalScope, triggerScope);
			case 8:
				return UnitNatives.lambda$register$246(args, globalScope, triggerScope);
			case 9:
				return UnitNatives.lambda$register$247(args, globalScope, triggerScope);
			case 10:
				return UnitNatives.lambda$register$248(args, globalScope, triggerScope);
			case 11:
				return UnitNatives.lambda$register$249(args, globalScope, triggerScope);
			case 12:
				return UnitNatives.lambda$register$250(args, globalScope, triggerScope);
			case 13:
				return UnitNatives.lambda$register$251(args, globalScope, triggerScope);
			case 14:
				return UnitNatives.lambda$register$252(args, globalScope, triggerScope);
			case 15:
				return UnitNatives.lambda$register$253(args, globalScope, triggerScope);
			case 16:
				return UnitNatives.lambda$register$254(args, globalScope, triggerScope);
			case 17:
				return UnitNatives.lambda$register$255(args, globalScope, triggerScope);
			case 18:
				return UnitNatives.lambda$register$256(args, globalScope, triggerScope);
			case 19:
				return UnitNatives.lambda$register$257(args, globalScope, triggerScope);
			case 20:
				return UnitNatives.lambda$register$258(args, globalScope, triggerScope);
			case 21:
				return UnitNatives.lambda$register$259(args, globalScope, triggerScope);
			case 22:
				return UnitNatives.lambda$register$260(args, globalScope, triggerScope);
			case 23:
				return UnitNatives.lambda$register$261(args, globalScope, triggerScope);
			case 24:
				return UnitNatives.lambda$register$262(args, globalScope, triggerScope);
			case 25:
				return UnitNatives.lambda$register$263(args, globalScope, triggerScope);
			case 26:
				return UnitNatives.lambda$register$264(args, globalScope, triggerScope);
			case 27:
				return UnitNatives.lambda$register$265(args, globalScope, triggerScope);
			case 28:
				return UnitNatives.lambda$register$266(args, globalScope, triggerScope);
			// Taken for 29, which makes lambda$register$267 the thirtieth target, and equally for
			// any other unmatched byte such as -1 or 100, with no error raised.
			default:
				return UnitNatives.lambda$register$267(args, globalScope, triggerScope);
		}
	}
}
