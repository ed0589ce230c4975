/*
 * Lets one class serve as any of eleven BooleanSetter callbacks that act on a captured
 * AIController. The byte given at construction fixes which static JassAIEnvironment method set
 * forwards to. Set passes the controller and the boolean and returns nothing.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.parsers.jass.ai.AIController;

public final class JassAIEnvironmentControllerBooleanSetter implements JassAIEnvironment.BooleanSetter {
	/**
	 * Cases 0 through 9 map one to one onto targets; values 10 and above, and all negative values,
	 * take the default branch.
	 */
	public final byte $r8$classId;
	public final AIController f$0;

	public JassAIEnvironmentControllerBooleanSetter(AIController aIController, byte b) {
		this.$r8$classId = b;
		this.f$0 = aIController;
	}

	@Override
	public final void set(boolean z) {
		// $r8$classId selects which lambda body this instance runs
		switch (this.$r8$classId) {
			case 0:
				// Each branch returns right after its call, so exactly one target runs per set;
				// dropping a return would fall through and also run the next case's target.
				JassAIEnvironment.$r8$lambda$AEVCXxZ8K0n8xkRgn_aq1GwEDiI(this.f$0, z);
				return;
			case 1:
				JassAIEnvironment.$r8$lambda$AqBQOIdwxIPzLuMDPOI3LI5G3xE(this.f$0, z);
				return;
			case 2:
				JassAIEnvironment.$r8$lambda$fPYSLF_iuNALDCr8gWiWMQOIges(this.f$0, z);
				return;
			case 3:
				JassAIEnvironment.$r8$lambda$s03MKw0thLs87foRb7Oq7p_lZ1U(this.f$0, z);
				return;
			case 4:
				JassAIEnvironment.$r8$lambda$2mRZR9qdYU6feVvInDGrsurNgnU(this.f$0, z);
				return;
			case 5:
				JassAIEnvironment.$r8$lambda$6A50QMOqMNAEzQHxSnsYOnvNeWM(this.f$0, z);
				return;
			case 6:
				JassAIEnvironment.$r8$lambda$nDveK8Q62Xh0PygjiwEM_U3OlXw(this.f$0, z);
				return;
			case 7:
				JassAIEnvironment.$r8$lambda$mdLpjj5g5g36dfn8x75bbnv69Es(this.f$0, z);
				return;
			case 8:
				JassAIEnvironment.$r8$lambda$IxqTCdAVxuWFrP_l_OMheaO0sJ8(this.f$0, z);
				return;
			case 9:
				JassAIEnvironment.$r8$lambda$Oswj_yxlB1Ez1tR8R68URGCeY8k(this.f$0, z);
				return;
			default:
				// Reached for 10 and also for any unlisted byte, such as -1.
				JassAIEnvironment.$r8$lambda$y8yQ9_cL5h_PW59ZaItE3eaEusQ(this.f$0, z);
				return;
		}
	}
}
