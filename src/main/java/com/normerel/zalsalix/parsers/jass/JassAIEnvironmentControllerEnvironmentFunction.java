/*
 * Binds both a JassAIEnvironment instance and an AIController into a JassFunction whose body is
 * one of seven static JassAIEnvironment methods. The constructor stores the pair with a byte. Call
 * forwards the environment, controller, arguments and scopes, in that order, to the method that
 * byte picks and returns its result unchanged.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.parsers.jass.ai.AIController;

import java.util.List;

public final class JassAIEnvironmentControllerEnvironmentFunction implements JassFunction {
	public final byte $r8$classId;
	public final JassAIEnvironment f$0;
	public final AIController f$1;

	/**
	 * Bytes 0 to 5 each pick their own target; 6 and any other value run the default.
	 */
	public JassAIEnvironmentControllerEnvironmentFunction(JassAIEnvironment jassAIEnvironment, AIController aIController, byte b) {
		this.$r8$classId = b;
		this.f$0 = jassAIEnvironment;
		this.f$1 = aIController;
	}

	@Override
	public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			case 0:
				// Argument order is the same in every branch: environment, then controller, then
				// the list and both scopes.
				return JassAIEnvironment.$r8$lambda$enW7vOOI15AuHR4GanBQ2UdTJbM(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			case 1:
				return JassAIEnvironment.$r8$lambda$qz4EOgEKzVZP9jYhggUt4SL0fps(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			case 2:
				return JassAIEnvironment.$r8$lambda$FrF_nQPBeRtGLa1DQIWePun7xqM(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			case 3:
				return JassAIEnvironment.$r8$lambda$FSLHYdl6MkLJZ11cM9JxCrcy41E(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			case 4:
				return JassAIEnvironment.$r8$lambda$D0_hc7JtWsqPcqPk9Vo9tOaXNAg(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			case 5:
				return JassAIEnvironment.$r8$lambda$Q3eZLlxjUdwB0wUzfzyPbJeL0Yo(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			default:
				return JassAIEnvironment.$r8$lambda$hQ2lj3S5lx3XGbaYfmN0ZmFiC2A(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
		}
	}
}
