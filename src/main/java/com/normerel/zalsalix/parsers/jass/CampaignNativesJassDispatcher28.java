/*
 * Maps a byte chosen at construction to one of thirty static bodies in CampaignNatives, so a
 * single class can stand in for many JASS natives that capture no state. Each call hands the
 * caller's argument list, global scope and trigger scope straight to the selected body and returns
 * its JassValue unchanged. Instances hold only the final selector byte, so one instance can be
 * registered once and called repeatedly with the same routing.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

// Forwards each native call to one of CampaignNatives' lambda bodies, chosen by classId
public final class CampaignNativesJassDispatcher28 implements JassFunction {
	/**
	 * Valid selectors are 0 to 28 for the named cases. Any other byte, such as 29 or -1, reaches
	 * the default body, so renumbering cases changes which body every existing instance invokes.
	 */
	public final byte classId;

	/**
	 * No range check is made; the value is stored as given and only interpreted at call time.
	 */
	public CampaignNativesJassDispatcher28(final byte classId) {
		this.classId = classId;
	}

	/**
	 * The arguments and scopes are neither inspected nor replaced here, so any check of argument
	 * count or types happens only inside the selected body.
	 */
	@Override
	public final JassValue call(final List<JassValue> jassArguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// For example, an instance built with classId 3 always forwards to the case-3 body, while
		// one built with 100 forwards to the default body.
		switch (this.classId) {
		case 0:
			return CampaignNatives.$r8$lambda$l6mVu0romeRk_7aoDK77IDU6QYo(jassArguments, globalScope, triggerScope);
		case 1:
			return CampaignNatives.$r8$lambda$2Vphn59T3jrjyzVVfW3tS4a7NTg(jassArguments, globalScope, triggerScope);
		case 2:
			return CampaignNatives.$r8$lambda$OmMKS45LNAeWJ0RjdvLOJJL7f1g(jassArguments, globalScope, triggerScope);
		case 3:
			return CampaignNatives.$r8$lambda$MtoVqHWhLluVQD6TiyHhQRkXf68(jassArguments, globalScope, triggerScope);
		case 4:
			return CampaignNatives.$r8$lambda$PN5Ar2qgI4xRu2wNm70Ga4TqMa4(jassArguments, globalScope, triggerScope);
		case 5:
			return CampaignNatives.$r8$lambda$5zCb_jHOGzB7fbGAM2U7hbpO8GI(jassArguments, globalScope, triggerScope);
		case 6:
			return CampaignNatives.$r8$lambda$kawwQwmTThHnJotuNVMPu2uJ190(jassArguments, globalScope, triggerScope);
		case 7:
			return CampaignNatives.$r8$lambda$cZISVDI57xBwS8mDwujqGcEvWQk(jassArguments, globalScope, triggerScope);
		case 8:
			return CampaignNatives.$r8$lambda$RXBfXA8ETNmoFTxtZx2V2cg7ZF4(jassArguments, globalScope, triggerScope);
		case 9:
			return CampaignNatives.$r8$lambda$Mb6F0enydeU4W0_JzNA0Y3XOQNw(jassArguments, globalScope, triggerScope);
		case 10:
			return CampaignNatives.$r8$lambda$ocFR4hFkJ_WON9mh0F6pkw7HTzU(jassArguments, globalScope, triggerScope);
		case 11:
			return CampaignNatives.$r8$lambda$G5Nl8KYF_A2WVjs6fdmacf_axnI(jassArguments, globalScope, triggerScope);
		case 12:
			return CampaignNatives.$r8$lambda$lQPaRiE_6Myi44uEI8ZfYwD9w_I(jassArguments, globalScope, triggerScope);
		case 13:
			return CampaignNatives.$r8$lambda$2hOgshXmHGYlaTE5xD3BbTvaQmQ(jassArguments, globalScope, triggerScope);
		case 14:
			return CampaignNatives.$r8$lambda$LHcYrasC0i3_TAOvG4KbZCKKhQ4(jassArguments, globalScope, triggerScope);
		case 15:
			return CampaignNatives.$r8$lambda$pkZEfpSMxpm_mKKDharNlWvoSA8(jassArguments, globalScope, triggerScope);
		case 16:
			return CampaignNatives.$r8$lambda$rXI_wlSWxOrT_CIT3vw29PWN8UM(jassArguments, globalScope, triggerScope);
		case 17:
			return CampaignNatives.$r8$lambda$9sXPYlaTllTRrwNpnnpmeJuf3Fc(jassArguments, globalScope, triggerScope);
		case 18:
			return CampaignNatives.$r8$lambda$65BwPUt1Oja7PejfRW_I7pw2rUU(jassArguments, globalScope, triggerScope);
		case 19:
			return CampaignNatives.$r8$lambda$9Tb1LoSNeMOAo0SjGW3k0ZJko8w(jassArguments, globalScope, triggerScope);
		case 20:
			return CampaignNatives.$r8$lambda$TbFlPl5yRAKnGukiYL2QcRLWmbg(jassArguments, globalScope, triggerScope);
		case 21:
			return CampaignNatives.$r8$lambda$w7uH6VcvjyiXtY6husBi_sP_WDM(jassArguments, globalScope, triggerScope);
		case 22:
			return CampaignNatives.$r8$lambda$8_2HeLX7mlEpM_txAEYc00ccrmI(jassArguments, globalScope, triggerScope);
		case 23:
			return CampaignNatives.$r8$lambda$0stKHvzEILwXxyttMz7AVGP9D0w(jassArguments, globalScope, triggerScope);
		case 24:
			return CampaignNatives.$r8$lambda$SC_WxqmyIDqaH8SK5Y4uJR4rlXU(jassArguments, globalScope, triggerScope);
		case 25:
			return CampaignNatives.$r8$lambda$fDpqL5qZTreq_Tm9PpE5JfPQd9c(jassArguments, globalScope, triggerScope);
		case 26:
			return CampaignNatives.$r8$lambda$VoQHI_rp1qsJJmxfKNhgqKxn_CQ(jassArguments, globalScope, triggerScope);
		case 27:
			return CampaignNatives.$r8$lambda$7TXI7oiSd9kHiuHUEeVq_ka01Y4(jassArguments, globalScope, triggerScope);
		case 28:
			return CampaignNatives.$r8$lambda$__11dMfQuAe_YMPfBrh6duZurGE(jassArguments, globalScope, triggerScope);
		// The default branch serves both the thirtieth native and any out-of-range selector.
		default:
			return CampaignNatives.$r8$lambda$nOmSFuRDOioa_si_ORCUPSDjhJg(jassArguments, globalScope, triggerScope);
		}
	}
}
