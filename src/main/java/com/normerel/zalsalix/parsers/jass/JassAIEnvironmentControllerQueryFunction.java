/*
 * Maps a captured AIController onto one of twenty-one static JassAIEnvironment methods, so each
 * can be handed to the interpreter as a JassFunction. The byte supplied at construction chooses
 * the method. Call forwards the controller, argument list and both scopes to it and returns its
 * JassValue with no conversion. Instances keep no mutable state, so repeated calls on one object
 * run the same method.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.parsers.jass.ai.AIController;

import java.util.List;

public final class JassAIEnvironmentControllerQueryFunction implements JassFunction {
	/**
	 * Only 0 through 19 have their own cases; byte 20, or any negative byte, selects the default
	 * method.
	 */
	public final byte $r8$classId;
	public final AIController f$0;

	/**
	 * The same controller can be wrapped several times with different bytes to make distinct
	 * functions that all act on it.
	 */
	public JassAIEnvironmentControllerQueryFunction(AIController aIController, byte b) {
		this.$r8$classId = b;
		this.f$0 = aIController;
	}

	/**
	 * Neither the list's size nor its contents are checked here; any checking is up to the chosen
	 * target, and any exception it throws passes straight out of call.
	 */
	@Override
	public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			case 0:
				return JassAIEnvironment.$r8$lambda$_H3EtXrdkgDwvmj17ec3CwXQ1po(this.f$0, list, globalScope, triggerExecutionScope);
			case 1:
				return JassAIEnvironment.$r8$lambda$KcuT7Bi7HAPxvJdhkrc677vU_Cw(this.f$0, list, globalScope, triggerExecutionScope);
			case 2:
				return JassAIEnvironment.$r8$lambda$ztA3oJCU3IO4isw3LYNJLGCW2Q8(this.f$0, list, globalScope, triggerExecutionScope);
			case 3:
				return JassAIEnvironment.$r8$lambda$Pq1ri2bKQ4xRTeaodeo4kTszTl4(this.f$0, list, globalScope, triggerExecutionScope);
			case 4:
				return JassAIEnvironment.$r8$lambda$IiIEQeegCByLTxQ_9hVBBZPXpLo(this.f$0, list, globalScope, triggerExecutionScope);
			case 5:
				return JassAIEnvironment.$r8$lambda$IGmuxxh4J7_1BVv37yobdsMDB2A(this.f$0, list, globalScope, triggerExecutionScope);
			case 6:
				return JassAIEnvironment.$r8$lambda$HqW9S_uw3Z8ieBkXv_nyjCXXnsg(this.f$0, list, globalScope, triggerExecutionScope);
			case 7:
				return JassAIEnvironment.$r8$lambda$YfEEi_Zi9vG_JT5R73bkmFRdmYU(this.f$0, list, globalScope, triggerExecutionScope);
			case 8:
				return JassAIEnvironment.$r8$lambda$bBDh_qplqcA7MsiL2e1CXSNNJVQ(this.f$0, list, globalScope, triggerExecutionScope);
			case 9:
				return JassAIEnvironment.$r8$lambda$fXtQly6T0lA26h47Tf3cDXzHhJI(this.f$0, list, globalScope, triggerExecutionScope);
			case 10:
				return JassAIEnvironment.$r8$lambda$4lPQTQoH_sXwk8MJ9L5mn9krfX8(this.f$0, list, globalScope, triggerExecutionScope);
			case 11:
				return JassAIEnvironment.$r8$lambda$Fnsf2LXqNcypXAQXPgaldFDujYc(this.f$0, list, globalScope, triggerExecutionScope);
			case 12:
				return JassAIEnvironment.$r8$lambda$DjxUo4K3x338oGqe7HDXi2PzCTM(this.f$0, list, globalScope, triggerExecutionScope);
			case 13:
				return JassAIEnvironment.$r8$lambda$F17Y9gOgYeoEFr0pxRmqLALPtKk(this.f$0, list, globalScope, triggerExecutionScope);
			case 14:
				return JassAIEnvironment.$r8$lambda$9eD4G3gM9T9VrdllStRpbQCfVGs(this.f$0, list, globalScope, triggerExecutionScope);
			case 15:
				return JassAIEnvironment.$r8$lambda$R1iei6BNGk2IZ5d4ehnB5oLMTJ4(this.f$0, list, globalScope, triggerExecutionScope);
			case 16:
				return JassAIEnvironment.$r8$lambda$qAD2U0t1mlpQGZSKWfHoAdB4FGI(this.f$0, list, globalScope, triggerExecutionScope);
			case 17:
				return JassAIEnvironment.$r8$lambda$Rg_YglfQHDrL8AdwyeO4ew1B88A(this.f$0, list, globalScope, triggerExecutionScope);
			case 18:
				return JassAIEnvironment.$r8$lambda$vExr_QvgwCmAfdmmp0eXQwEuEHI(this.f$0, list, globalScope, triggerExecutionScope);
			case 19:
				return JassAIEnvironment.$r8$lambda$7IqN0dlU_zU9mBZ3OBp9fjuE2ec(this.f$0, list, globalScope, triggerExecutionScope);
			default:
				// Handles byte 20 and every other value outside 0 to 19.
				return JassAIEnvironment.$r8$lambda$Spr5QsNcuRzPrUPOD1YxrDq2CTk(this.f$0, list, globalScope, triggerExecutionScope);
		}
	}
}
