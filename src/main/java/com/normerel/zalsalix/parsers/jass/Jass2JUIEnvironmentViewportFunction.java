/*
 * Adapts a captured libGDX Viewport into a JassFunction whose body is one of three static
 * JUIEnvironment methods, chosen by the byte given to the constructor. Each call passes the
 * viewport plus the interpreter's arguments and scopes to the chosen method and returns its result
 * as is.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class Jass2JUIEnvironmentViewportFunction implements JassFunction {
	public final byte $r8$classId;
	public final Viewport f$0;

	/**
	 * Any byte other than 0 or 1 selects the third target, so 7 behaves exactly like 2.
	 */
	public Jass2JUIEnvironmentViewportFunction(Viewport viewport, byte b) {
		this.$r8$classId = b;
		this.f$0 = viewport;
	}

	@Override
	public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			case 0:
				// No argument checking happens here; the list and scopes reach the target
				// untouched.
				return Jass2.JUIEnvironment.$r8$lambda$MjvjVGSN5lKIPHSh_G2gbYXmhbk(this.f$0, list, globalScope, triggerExecutionScope);
			case 1:
				return Jass2.JUIEnvironment.$r8$lambda$8LRYuoEWun2qu_SPF8stI5Hfpa8(this.f$0, list, globalScope, triggerExecutionScope);
			default:
				return Jass2.JUIEnvironment.$r8$lambda$0A2aVXmqoSzRhfdAzeU3JSVFiBE(this.f$0, list, globalScope, triggerExecutionScope);
		}
	}
}
