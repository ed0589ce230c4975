/*
 * Routes a call to a static helper that needs no bound object, chosen only by classId, and passes
 * just the arguments and both scopes. Case 0 goes to OrderNatives, case 1 to Jass2.JUIEnvironment,
 * and every other value, including the default, goes to PlatformNatives. Because classId is the
 * only state, any two instances holding the same value behave identically and are interchangeable.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class StaticNativesDispatcher implements JassFunction {
	/**
	 * The sole field. Values 0 through 28 are matched explicitly, and the rest of the signed byte
	 * range falls to the default.
	 */
	public final byte classId;

	public StaticNativesDispatcher(final byte classId) {
		this.classId = classId;
	}

	@Override
	public final JassValue call(final List arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		switch (this.classId) {
			case 0: {
				// The only branch that reaches OrderNatives; unlike the helpers in
				// OrderNativesDispatcher, this one receives no OrderNatives instance.
				return OrderNatives.$r8$lambda$50loAZuUNOT91SNljja_8CV6MGs(arguments, globalScope, triggerScope);
			}
			// The helper is on the nested Jass2.JUIEnvironment type, the only case that calls
			// outside OrderNatives and PlatformNatives.
			case 1: {
				return Jass2.JUIEnvironment.$r8$lambda$Ia13eLzqWZb784APDPbkoRff25Y(arguments, globalScope,
						triggerScope);
			}
			case 2: {
				// Every case from 2 upward, 27 explicit ones plus the default, calls a
				// PlatformNatives helper, so 28 PlatformNatives helpers are reachable.
				return PlatformNatives.$r8$lambda$QSJFmflCZ3U_0T_MZkrffaCw1LM(arguments, globalScope, triggerScope);
			}
			case 3: {
				return PlatformNatives.$r8$lambda$mg2CGKhBpaHrqmYzuEvboauiRqY(arguments, globalScope, triggerScope);
			}
			case 4: {
				return PlatformNatives.$r8$lambda$Vc79j3ImIRUbBJ0jkPTf6LJPM_A(arguments, globalScope, triggerScope);
			}
			case 5: {
				return PlatformNatives.$r8$lambda$sSjNoCkvlwKj1F3slO6L8nIOVpY(arguments, globalScope, triggerScope);
			}
			case 6: {
				return PlatformNatives.$r8$lambda$QVkuYggBEZgSDGGVcSlSrsJpvDw(arguments, globalScope, triggerScope);
			}
			case 7: {
				return PlatformNatives.$r8$lambda$YNUNLW1fDzSmB2LdYFJr9fSlVXI(arguments, globalScope, triggerScope);
			}
			case 8: {
				return PlatformNatives.$r8$lambda$VnBzi6OR_pPgMRJ7M_O8lkJNdTs(arguments, globalScope, triggerScope);
			}
			case 9: {
				return PlatformNatives.$r8$lambda$XP_f7S2zn4TOVoRMekfAz_XvMoI(arguments, globalScope, triggerScope);
			}
			case 10: {
				return PlatformNatives.$r8$lambda$tqATN4Dajb5p_ImAUlUR6U3NNrw(arguments, globalScope, triggerScope);
			}
			case 11: {
				return PlatformNatives.$r8$lambda$TF05onW_RYq3jkox9MFrThAr8kY(arguments, globalScope, triggerScope);
			}
			case 12: {
				return PlatformNatives.$r8$lambda$ZAMXGWmRLbTpaeUr9wnGriv7vsM(arguments, globalScope, triggerScope);
			}
			case 13: {
				return PlatformNatives.$r8$lambda$NqZzbF_u7egXUil_5cewseRx0aI(arguments, globalScope, triggerScope);
			}
			case 14: {
				return PlatformNatives.$r8$lambda$0JnM0_Ip_OsAgB7SrPqSHUvCSWo(arguments, globalScope, triggerScope);
			}
			case 15: {
				return PlatformNatives.$r8$lambda$a1mNnGeB2JULaG6DzLUV4IFn_0M(arguments, globalScope, triggerScope);
			}
			case 16: {
				return PlatformNatives.$r8$lambda$jfmCNu5Tm_BT1Mxvq5fSY9f3Re4(arguments, globalScope, triggerScope);
			}
			case 17: {
				return PlatformNatives.$r8$lambda$n6wkCEx993bAzic4vurP2C51y3I(arguments, globalScope, triggerScope);
			}
			case 18: {
				return PlatformNatives.$r8$lambda$ukSCcaJw_D2LgeNp3c7hUYOQeBI(arguments, globalScope, triggerScope);
			}
			case 19: {
				return PlatformNatives.$r8$lambda$0i_VIt1V82jgoTx_ptERDsqAdzI(arguments, globalScope, triggerScope);
			}
			case 20: {
				return PlatformNatives.$r8$lambda$Ne6M2jjsUpsLt3Yl6KJibc34Qy0(arguments, globalScope, triggerScope);
			}
			case 21: {
				return PlatformNatives.$r8$lambda$UuPzqZFA8XeGbPLR3SS6fN_j_Qw(arguments, globalScope, triggerScope);
			}
			case 22: {
				return PlatformNatives.$r8$lambda$h__HrAkpKubdpMSgZlouC1Dc_kQ(arguments, globalScope, triggerScope);
			}
			case 23: {
				return PlatformNatives.$r8$lambda$j_SuYp_VJsNSdtHdrNmZXIwf2Og(arguments, globalScope, triggerScope);
			}
			case 24: {
				return PlatformNatives.$r8$lambda$RH11BPl9XsdsH8exsYS_Wxd8Gtw(arguments, globalScope, triggerScope);
			}
			case 25: {
				return PlatformNatives.$r8$lambda$S7uUtSGthUXHv8Lruj6RbXoaDtY(arguments, globalScope, triggerScope);
			}
			case 26: {
				return PlatformNatives.$r8$lambda$53yu8_Rga8rjln_eFfkeSElTv0E(arguments, globalScope, triggerScope);
			}
			case 27: {
				return PlatformNatives.$r8$lambda$UIPey5YRMwgAoRCBPEVeW0fV2ow(arguments, globalScope, triggerScope);
			}
			// 28 is the last explicit case; a new helper would take 29, which currently runs the
			// default.
			case 28: {
				return PlatformNatives.$r8$lambda$wcb_lW79KYGxoJAA8JgHhYmJSZs(arguments, globalScope, triggerScope);
			}
			// Runs for 29 to 127 and every negative byte; for instance, classId -128 and classId
			// 64 both call this helper.
			default: {
				return PlatformNatives.$r8$lambda$fWmeUngFDzhhGMmV2mC1Szi4Zq0(arguments, globalScope, triggerScope);
			}
		}
	}
}
