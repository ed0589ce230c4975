/*
 * Lets one class stand in for thirty stateless JASS natives by switching on a byte fixed at
 * construction and calling the matching static body in CampaignNatives. The caller's argument list
 * and both scopes pass through untouched, and the body's JassValue is returned as is. The selector
 * is the only state and is final, so routing for a given instance never changes between calls.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

// Forwards each native call to one of CampaignNatives' lambda bodies, chosen by classId
public final class CampaignNativesJassDispatcher29 implements JassFunction {
	/**
	 * Cases 0 to 28 are explicit. Every other value, such as 29, 127 or a negative byte, shares
	 * the default body.
	 */
	public final byte classId;

	/**
	 * The byte is stored unchecked, so a mistaken value shows up only as the default body running
	 * when call is invoked.
	 */
	public CampaignNativesJassDispatcher29(final byte classId) {
		this.classId = classId;
	}

	/**
	 * Neither this method nor the switch validates the argument list. An empty or short list
	 * reaches the selected body as is.
	 */
	@Override
	public final JassValue call(final List<JassValue> jassArguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Traced example: classId 17 matches case 17 and returns that body's value. classId 40
		// matches no case and returns the default body's value.
		switch (this.classId) {
		case 0:
			return CampaignNatives.$r8$lambda$w5FGdbPHh1zsIPDP7gPxGQ4INGA(jassArguments, globalScope, triggerScope);
		case 1:
			return CampaignNatives.$r8$lambda$kNqwxJgF9j6baCxc22qejQrsRCw(jassArguments, globalScope, triggerScope);
		case 2:
			return CampaignNatives.$r8$lambda$tL2Ly_Ljlcskqk3qJlgwhCtsZuo(jassArguments, globalScope, triggerScope);
		case 3:
			return CampaignNatives.$r8$lambda$NjWM4c4WYjPfu1jt1r9OoCS6Eks(jassArguments, globalScope, triggerScope);
		case 4:
			return CampaignNatives.$r8$lambda$MC5j_rlW_Sxr1kd515k8dSzxsE0(jassArguments, globalScope, triggerScope);
		case 5:
			return CampaignNatives.$r8$lambda$2oJkBFmIAzlAdSDr8zHKiXewYy0(jassArguments, globalScope, triggerScope);
		case 6:
			return CampaignNatives.$r8$lambda$sUF8nbcHkZ00FxtYR9ZdATjEQbM(jassArguments, globalScope, triggerScope);
		case 7:
			return CampaignNatives.$r8$lambda$SWoxyZbW6T_y_KLPlnxfXDfT228(jassArguments, globalScope, triggerScope);
		case 8:
			return CampaignNatives.$r8$lambda$EvZIcHneECl__ufE85wTK8A9iWQ(jassArguments, globalScope, triggerScope);
		case 9:
			return CampaignNatives.$r8$lambda$w9NoEcPxkiZv3unFMiPJxpCKjIs(jassArguments, globalScope, triggerScope);
		case 10:
			return CampaignNatives.$r8$lambda$QdjTGh0UA2gucprohG_jOUQ83DQ(jassArguments, globalScope, triggerScope);
		case 11:
			return CampaignNatives.$r8$lambda$Uym87fz8X_r8I27iiHUbRwNIf94(jassArguments, globalScope, triggerScope);
		case 12:
			return CampaignNatives.$r8$lambda$Vp44P6dNNEzBgTvhpCdgjxxQujE(jassArguments, globalScope, triggerScope);
		case 13:
			return CampaignNatives.$r8$lambda$qGnTYnp6kr1MPAU5u9ZuGjCUyes(jassArguments, globalScope, triggerScope);
		case 14:
			return CampaignNatives.$r8$lambda$dbCWLRn07_vS3J9CqelgLbqhafk(jassArguments, globalScope, triggerScope);
		case 15:
			return CampaignNatives.$r8$lambda$zd8dlVnfrp_8l7ypxwam9w5__0c(jassArguments, globalScope, triggerScope);
		case 16:
			return CampaignNatives.$r8$lambda$h1eHdbc4n_lMS_Jx9MYNHp2T0fE(jassArguments, globalScope, triggerScope);
		case 17:
			return CampaignNatives.$r8$lambda$kN4Hf8DaOY2YOF_ei2E3jtLOzv4(jassArguments, globalScope, triggerScope);
		case 18:
			return CampaignNatives.$r8$lambda$HbfOGFgOXU2aJF__8PRRi7qoPvU(jassArguments, globalScope, triggerScope);
		case 19:
			return CampaignNatives.$r8$lambda$xoZsdT0VqQZX_jqL_ijTREAT1JA(jassArguments, globalScope, triggerScope);
		case 20:
			return CampaignNatives.$r8$lambda$tZWtRvKRQ15eQVzAWrlDmZJ4BnM(jassArguments, globalScope, triggerScope);
		case 21:
			return CampaignNatives.$r8$lambda$HD45iACX5e22Wx0ernzBT1brdJg(jassArguments, globalScope, triggerScope);
		case 22:
			return CampaignNatives.$r8$lambda$8mADiFUKzEhGW_8WuYG6_NeLkoI(jassArguments, globalScope, triggerScope);
		case 23:
			return CampaignNatives.$r8$lambda$c723vS9jft9xeFsaqg5YkIHmnXo(jassArguments, globalScope, triggerScope);
		case 24:
			return CampaignNatives.$r8$lambda$QohmJByCXccQ52HfmQRPkFTcbMw(jassArguments, globalScope, triggerScope);
		case 25:
			return CampaignNatives.$r8$lambda$aTfZNKaOeFLJsn5Tu5haxVhM43A(jassArguments, globalScope, triggerScope);
		case 26:
			return CampaignNatives.$r8$lambda$Z_fmYBrB3JZ07LvfqOcxgV_bmaU(jassArguments, globalScope, triggerScope);
		case 27:
			return CampaignNatives.$r8$lambda$zf_k_8sJCg9G_3Uj0Vtn50hWAXs(jassArguments, globalScope, triggerScope);
		case 28:
			return CampaignNatives.$r8$lambda$b8dnjdymI4uexUBKcRBnanOj3dI(jassArguments, globalScope, triggerScope);
		// Reached by the last native of the set and by any selector not listed above.
		default:
			return CampaignNatives.$r8$lambda$g25E3nppT9MUQtyoTtT7lLR9oqc(jassArguments, globalScope, triggerScope);
		}
	}
}
