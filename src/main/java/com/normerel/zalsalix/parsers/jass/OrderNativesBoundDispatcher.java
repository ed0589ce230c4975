/*
 * Binds an OrderNatives and an OrderNativesDispatcher and forwards both, with the call's arguments
 * and scopes, to one of two OrderNatives helpers. Nothing here invokes the dispatcher; it is
 * passed along as a value, so the helper receives a second native function alongside the
 * OrderNatives instance.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class OrderNativesBoundDispatcher implements JassFunction {
	public final byte classId;
	public final OrderNatives natives;
	public final OrderNativesDispatcher dispatcher;

	public OrderNativesBoundDispatcher(final OrderNatives natives, final OrderNativesDispatcher dispatcher,
			final byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.dispatcher = dispatcher;
	}

	@Override
	public final JassValue call(final List arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final byte classId = this.classId;
		final OrderNativesDispatcher dispatcher = this.dispatcher;
		final OrderNatives natives = this.natives;
		// Only classId 0 has its own helper; 1, 5 or any other value takes the default branch.
		switch (classId) {
			case 0: {
				return OrderNatives.$r8$lambda$iFA7dP17iDFPlDVjNyaOlyV24I4(natives, dispatcher, arguments, globalScope,
						triggerScope);
			}
			default: {
				return OrderNatives.$r8$lambda$nDbI6_XxHjfQK5BIT4SO92G2dag(natives, dispatcher, arguments, globalScope,
						triggerScope);
			}
		}
	}
}
