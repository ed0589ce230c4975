/*
 * Adapts a JASS native that needs both the game UI and the map config: call passes the stored
 * GameUI and War3MapConfig, in that order, ahead of the interpreter's arguments and scopes, to a
 * ConfigNatives method picked by classId.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

import java.util.List;

public final class ConfigUiJassFunction implements JassFunction {
	public final byte classId;
	public final War3MapConfig config;
	public final GameUI ui;

	public ConfigUiJassFunction(GameUI gameUI, War3MapConfig config, byte b) {
		this.classId = b;
		this.ui = gameUI;
		this.config = config;
	}

	@Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// Only selector 0 has its own case; every other byte value, such as 1 or -1, goes to the
		// second target.
		switch (classId) {
		case 0:
			return ConfigNatives.$r8$lambda$y00uhLIHInTCO9895e3OqpxZczg(this.ui, this.config, arguments, globalScope,
					triggerScope);
		default:
			return ConfigNatives.$r8$lambda$gHyRsjYErBM_lSkm3v3f2oE2eiU(this.ui, this.config, arguments, globalScope,
					triggerScope);
		}
	}
}
