/*
 * Adapts static CampaignNatives helpers to the JassFunction interface. An instance pairs one
 * CampaignNatives object with a classId. call() switches on that id and forwards the argument
 * list, global scope and trigger execution scope to the matching helper, in that order and
 * unchanged, returning the helper's JassValue as the call's result. Thirty targets exist: ids 0 to
 * 28 each have their own case, and every other id shares the default.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.value.JassValue;

public final class CampaignNativesJassFunction implements JassFunction {
	/**
	 * Fixed at construction, so a given instance always dispatches to the same helper.
	 */
	public final byte classId;
	/**
	 * Passed as the first argument to every helper below, ahead of the three call() arguments.
	 */
	public final CampaignNatives natives;

	public CampaignNativesJassFunction(final CampaignNatives campaignNatives, final byte classId) {
		this.classId = classId;
		this.natives = campaignNatives;
	}

	@Override
	public JassValue call(final java.util.List<JassValue> arg0,
			final com.normerel.interpreter.ast.scope.GlobalScope arg1,
			final com.normerel.interpreter.ast.scope.TriggerExecutionScope arg2) {
		// Each case only forwards. No argument is checked, counted or converted here, so any
		// validation of the list and any exception raised while handling it come from the chosen
		// helper.
		switch (this.classId) {
		
		case 0: {
			// Example: an instance built with classId 0 returns exactly what this helper returns
			// for the same list and scopes. The same list object is passed on, not a copy.
			return CampaignNatives.$r8$lambda$DZzgPbDwEBfVFccvQPUaEcNGuqg(this.natives, arg0, arg1, arg2);
		}
			
		case 1: {
			return CampaignNatives.$r8$lambda$jAjpsHAup0Yij190f7_DUOkyrt0(this.natives, arg0, arg1, arg2);
		}
			
		case 2: {
			return CampaignNatives.$r8$lambda$Ls0tsH7fTRU8zeKViMgQ5VRmdYw(this.natives, arg0, arg1, arg2);
		}
			
		case 3: {
			return CampaignNatives.$r8$lambda$lX0y6T0Vk1gXqoIVmS1ufKvzqrs(this.natives, arg0, arg1, arg2);
		}
			
		case 4: {
			return CampaignNatives.$r8$lambda$Herll43rPvIkZul8qYe_B8lneuY(this.natives, arg0, arg1, arg2);
		}
			
		case 5: {
			return CampaignNatives.$r8$lambda$HJlOunMLmgT0Yesugac95n_zV5o(this.natives, arg0, arg1, arg2);
		}
			
		case 6: {
			return CampaignNatives.$r8$lambda$NnboGPs756w9nt2a4PTPvcjqCAE(this.natives, arg0, arg1, arg2);
		}
			
		case 7: {
			return CampaignNatives.$r8$lambda$ZzZUs71_BWFvgP4E23aT8MMXf40(this.natives, arg0, arg1, arg2);
		}
			
		case 8: {
			return CampaignNatives.$r8$lambda$62Fhg5c0Z3QSKhx9Bp0asU928ZI(this.natives, arg0, arg1, arg2);
		}
			
		case 9: {
			return CampaignNatives.$r8$lambda$150A80P__8O_U9TWTSU74HQXbBQ(this.natives, arg0, arg1, arg2);
		}
			
		case 10: {
			return CampaignNatives.$r8$lambda$neDeiN0o1pf6Qbko1qugcKZSv9E(this.natives, arg0, arg1, arg2);
		}
			
		case 11: {
			return CampaignNatives.$r8$lambda$jUtlKBMCB8YZnef0ptbyLLGC0MI(this.natives, arg0, arg1, arg2);
		}
			
		case 12: {
			return CampaignNatives.$r8$lambda$ykMYB1TpJWiKk9goNl3pQIkWsjg(this.natives, arg0, arg1, arg2);
		}
			
		case 13: {
			return CampaignNatives.$r8$lambda$LupaG9VxeyXOYcuaH7Z9S_F4_mU(this.natives, arg0, arg1, arg2);
		}
			
		case 14: {
			return CampaignNatives.$r8$lambda$xkoC7pIOE7cN85Z_jE6iXl6n5Po(this.natives, arg0, arg1, arg2);
		}
			
		case 15: {
			return CampaignNatives.$r8$lambda$mbBhCwELnmAHQEuo9jKroWDL6TQ(this.natives, arg0, arg1, arg2);
		}
			
		case 16: {
			return CampaignNatives.$r8$lambda$8475ZK98Lc_aoHemU1x19xs77nQ(this.natives, arg0, arg1, arg2);
		}
			
		case 17: {
			return CampaignNatives.$r8$lambda$zLonw_8mluI5vI9PHECJjUFOunA(this.natives, arg0, arg1, arg2);
		}
			
		case 18: {
			return CampaignNatives.$r8$lambda$DnE3P5UkzIl18Y1kOmW7CcPXu_g(this.natives, arg0, arg1, arg2);
		}
			
		case 19: {
			return CampaignNatives.$r8$lambda$j1kU9_2EchJPtBR3CSTPlELTKL4(this.natives, arg0, arg1, arg2);
		}
			
		case 20: {
			return CampaignNatives.$r8$lambda$80IK0Fqn3A8U2dQWeCCbDHae7fw(this.natives, arg0, arg1, arg2);
		}
			
		case 21: {
			return CampaignNatives.$r8$lambda$beArqs4htUmaPruv8a8Lf2E_qyA(this.natives, arg0, arg1, arg2);
		}
			
		case 22: {
			return CampaignNatives.$r8$lambda$N3suYOjANHi14c_7L1DrS1EpyXo(this.natives, arg0, arg1, arg2);
		}
			
		case 23: {
			return CampaignNatives.$r8$lambda$lmwvlja1E_bdDTw0l2AR_g6_Gj8(this.natives, arg0, arg1, arg2);
		}
			
		case 24: {
			return CampaignNatives.$r8$lambda$jm75aFQFBWipqMM1oIzKgnLH670(this.natives, arg0, arg1, arg2);
		}
			
		case 25: {
			return CampaignNatives.$r8$lambda$oI4riG0c7KbKvY58FscaDmOVJ2k(this.natives, arg0, arg1, arg2);
		}
			
		case 26: {
			return CampaignNatives.$r8$lambda$d1E324fxiVk3wq_zeIPtgwlBBuQ(this.natives, arg0, arg1, arg2);
		}
			
		case 27: {
			return CampaignNatives.$r8$lambda$380jwhwJ1yQ8nBNySMXGjOZykLU(this.natives, arg0, arg1, arg2);
		}
			
		case 28: {
			return CampaignNatives.$r8$lambda$pu4jO_3okUWBrRxdeSq_pU31WPg(this.natives, arg0, arg1, arg2);
		}
			
		// Reached for every classId outside 0 to 28, which includes 29, larger bytes up to 127 and
		// all negative bytes, so all such ids run this one helper.
		default: {
			return CampaignNatives.$r8$lambda$Bea0ZPH8SHgUY2ruBv8GwX4UJLk(this.natives, arg0, arg1, arg2);
		}
			
		}
	}

}
