/*
 * Routes JASS natives that need the GameUI: call passes the stored ui and then the interpreter's
 * arguments and scopes to a static method chosen by classId. Case 0 goes to ConfigNatives, while
 * cases 1 to 3 plus any other value go to ConversionNatives.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.parsers.fdf.GameUI;

import java.util.List;

public final class UiJassFunction implements JassFunction {
	public final byte classId;
	public final GameUI ui;

	public UiJassFunction(GameUI gameUI, byte b) {
		this.classId = b;
		this.ui = gameUI;
	}

	@Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// The fields are final, so the local copies match them for the whole call.
		byte b = this.classId;
		GameUI gameUI = this.ui;
		switch (b) {
		case 0:
			return ConfigNatives.$r8$lambda$BOouDUPp5WnwogEavtwntgsmci4(gameUI, arguments, globalScope, triggerScope);
		case 1:
			return ConversionNatives.$r8$lambda$ns2Zp9aLFN2hLGGSDzVU_zttRqc(gameUI, arguments, globalScope,
					triggerScope);
		case 2:
			return ConversionNatives.$r8$lambda$0iw34ttkgl4gP2EoJzG6xIB9KNk(gameUI, arguments, globalScope,
					triggerScope);
		case 3:
			return ConversionNatives.$r8$lambda$vgQncX8NdFyk_V89mCrS8E3wwiE(gameUI, arguments, globalScope,
					triggerScope);
		// Covers 4 through 127 and all negative selectors.
		default:
			return ConversionNatives.$r8$lambda$5SsfgSX1FLzIac_wTC27YDIsKLw(gameUI, arguments, globalScope,
					triggerScope);
		}
	}
}
