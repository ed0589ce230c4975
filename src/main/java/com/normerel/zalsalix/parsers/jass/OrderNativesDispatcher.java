/*
 * Maps classId onto one of thirty OrderNatives helpers that share one signature: the bound
 * OrderNatives, the argument list and the two scopes. Each instance is fixed to one helper for
 * life, since both fields are final and the switch reads nothing else. Instances are also handed
 * as values to other dispatchers. OrderNativesBoundDispatcher stores one, and
 * ObjectNativesDispatcher casts its target to this type for classId 0.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class OrderNativesDispatcher implements JassFunction {
	/**
	 * Only 0 through 28 are matched explicitly. The number is the sole link between an instance
	 * and its helper, so renumbering a case changes which helper every instance built with that
	 * value reaches.
	 */
	public final byte classId;
	/**
	 * Passed as the first argument to whichever helper classId selects; the switch itself never
	 * reads it.
	 */
	public final OrderNatives natives;

	public OrderNativesDispatcher(final OrderNatives natives, final byte classId) {
		this.classId = classId;
		this.natives = natives;
	}

	@Override
	public final JassValue call(final List arguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		final byte classId = this.classId;
		final OrderNatives natives = this.natives;
		switch (classId) {
			case 0: {
				return OrderNatives.$r8$lambda$ioDY6AosC7f_rY2INZMDnJqNcd0(natives, arguments, globalScope,
						triggerScope);
			}
			case 1: {
				return OrderNatives.$r8$lambda$yFMQVqOmkfJU66vzrsK_W08AoKI(natives, arguments, globalScope,
						triggerScope);
			}
			case 2: {
				return OrderNatives.$r8$lambda$mw4yqQ0GpkD1tgl5rCrp_hPK4Mg(natives, arguments, globalScope,
						triggerScope);
			}
			case 3: {
				return OrderNatives.$r8$lambda$erMrNWBKmnbY_sM_Ihn983_RT4s(natives, arguments, globalScope,
						triggerScope);
			}
			case 4: {
				return OrderNatives.$r8$lambda$uk4009cVpN_O7AUIJzNj2OKpLp0(natives, arguments, globalScope,
						triggerScope);
			}
			case 5: {
				return OrderNatives.$r8$lambda$Q6FvfB4kZE26edojFwigACMEZzA(natives, arguments, globalScope,
						triggerScope);
			}
			case 6: {
				return OrderNatives.$r8$lambda$soOXrkhPO7mTFntf0qQyLQTWC4o(natives, arguments, globalScope,
						triggerScope);
			}
			case 7: {
				return OrderNatives.$r8$lambda$1M_NOmFQgKNLJX5wF5tia1ik2n0(natives, arguments, globalScope,
						triggerScope);
			}
			case 8: {
				return OrderNatives.$r8$lambda$h6WD98idN0UAq__rq98to6CBcog(natives, arguments, globalScope,
						triggerScope);
			}
			case 9: {
				return OrderNatives.$r8$lambda$SPApxytpJuZHWLB9MTLiti7kWHw(natives, arguments, globalScope,
						triggerScope);
			}
			case 10: {
				return OrderNatives.$r8$lambda$HCFhRzR1vvULHzwgej453NXROgk(natives, arguments, globalScope,
						triggerScope);
			}
			case 11: {
				return OrderNatives.$r8$lambda$PHMHanwB9BuWsuyHa3mot6SUpnE(natives, arguments, globalScope,
						triggerScope);
			}
			case 12: {
				return OrderNatives.$r8$lambda$eKrNEDrkkvYEPqRmz5aZL4tnzck(natives, arguments, globalScope,
						triggerScope);
			}
			case 13: {
				return OrderNatives.$r8$lambda$lWz0zNe_LcUG8k_PjLve_SsurCg(natives, arguments, globalScope,
						triggerScope);
			}
			case 14: {
				return OrderNatives.$r8$lambda$SKyDqpTrcMtJCQg1L8W11zoHJso(natives, arguments, globalScope,
						triggerScope);
			}
			case 15: {
				return OrderNatives.$r8$lambda$0SWqAKDZokhj7_7GOWAvV7qHcSw(natives, arguments, globalScope,
						triggerScope);
			}
			case 16: {
				return OrderNatives.$r8$lambda$HfvhLwOFQz_5I1BKn_YVGKAFHJ4(natives, arguments, globalScope,
						triggerScope);
			}
			case 17: {
				return OrderNatives.$r8$lambda$m4dzN1HfwicUfPfhtbfuBJe3K5Y(natives, arguments, globalScope,
						triggerScope);
			}
			case 18: {
				return OrderNatives.$r8$lambda$1w3_dLnAe10C7nphDHut_irXUlM(natives, arguments, globalScope,
						triggerScope);
			}
			case 19: {
				return OrderNatives.$r8$lambda$RpZmV9VSTKNp_Rd4WsZu03G8yIg(natives, arguments, globalScope,
						triggerScope);
			}
			case 20: {
				return OrderNatives.$r8$lambda$_R5ZkT5U9VBWNnV9tNkwAdgOJxk(natives, arguments, globalScope,
						triggerScope);
			}
			case 21: {
				return OrderNatives.$r8$lambda$3oD4AZ4Yb0sm3q06_0bIEpOLJg8(natives, arguments, globalScope,
						triggerScope);
			}
			case 22: {
				return OrderNatives.$r8$lambda$xhGzghi4wiwowamxTSHxvKlR68k(natives, arguments, globalScope,
						triggerScope);
			}
			case 23: {
				return OrderNatives.$r8$lambda$_ySUHk_WkUmt6YXV__5Ttjkr0to(natives, arguments, globalScope,
						triggerScope);
			}
			case 24: {
				return OrderNatives.$r8$lambda$ZBoJcjvL8tHmH3Z2r3eSBeeBz3A(natives, arguments, globalScope,
						triggerScope);
			}
			case 25: {
				return OrderNatives.$r8$lambda$n9bxGBL567KKYYf6TPHMfSTg7dY(natives, arguments, globalScope,
						triggerScope);
			}
			case 26: {
				return OrderNatives.$r8$lambda$D3TrVv8rt5OfzRihNDvdyhQXdLk(natives, arguments, globalScope,
						triggerScope);
			}
			case 27: {
				return OrderNatives.$r8$lambda$B89PcBhaRXUn1brgaX4UG_rfuyA(natives, arguments, globalScope,
						triggerScope);
			}
			case 28: {
				// 28 is the highest explicit value, so 29 is the next number free for a new case.
				return OrderNatives.$r8$lambda$Jq_BICqPQNfFAe_4nLgFADQoAV8(natives, arguments, globalScope,
						triggerScope);
			}
			// Catches 29 to 127 and all negative bytes. For example, classId 40 and classId -3
			// both run this helper rather than failing.
			default: {
				return OrderNatives.$r8$lambda$I0e_lyCoqzbnIz6IfIzblWW0Mh0(natives, arguments, globalScope,
						triggerScope);
			}
		}
	}
}
