/*
 * Binds a UnitNatives instance and a HandleJassType to one of thirteen helpers so that they can
 * serve as a JassFunction. Both values are fixed at construction and passed, together with the
 * interpreter's arguments and scopes, to the helper chosen by the byte. That helper's JassValue
 * becomes the result.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class UnitNativesTypedJassFunction implements JassFunction {
	public final byte classId;
	public final UnitNatives natives;
	/**
	 * Given to the helper right after natives, so two instances with the same selector can act on
	 * different handle types.
	 */
	public final HandleJassType type;

	public UnitNativesTypedJassFunction(UnitNatives natives, HandleJassType type, byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.type = type;
	}

	@Override
	public final JassValue call(List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		byte classId = this.classId;
		HandleJassType type = this.type;
		UnitNatives natives = this.natives;
		// Cases 0 to 11 each name their own helper; for example, classId 7 runs the eighth one
		// listed.
		switch (classId) {
		case 0:
			return UnitNatives.$r8$lambda$uXHbMQap20P0S3Z5K73YeamPMhU(natives, type, args, globalScope, triggerScope);
		case 1:
			return UnitNatives.$r8$lambda$OGwkp4ZwVB3sND4LAJY9hKXXFps(natives, type, args, globalScope, triggerScope);
		case 2:
			return UnitNatives.$r8$lambda$08cm8_nokZT3LWUh_Zg1NMbYhe8(natives, type, args, globalScope, triggerScope);
		case 3:
			return UnitNatives.$r8$lambda$55resiwZ_UXk1XAigTBJSPjOJcA(natives, type, args, globalScope, triggerScope);
		case 4:
			return UnitNatives.$r8$lambda$YDWvoM_hvG03KzqLl6L3Ec8lRS4(natives, type, args, globalScope, triggerScope);
		case 5:
			return UnitNatives.$r8$lambda$xIof3rRmS0bI3ahCeot5qBnp5yA(natives, type, args, globalScope, triggerScope);
		case 6:
			return UnitNatives.$r8$lambda$VYH4y_4x4so7PQh2auXtMeAB_YI(natives, type, args, globalScope, triggerScope);
		case 7:
			return UnitNatives.$r8$lambda$vL24lNZiPRAchAs85j_8aLs7S0E(natives, type, args, globalScope, triggerScope);
		case 8:
			return UnitNatives.$r8$lambda$64494T0ehnacfLI14kf0OdC0oOw(natives, type, args, globalScope, triggerScope);
		case 9:
			return UnitNatives.$r8$lambda$_np_DAxDMHFyRd_C6R9tYK4Buao(natives, type, args, globalScope, triggerScope);
		case 10:
			return UnitNatives.$r8$lambda$b0BWNl0Y0BpPaIbNz7lU1vjlKyg(natives, type, args, globalScope, triggerScope);
		case 11:
			return UnitNatives.$r8$lambda$Fu2cIxGD1tNRLLZQ_bHVEVgehnI(natives, type, args, globalScope, triggerScope);
		// Catches 12 and above and all negative bytes, so an unknown selector runs this helper
		// rather than failing.
		default:
			return UnitNatives.$r8$lambda$yYsr_QVj64HLEdvSU4rYkiu9YN4(natives, type, args, globalScope, triggerScope);
		}
	}
}
