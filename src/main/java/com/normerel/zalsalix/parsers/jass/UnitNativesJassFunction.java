/*
 * Wraps one of thirty UnitNatives helpers as a JassFunction the interpreter can call. The
 * UnitNatives instance and a byte selector are fixed at construction. Each call() reads them,
 * forwards the interpreter's arguments, global scope and trigger scope to the matching static
 * helper, and hands back that helper's JassValue. Both fields are final, so one instance can be
 * registered once and called any number of times with the same routing.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class UnitNativesJassFunction implements JassFunction {
	/**
	 * Chooses the helper: 0 through 28 select their own case and any other value selects the
	 * default one.
	 */
	public final byte classId;
	/**
	 * Handed to every helper as its first argument, so all natives built from the same UnitNatives
	 * share whatever state it holds.
	 */
	public final UnitNatives natives;

	public UnitNativesJassFunction(UnitNatives natives, byte classId) {
		this.classId = classId;
		this.natives = natives;
	}

	@Override
	public final JassValue call(List args, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		byte classId = this.classId;
		UnitNatives natives = this.natives;
		// Each case returns directly, so no fall-through can run a second helper; for example,
		// classId 14 runs only the fifteenth helper listed.
		switch (classId) {
		case 0:
			return UnitNatives.$r8$lambda$2lUoq0RlJdY0Ame49s2jXuojDgU(natives, args, globalScope, triggerScope);
		case 1:
			return UnitNatives.$r8$lambda$cuQMm94nrGTKFaxF_9BT6wva_lo(natives, args, globalScope, triggerScope);
		case 2:
			return UnitNatives.$r8$lambda$TNDtkdx5AB6jxzuZgLBP0jnScrw(natives, args, globalScope, triggerScope);
		case 3:
			return UnitNatives.$r8$lambda$hrxpdzvvQFPdvmriCE6WqmEYSGk(natives, args, globalScope, triggerScope);
		case 4:
			return UnitNatives.$r8$lambda$vazPS0PlNJdCoujN3RVw587KR_o(natives, args, globalScope, triggerScope);
		case 5:
			return UnitNatives.$r8$lambda$S5VWZRJ8v5gwd54BFaaZoTiDtt4(natives, args, globalScope, triggerScope);
		case 6:
			return UnitNatives.$r8$lambda$YIqcLp1vQG1hy0D5h1jqTq21QRU(natives, args, globalScope, triggerScope);
		case 7:
			return UnitNatives.$r8$lambda$xbCv71MNjn71H29m7ycq8mqpHgw(natives, args, globalScope, triggerScope);
		case 8:
			return UnitNatives.$r8$lambda$9v8ZAlLrSRAZSXv6YVIb1C0T28E(natives, args, globalScope, triggerScope);
		case 9:
			return UnitNatives.$r8$lambda$4G1822cdpLMRxncdUhixbPBYWKY(natives, args, globalScope, triggerScope);
		case 10:
			return UnitNatives.$r8$lambda$GAMrPCKXCHbMAZoirwWVveN35YM(natives, args, globalScope, triggerScope);
		case 11:
			return UnitNatives.$r8$lambda$_0k26FiY3g4_CaSq_fOPEu3zOSg(natives, args, globalScope, triggerScope);
		case 12:
			return UnitNatives.$r8$lambda$UPusJ_CjsilxT_FfyrrfyQbGNPA(natives, args, globalScope, triggerScope);
		case 13:
			return UnitNatives.$r8$lambda$N17Vim7UjDF3OK9zYNWJBfXmoVo(natives, args, globalScope, triggerScope);
		case 14:
			return UnitNatives.$r8$lambda$MaxHHyIMhYS5Csl7HgJVVIy27as(natives, args, globalScope, triggerScope);
		case 15:
			return UnitNatives.$r8$lambda$tq21vbAXjlh0_wnAjVBYii_jPAI(natives, args, globalScope, triggerScope);
		case 16:
			return UnitNatives.$r8$lambda$Zq7459S4Pws86wOAcH7gjOVmF98(natives, args, globalScope, triggerScope);
		case 17:
			return UnitNatives.$r8$lambda$nl00QHFgx6wlqL6pUV7K25sKkbQ(natives, args, globalScope, triggerScope);
		case 18:
			return UnitNatives.$r8$lambda$NJF3X2INLlT9mQpxEhFiH5KxT34(natives, args, globalScope, triggerScope);
		case 19:
			return UnitNatives.$r8$lambda$A6mMGbB22bZIkkNB55NT3_rjx7s(natives, args, globalScope, triggerScope);
		case 20:
			return UnitNatives.$r8$lambda$cPc9ov3LI9V449aewZI7KSuNvc8(natives, args, globalScope, triggerScope);
		case 21:
			return UnitNatives.$r8$lambda$sT0qYOhDQT5yzOyOaaNEuO9qJXU(natives, args, globalScope, triggerScope);
		case 22:
			return UnitNatives.$r8$lambda$wIcQ4r_wPE1J8wfDemeH6jNz__8(natives, args, globalScope, triggerScope);
		case 23:
			return UnitNatives.$r8$lambda$qLsMX9AIOFuOdKMusfRqzxdI76U(natives, args, globalScope, triggerScope);
		case 24:
			return UnitNatives.$r8$lambda$zN4HrAEeMVKuzHQex0lyM2CmCbo(natives, args, globalScope, triggerScope);
		case 25:
			return UnitNatives.$r8$lambda$xy9XoGanEhbxOA_CFWFlDRdcz1E(natives, args, globalScope, triggerScope);
		case 26:
			return UnitNatives.$r8$lambda$fyQb52o5v_24wVzjAcekFbK4mLs(natives, args, globalScope, triggerScope);
		case 27:
			return UnitNatives.$r8$lambda$_u1rSnpZBAefkcGQy8fWEfu3WqI(natives, args, globalScope, triggerScope);
		case 28:
			return UnitNatives.$r8$lambda$ZIDYbDSWk4mArSBH4Uz9xeGc89I(natives, args, globalScope, triggerScope);
		// Covers 29 up to 127 and every negative byte, so a selector outside 0 to 28 is not an
		// error here but silently runs this helper.
		default:
			return UnitNatives.$r8$lambda$zOppy4sTazMUyYigcgM3L_DNWto(natives, args, globalScope, triggerScope);
		}
	}
}
