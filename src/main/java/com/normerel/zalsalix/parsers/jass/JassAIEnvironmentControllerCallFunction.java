/*
 * Packs thirty controller-bound JassFunction bodies into one class. The constructor records an
 * AIController and a byte, and call uses that byte to forward to one static JassAIEnvironment
 * method. The target receives the controller first, then the argument list and the global and
 * trigger scopes exactly as the interpreter passed them. Whatever JassValue it returns goes
 * straight back to the caller. Because both fields are final, each instance's target is set once
 * and cannot change between calls.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.parsers.jass.ai.AIController;

import java.util.List;

public final class JassAIEnvironmentControllerCallFunction implements JassFunction {
	/**
	 * Holds the branch index; a byte can only hold -128 to 127, and only 0 through 28 have
	 * explicit cases.
	 */
	public final byte $r8$classId;
	/**
	 * The controller every branch acts on; it is passed along as the same reference without any
	 * check, so a null here reaches the target as null.
	 */
	public final AIController f$0;

	/**
	 * Callers choose the target only by this number: byte 3 makes call run the fourth listed
	 * method, and 29 or -5 both run the default one.
	 */
	public JassAIEnvironmentControllerCallFunction(AIController aIController, byte b) {
		this.$r8$classId = b;
		this.f$0 = aIController;
	}

	@Override
	public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			// The case numbers are the contract with whoever builds these instances; renumbering a
			// case changes which body every instance built with that byte runs.
			case 0:
				return JassAIEnvironment.$r8$lambda$ktE1e0Qxma7miHwARhbB6J76XsM(this.f$0, list, globalScope, triggerExecutionScope);
			case 1:
				return JassAIEnvironment.$r8$lambda$nHiGHrs1EbqvaTASxP5od_xzXng(this.f$0, list, globalScope, triggerExecutionScope);
			case 2:
				return JassAIEnvironment.$r8$lambda$N9URlg_bnk5EwpyWWPHRuLU7il4(this.f$0, list, globalScope, triggerExecutionScope);
			case 3:
				return JassAIEnvironment.$r8$lambda$8RxI_3w8MdvEDikiYtQpq3lVuAU(this.f$0, list, globalScope, triggerExecutionScope);
			case 4:
				return JassAIEnvironment.$r8$lambda$LtAdwt_kO_390uQ7tpRKScq1NkU(this.f$0, list, globalScope, triggerExecutionScope);
			case 5:
				return JassAIEnvironment.$r8$lambda$2wFCtDW7b__53tQZE_RQL905q5I(this.f$0, list, globalScope, triggerExecutionScope);
			case 6:
				return JassAIEnvironment.$r8$lambda$QEV1piY5K3iIomGeCaXKMNm23wQ(this.f$0, list, globalScope, triggerExecutionScope);
			case 7:
				return JassAIEnvironment.$r8$lambda$3d5Rgc6TWpfz0HNHEPpAxGhrsd0(this.f$0, list, globalScope, triggerExecutionScope);
			case 8:
				return JassAIEnvironment.$r8$lambda$4_bqXhXaHq6RzQFHFS90p90YSvk(this.f$0, list, globalScope, triggerExecutionScope);
			case 9:
				return JassAIEnvironment.$r8$lambda$I44iKiPhnAn21fiAQYkmSWHk96U(this.f$0, list, globalScope, triggerExecutionScope);
			case 10:
				return JassAIEnvironment.$r8$lambda$bLPmqLpWZfQYKcDWwrmlzbERHmg(this.f$0, list, globalScope, triggerExecutionScope);
			case 11:
				return JassAIEnvironment.$r8$lambda$IkzRxm3szidoL1Hzqw1DFHn5SsA(this.f$0, list, globalScope, triggerExecutionScope);
			case 12:
				return JassAIEnvironment.$r8$lambda$pOqSNSIQO8sKktVAlzI2SBudnfs(this.f$0, list, globalScope, triggerExecutionScope);
			case 13:
				return JassAIEnvironment.$r8$lambda$UtX9MCjJs_QPyvi2CZqWqvxr0sY(this.f$0, list, globalScope, triggerExecutionScope);
			case 14:
				// Every case is a direct return, so no branch falls through into another.
				return JassAIEnvironment.$r8$lambda$jRt7oPvRoo6lD6n0OMlTXJzL8m0(this.f$0, list, globalScope, triggerExecutionScope);
			case 15:
				return JassAIEnvironment.$r8$lambda$Iw6EP9O6X8iOgWJVnAhD_ZbunFs(this.f$0, list, globalScope, triggerExecutionScope);
			case 16:
				return JassAIEnvironment.$r8$lambda$Lar05K8VO6DHEhZN5gLRlgVacAI(this.f$0, list, globalScope, triggerExecutionScope);
			case 17:
				return JassAIEnvironment.$r8$lambda$M40SU0heQDujhcCtnFG9pdIeCnU(this.f$0, list, globalScope, triggerExecutionScope);
			case 18:
				return JassAIEnvironment.$r8$lambda$fV2Y9L9Fl8vUNyw4ZF_gl8_4FGg(this.f$0, list, globalScope, triggerExecutionScope);
			case 19:
				return JassAIEnvironment.$r8$lambda$rwF_GEySayI1JZ2owL3rXMaqvrc(this.f$0, list, globalScope, triggerExecutionScope);
			case 20:
				return JassAIEnvironment.$r8$lambda$v0bCX1mix212qS9W9vgOpYMBz78(this.f$0, list, globalScope, triggerExecutionScope);
			case 21:
				return JassAIEnvironment.$r8$lambda$mqG3a_1Z8xC2ae1Zai4iAel4wLw(this.f$0, list, globalScope, triggerExecutionScope);
			case 22:
				return JassAIEnvironment.$r8$lambda$5v_57_EaT9YsSOtmd2QORVUdHrY(this.f$0, list, globalScope, triggerExecutionScope);
			case 23:
				return JassAIEnvironment.$r8$lambda$s6FRzNuAqisowEB0x37ZScJ330U(this.f$0, list, globalScope, triggerExecutionScope);
			case 24:
				return JassAIEnvironment.$r8$lambda$Yr6Hom3EbvJ4RxQ8AyMvRgvwLUA(this.f$0, list, globalScope, triggerExecutionScope);
			case 25:
				return JassAIEnvironment.$r8$lambda$85cEnN8Mp2SmSXR_4YL7HBsR4ns(this.f$0, list, globalScope, triggerExecutionScope);
			case 26:
				return JassAIEnvironment.$r8$lambda$ijjlUrNUQqN2c79JZLtDpXfKVLQ(this.f$0, list, globalScope, triggerExecutionScope);
			case 27:
				return JassAIEnvironment.$r8$lambda$bQ0OxOJmWdadQVactj7hrdfzwTI(this.f$0, list, globalScope, triggerExecutionScope);
			case 28:
				return JassAIEnvironment.$r8$lambda$kEki__PQ2QIeJx0XI1y8BP3P8lk(this.f$0, list, globalScope, triggerExecutionScope);
			default:
				// Catches 29 and every value outside 0 to 28, so an unlisted byte runs this target
				// rather than raising an error.
				return JassAIEnvironment.$r8$lambda$hrl3I0WOjW21Tji2fwq2biYrzcE(this.f$0, list, globalScope, triggerExecutionScope);
		}
	}
}
