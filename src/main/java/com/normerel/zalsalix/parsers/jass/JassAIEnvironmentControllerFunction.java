/*
 * Turns a captured AIController into any of thirty JassFunction bodies kept as static
 * JassAIEnvironment methods, so one class can stand in for many functions that capture only the
 * controller. Construction fixes the controller and a byte. Each call switches on the byte, hands
 * the controller, the argument list and the global and trigger-execution scopes to the matching
 * method, and returns that method's JassValue directly. No state changes after construction, so
 * repeated calls on one instance hit the same target, and instances with different bytes can share
 * one controller.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.parsers.jass.ai.AIController;

import java.util.List;

public final class JassAIEnvironmentControllerFunction implements JassFunction {
	/**
	 * Explicit selectors run from 0 to 28; anything else, such as 29, 100 or -1, goes to the
	 * default branch.
	 */
	public final byte $r8$classId;
	public final AIController f$0;

	/**
	 * The byte is stored without a range check; its effect shows only in call, where values beyond
	 * 28 or below 0 map to the default target.
	 */
	public JassAIEnvironmentControllerFunction(AIController aIController, byte b) {
		this.$r8$classId = b;
		this.f$0 = aIController;
	}

	/**
	 * Exceptions thrown by the chosen target are not caught here and pass out to whoever invoked
	 * call.
	 */
	@Override
	public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			case 0:
				return JassAIEnvironment.$r8$lambda$GTRrGLKOMd5MOa_Ff88jXEAsCS8(this.f$0, list, globalScope, triggerExecutionScope);
			case 1:
				return JassAIEnvironment.$r8$lambda$VnOfotxCu4mJEisT_PTSrjGbXmM(this.f$0, list, globalScope, triggerExecutionScope);
			case 2:
				return JassAIEnvironment.$r8$lambda$Xx_MyYZzWG1q9dr4m2dY1bSNhEU(this.f$0, list, globalScope, triggerExecutionScope);
			case 3:
				return JassAIEnvironment.$r8$lambda$UV2PfGpVT2M_xN9f6RbsQ5_npH4(this.f$0, list, globalScope, triggerExecutionScope);
			case 4:
				return JassAIEnvironment.$r8$lambda$FkM9MNnoXsXxoSs_zx_MOx_tChU(this.f$0, list, globalScope, triggerExecutionScope);
			case 5:
				return JassAIEnvironment.$r8$lambda$PJsDdD8pnDhWp6iHKmcja7zXSaE(this.f$0, list, globalScope, triggerExecutionScope);
			case 6:
				return JassAIEnvironment.$r8$lambda$DtndHTTugnrURolpHySDl6gGgZ4(this.f$0, list, globalScope, triggerExecutionScope);
			case 7:
				return JassAIEnvironment.$r8$lambda$Ga88EtlgAeMlaNF3DMY7tJEqj1Q(this.f$0, list, globalScope, triggerExecutionScope);
			case 8:
				return JassAIEnvironment.$r8$lambda$9moHV2_imXQa_BqStPfij8ClxCY(this.f$0, list, globalScope, triggerExecutionScope);
			case 9:
				return JassAIEnvironment.$r8$lambda$Hh9cJprKw0a2vWsr0ECwv9PWnrE(this.f$0, list, globalScope, triggerExecutionScope);
			case 10:
				return JassAIEnvironment.$r8$lambda$VwH98P2zHS3_8KXhOHLTRKLSjtU(this.f$0, list, globalScope, triggerExecutionScope);
			case 11:
				return JassAIEnvironment.$r8$lambda$aZdzCrkSxBfUQC9ouExXhvD6iiI(this.f$0, list, globalScope, triggerExecutionScope);
			case 12:
				return JassAIEnvironment.$r8$lambda$sIyctZBSh49QdeiL8xQPcY_48fs(this.f$0, list, globalScope, triggerExecutionScope);
			case 13:
				return JassAIEnvironment.$r8$lambda$9Tq4yfamJpBOdYDrHwO_TtZtd0E(this.f$0, list, globalScope, triggerExecutionScope);
			case 14:
				return JassAIEnvironment.$r8$lambda$lYyM9KvATgvXUcI5zZIVfFhLVSw(this.f$0, list, globalScope, triggerExecutionScope);
			case 15:
				return JassAIEnvironment.$r8$lambda$ywCaooIaKd4fwIAkai6lguHM1Jk(this.f$0, list, globalScope, triggerExecutionScope);
			case 16:
				return JassAIEnvironment.$r8$lambda$rKfLF25Q1olaKpLEHl5Ny_Xsqvk(this.f$0, list, globalScope, triggerExecutionScope);
			case 17:
				return JassAIEnvironment.$r8$lambda$xxhPIPIGHJJNFR_Q3COGbfEe4S4(this.f$0, list, globalScope, triggerExecutionScope);
			case 18:
				return JassAIEnvironment.$r8$lambda$Jk7vnGllMt8Yqdd6H_WHwy5t_Tg(this.f$0, list, globalScope, triggerExecutionScope);
			case 19:
				return JassAIEnvironment.$r8$lambda$EVlVUAkYtl0rDuMBDTQ1PKjnFk0(this.f$0, list, globalScope, triggerExecutionScope);
			case 20:
				return JassAIEnvironment.$r8$lambda$hAvRhgWa7iLRCFi9eq1XC_jMkFQ(this.f$0, list, globalScope, triggerExecutionScope);
			case 21:
				return JassAIEnvironment.$r8$lambda$g_zvPjnToXhHSRiA0C5zHp1b9Y0(this.f$0, list, globalScope, triggerExecutionScope);
			case 22:
				return JassAIEnvironment.$r8$lambda$9Vlq1EJgOrC15yGt8bOQzLVkcHo(this.f$0, list, globalScope, triggerExecutionScope);
			case 23:
				return JassAIEnvironment.$r8$lambda$6brbkJxxRVjHzxSZkjY7dxNdelw(this.f$0, list, globalScope, triggerExecutionScope);
			case 24:
				return JassAIEnvironment.$r8$lambda$zmTaHrzmwQ3NYqxYlFRtPfyLjtE(this.f$0, list, globalScope, triggerExecutionScope);
			case 25:
				return JassAIEnvironment.$r8$lambda$GmE1HGuHqyEc8WKIbcr5C1klst0(this.f$0, list, globalScope, triggerExecutionScope);
			case 26:
				return JassAIEnvironment.$r8$lambda$285FB6dhiXLFuswRjlP4eqEafd0(this.f$0, list, globalScope, triggerExecutionScope);
			case 27:
				return JassAIEnvironment.$r8$lambda$by_9SerLuU28j5vKvkfGKRyBW_E(this.f$0, list, globalScope, triggerExecutionScope);
			case 28:
				return JassAIEnvironment.$r8$lambda$ICfXBard0yBhIoZ8_ixPwrE1ha0(this.f$0, list, globalScope, triggerExecutionScope);
			default:
				// Reached for byte 29 and for every value the cases above do not list.
				return JassAIEnvironment.$r8$lambda$0jzasQeUyiAiPW7r1i0aMTjBaXk(this.f$0, list, globalScope, triggerExecutionScope);
		}
	}
}
