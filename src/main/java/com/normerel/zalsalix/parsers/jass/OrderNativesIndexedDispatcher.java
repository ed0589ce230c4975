/*
 * Routes a call to one of nine OrderNatives helpers chosen by classId, passing the bound
 * OrderNatives, the arguments and both scopes. It has the same shape as OrderNativesDispatcher but
 * a separate set of helpers, so a given classId means different things in the two classes: 3 here
 * and 3 there reach different methods.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class OrderNativesIndexedDispatcher implements JassFunction {
	/**
	 * Values 0 through 7 are explicit; the default handles 8 and every other byte, including
	 * negatives.
	 */
	public final byte classId;
	public final OrderNatives natives;

	public OrderNativesIndexedDispatcher(final OrderNatives natives, final byte classId) {
		this.classId = classId;
		this.natives = natives;
	}

	@Override
	public final JassValue call(final List arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final byte classId = this.classId;
		final OrderNatives natives = this.natives;
		switch (classId) {
			case 0: {
				return OrderNatives.$r8$lambda$Gvh2W29vK4NMbZgze2WjInZ1Sek(natives, arguments, globalScope,
						triggerScope);
			}
			case 1: {
				return OrderNatives.$r8$lambda$ZoN0j9L0RL_lqiqCXmEXlXYQNQM(natives, arguments, globalScope,
						triggerScope);
			}
			case 2: {
				return OrderNatives.$r8$lambda$eB2wyf5wiw2YcOn3Z__W_wraxiw(natives, arguments, globalScope,
						triggerScope);
			}
			case 3: {
				return OrderNatives.$r8$lambda$oK_dusknpXtpUUvIDWalLF26P5M(natives, arguments, globalScope,
						triggerScope);
			}
			case 4: {
				return OrderNatives.$r8$lambda$H7KhOQSvMzFEx0k9r6B5CzAcceE(natives, arguments, globalScope,
						triggerScope);
			}
			case 5: {
				return OrderNatives.$r8$lambda$3rtT_DZSc90HCkrk9RGetR2i2Nk(natives, arguments, globalScope,
						triggerScope);
			}
			case 6: {
				return OrderNatives.$r8$lambda$Ec00zAmqIRSUyJITdxGua9UQjSM(natives, arguments, globalScope,
						triggerScope);
			}
			case 7: {
				return OrderNatives.$r8$lambda$VXsiNCLNUhRjtk35YAxzweg_LjE(natives, arguments, globalScope,
						triggerScope);
			}
			// The ninth helper; for example, classId 8 and classId 100 both arrive here.
			default: {
				return OrderNatives.$r8$lambda$NFpnU_nb6xhbQCQK7uylhfvLKa4(natives, arguments, globalScope,
						triggerScope);
			}
		}
	}
}
