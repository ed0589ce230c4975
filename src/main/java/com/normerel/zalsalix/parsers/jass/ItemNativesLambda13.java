/*
 * Chooses between two ItemNatives helpers by a byte tag. It forwards the captured
 * JassNativeManager with the argument list and both scopes, and returns the result unchanged. Tag
 * 0 picks the first helper; every other value, negative ones included, picks the second.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.function.JassNativeManager;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesLambda13 implements JassFunction {
	public final byte classId;
	/**
	 * Passed as the first argument to whichever of the two helpers runs, so both see the same
	 * manager.
	 */
	public final JassNativeManager manager;

	public ItemNativesLambda13(final JassNativeManager manager, final byte b) {
		this.classId = b;
		this.manager = manager;
	}

	@Override
	public final JassValue call(final List list, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		switch (this.classId) {
		case 0: {
			return ItemNatives.$r8$lambda$8tV2SP6bxSzb1SfCgT2mCZkj_Gw(this.manager, list, globalScope,
					triggerExecutionScope);
		}
		default: {
			return ItemNatives.$r8$lambda$IClSKZzJL37zhV2T9AxAEZCN0H0(this.manager, list, globalScope,
					triggerExecutionScope);
		}
		}
	}
}
