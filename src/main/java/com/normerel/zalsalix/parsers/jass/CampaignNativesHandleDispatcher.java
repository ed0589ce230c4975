/*
 * Routes a JASS native call to one of fourteen static bodies in CampaignNatives, passing along the
 * CampaignNatives instance and HandleJassType held here together with the call's arguments and
 * both scopes. Each instance stands for one native: the byte fixed at construction picks the body
 * on every call, so the same natives and type reach that body each time. The fields are final and
 * nothing is changed here, and the result is whatever the chosen body returns.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

// Forwards each native call, with the captured natives and handle type, to one of CampaignNatives' lambda bodies
public final class CampaignNativesHandleDispatcher implements JassFunction {
	/**
	 * Picks the body. Values 0 to 12 each have their own case, and every other value, including
	 * negative bytes, falls to the default branch.
	 */
	public final byte classId;
	public final CampaignNatives natives;
	public final HandleJassType type;

	/**
	 * Parameter order differs from field order: natives and type come first and classId comes
	 * last.
	 */
	public CampaignNativesHandleDispatcher(final CampaignNatives natives, final HandleJassType type,
			final byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.type = type;
	}

	@Override
	public final JassValue call(final List<JassValue> jassArguments, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// The byte widens to int for the switch. No branch throws, so an unexpected classId runs
		// the default body instead of failing.
		switch (this.classId) {
		case 0:
			return CampaignNatives.$r8$lambda$ivpgpg_9R1wCrCK89dJrQSdRJJM(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 1:
			return CampaignNatives.$r8$lambda$OpZAibCjBrfSr4itwO55AmzPix0(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 2:
			return CampaignNatives.$r8$lambda$6gueBOhqfKtq5VkudFo3dQTtT88(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 3:
			return CampaignNatives.$r8$lambda$TtkmLOGfJR7Yj6Ztw7UC8wV5lms(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 4:
			return CampaignNatives.$r8$lambda$sE7WAoQs6TlWZmuUw5M09PygQPE(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 5:
			return CampaignNatives.$r8$lambda$vbx4To0hy72woodH3b9JLZjpBX4(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 6:
			return CampaignNatives.$r8$lambda$cy4PispE3zC5OSTROG2ght_Sf4I(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 7:
			return CampaignNatives.$r8$lambda$yMP_KJL_xfh_FYiiw_z3Q0ykGlU(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 8:
			return CampaignNatives.$r8$lambda$80RYOpbyxtOOqPgsfxir_rXrIsk(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 9:
			return CampaignNatives.$r8$lambda$rE5_doDmpexJll48_ZlapM5_4A0(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 10:
			return CampaignNatives.$r8$lambda$oa3IXlvkbDGSQ8T6QzmTYFLMQds(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 11:
			return CampaignNatives.$r8$lambda$0EE6hubnkYuLRVsxeiqF3_yUosU(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		case 12:
			return CampaignNatives.$r8$lambda$QoSnbEYVpGvTMPrPRPfRfmjFD4g(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		// The default branch is reached both by the fourteenth native and by any selector outside
		// 0 to 12.
		default:
			return CampaignNatives.$r8$lambda$dS9uXVUlCjaj8EwRhy_ZD5cefxg(this.natives, this.type, jassArguments,
					globalScope, triggerScope);
		}
	}
}
