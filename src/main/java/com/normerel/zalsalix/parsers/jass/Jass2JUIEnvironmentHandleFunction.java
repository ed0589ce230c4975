/*
 * Wraps one of three static JUIEnvironment methods as a JassFunction, so one class can stand in
 * for several callables that capture the same environment and handle type. The constructor fixes
 * the target and what it captured. Call then passes the interpreter's argument list and both
 * scopes to that target and returns its JassValue unchanged.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class Jass2JUIEnvironmentHandleFunction implements JassFunction {
	/**
	 * Set at construction and never changed, so a given instance runs the same target on every
	 * call.
	 */
	public final byte $r8$classId;
	public final Jass2.JUIEnvironment f$0;
	public final HandleJassType f$1;

	/**
	 * The byte picks the branch in call: 0 and 1 each name a target, and every other value,
	 * including 2, negatives and larger numbers, reaches the default.
	 */
	public Jass2JUIEnvironmentHandleFunction(Jass2.JUIEnvironment jUIEnvironment, HandleJassType handleJassType, byte b) {
		this.$r8$classId = b;
		this.f$0 = jUIEnvironment;
		this.f$1 = handleJassType;
	}

	@Override
	public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			case 0:
				// Captured values go first, in field order, followed by the three call arguments
				// as received.
				return Jass2.JUIEnvironment.$r8$lambda$ALcWjGTZHXGQ_H_CfvjIa2Sg_XU(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			case 1:
				return Jass2.JUIEnvironment.$r8$lambda$QAh3rJ0a_2PsAwzHTtgPU4_61_4(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
			default:
				return Jass2.JUIEnvironment.$r8$lambda$TYeUV9yhUPw6XgUgHQnykTjPf_o(this.f$0, this.f$1, list, globalScope, triggerExecutionScope);
		}
	}
}
