/*
 * Exposes helpers that need no UnitNatives or TriggerNatives instance as JassFunction objects,
 * choosing among them by a byte fixed at construction. call() passes the interpreter's argument
 * list, global scope and trigger scope straight to the selected static helper of UnitNatives or
 * TriggerNatives and returns its JassValue. Because only the byte is stored, instances with equal
 * selectors behave identically.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class UnitNativesStaticJassFunction implements JassFunction {
	/**
	 * This is the sole state: 1 to 18 pick TriggerNatives helpers, while 0, 19 to 28 and every
	 * other value pick UnitNatives helpers.
	 */
	public final byte classId;

	public UnitNativesStaticJassFunction(byte classId) {
		this.classId = classId;
	}

	@Override
	public final JassValue call(List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// Whether a selector lands in UnitNatives or TriggerNatives depends only on its number;
		// for example, 5 runs a TriggerNatives helper and 20 a UnitNatives one.
		switch (classId) {
		case 0:
			return UnitNatives.$r8$lambda$P0Ri1Jbu9dorLXx7Ad6IFlzRVxs(args, globalScope, triggerScope);
		// Cases 1 through 18, eighteen in all, are the only ones routed to TriggerNatives.
		case 1:
			return TriggerNatives.$r8$lambda$ffzDjKxFkF3hMeJM15dYl8RoSsg(args, globalScope, triggerScope);
		case 2:
			return TriggerNatives.$r8$lambda$wZp_gKj_mx4bx_1RHwlAGNMkB1g(args, globalScope, triggerScope);
		case 3:
			return TriggerNatives.$r8$lambda$K4ImEnk67DlS0BfB0p07nI3ZyH0(args, globalScope, triggerScope);
		case 4:
			return TriggerNatives.$r8$lambda$n3xQ_mHRqzXnipGqRltQK3mzlH8(args, globalScope, triggerScope);
		case 5:
			return TriggerNatives.$r8$lambda$EuYnJPn28W9qaByu5_qUqKXXjFw(args, globalScope, triggerScope);
		case 6:
			return TriggerNatives.$r8$lambda$pekNZxGl_KvUy4OM_77jAwxzxvw(args, globalScope, triggerScope);
		case 7:
			return TriggerNatives.$r8$lambda$RXh7a575F2V4_XzvrIY8uNdVm_Q(args, globalScope, triggerScope);
		case 8:
			return TriggerNatives.$r8$lambda$kg_LHGGo78YfCfWUNhkiHRh1L4Q(args, globalScope, triggerScope);
		case 9:
			return TriggerNatives.$r8$lambda$3G40iWyqmEC_nwAHP2H3dp1gSuQ(args, globalScope, triggerScope);
		case 10:
			return TriggerNatives.$r8$lambda$DIBqXNpuNdBf5lt6HHqaSEqWOTA(args, globalScope, triggerScope);
		case 11:
			return TriggerNatives.$r8$lambda$qVOQ4s9DN09cBwMgZyDrUM5MI_g(args, globalScope, triggerScope);
		case 12:
			return TriggerNatives.$r8$lambda$kmAvM5_dMQk5sClgrPVyzbYZsJg(args, globalScope, triggerScope);
		case 13:
			return TriggerNatives.$r8$lambda$DAe415gl_6xzzAVMVGVsMnP9o0k(args, globalScope, triggerScope);
		case 14:
			return TriggerNatives.$r8$lambda$UlDtN2TzAdn8ysCCtFCs5Vh2DFg(args, globalScope, triggerScope);
		case 15:
			return TriggerNatives.$r8$lambda$Ca6SMAKBAkJ5jofHX5ifsnd6Qr4(args, globalScope, triggerScope);
		case 16:
			return TriggerNatives.$r8$lambda$S9_9w6Sh45_BiBGI0btetcI0skU(args, globalScope, triggerScope);
		case 17:
			return TriggerNatives.$r8$lambda$jFxdwmhj_axJFmvH1hlPdQU3e4w(args, globalScope, triggerScope);
		case 18:
			return TriggerNatives.$r8$lambda$WtManArjPETYFUA4ae3iAblRBss(args, globalScope, triggerScope);
		// From 19 on, dispatch returns to UnitNatives helpers.
		case 19:
			return UnitNatives.$r8$lambda$f227YFf0runU149_oxPY_jUSt34(args, globalScope, triggerScope);
		case 20:
			return UnitNatives.$r8$lambda$Sf4TLxydlzrLkcBG2_bfpe0_JYc(args, globalScope, triggerScope);
		case 21:
			return UnitNatives.$r8$lambda$o9QjGwTE0X65uXh4rEzUrpbZ9cw(args, globalScope, triggerScope);
		case 22:
			return UnitNatives.$r8$lambda$2qE_Vxg2hP_Q14Ku0O8L8vZGn_M(args, globalScope, triggerScope);
		case 23:
			return UnitNatives.$r8$lambda$1oLe_lRhyaQbT4_rYyKN0uralW8(args, globalScope, triggerScope);
		case 24:
			return UnitNatives.$r8$lambda$5n8fBXHtxwvKoZz7OpA7YGpEDFM(args, globalScope, triggerScope);
		case 25:
			return UnitNatives.$r8$lambda$ztDoexc4C3CEjwDK_kp0N_RKT_g(args, globalScope, triggerScope);
		case 26:
			return UnitNatives.$r8$lambda$5aGlVfxIqdMQAAChwm_bluvibKg(args, globalScope, triggerScope);
		case 27:
			return UnitNatives.$r8$lambda$_ruxusKAyLTBMW0LIX_Rp_Fd3Ak(args, globalScope, triggerScope);
		case 28:
			return UnitNatives.$r8$lambda$B_Oym28wVGcSs3k8jpxFCEWzWy0(args, globalScope, triggerScope);
		// Reached for 29 to 127 and for negative bytes such as -1, so any selector outside 0 to 28
		// runs this UnitNatives helper instead of failing.
		default:
			return UnitNatives.$r8$lambda$jwvbqGfz4mPGhgFkVSrJT8tBboU(args, globalScope, triggerScope);
		}
	}
}
