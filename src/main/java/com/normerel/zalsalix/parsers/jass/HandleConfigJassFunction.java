/*
 * Wraps a JASS native that needs a HandleJassType as well as the map config. Call forwards the
 * stored type and config, followed by the interpreter's arguments and scopes, to one of eight
 * ConfigNatives methods chosen by classId. Selectors 0 to 6 map to their own cases and every other
 * value goes to the default target.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

import java.util.List;

public final class HandleConfigJassFunction implements JassFunction {
	public final byte classId;
	public final HandleJassType type;
	public final War3MapConfig config;

	// Selects the default branch of call
	public HandleConfigJassFunction(War3MapConfig config, HandleJassType handleJassType) {
		this.classId = 7;
		this.config = config;
		this.type = handleJassType;
	}

	/**
	 * Parameter order differs from the two-argument constructor, with type before config here, so
	 * the overloads are told apart by argument types and count. The selector is stored without a
	 * range check.
	 */
	public HandleConfigJassFunction(HandleJassType handleJassType, War3MapConfig config, byte b) {
		this.classId = b;
		this.type = handleJassType;
		this.config = config;
	}

	@Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// A selector of 7 given to the three-argument constructor reaches the same target as the
		// two-argument constructor, since both fall through to default.
		switch (this.classId) {
		case 0:
			return ConfigNatives.$r8$lambda$RHWZrvaIEu2u438v3HdP1gadkdU(this.type, this.config, arguments, globalScope,
					triggerScope);
		case 1:
			return ConfigNatives.$r8$lambda$_S1XlL9D7G150zVqkGAm4tDccwA(this.type, this.config, arguments, globalScope,
					triggerScope);
		case 2:
			return ConfigNatives.$r8$lambda$6H4pWRrMfjBTAb9VlCcCQc2aAB8(this.type, this.config, arguments, globalScope,
					triggerScope);
		case 3:
			return ConfigNatives.$r8$lambda$glBl7PXUdmVvC_SNKrdX8K8KD3U(this.type, this.config, arguments, globalScope,
					triggerScope);
		case 4:
			return ConfigNatives.$r8$lambda$hPkoyqyyzFQrKsij0U479PpOJP8(this.type, this.config, arguments, globalScope,
					triggerScope);
		case 5:
			return ConfigNatives.$r8$lambda$ClxP_fKL2D9KcdSr03H6e33xk1k(this.type, this.config, arguments, globalScope,
					triggerScope);
		case 6:
			return ConfigNatives.$r8$lambda$ifaZbegWADwvRznT1ets8OSKGiY(this.type, this.config, arguments, globalScope,
					triggerScope);
		default:
			return ConfigNatives.$r8$lambda$F_tMIdic7R7PWtEW6C3wnvU6R5E(this.type, this.config, arguments, globalScope,
					triggerScope);
		}
	}
}
