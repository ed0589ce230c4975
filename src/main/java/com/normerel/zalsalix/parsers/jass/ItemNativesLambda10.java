/*
 * Routes calls made through one JassFunction type to static helpers spread over several natives
 * classes, choosing the helper by the byte tag fixed at construction. Each branch passes the
 * captured HandleJassType, the argument list and both scopes straight through and returns the
 * helper's JassValue unchanged. Tags 0 and 1 reach ItemNatives and tag 2 the nested
 * Jass2.JUIEnvironment. Tags 3 and 4 reach PlayerNatives, 5 to 12 ProjectileBuffNatives, 13
 * ScriptNatives and 14 TimerNatives, while 15 to 28 and every other value reach TriggerNatives.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesLambda10 implements JassFunction {
	/**
	 * Fixed routing key. Values outside 0 to 28 are not refused; they take the default branch.
	 */
	public final byte classId;
	/**
	 * Shared by all branches as the helper's first argument. The same tag with a different type
	 * calls the same helper on different input.
	 */
	public final HandleJassType type;

	/**
	 * The type comes first and the tag second, matching the order used by the other lambdas in
	 * this package that capture a HandleJassType.
	 */
	public ItemNativesLambda10(final HandleJassType cls, final byte b) {
		this.classId = b;
		this.type = cls;
	}

	@Override
	public final JassValue call(final List list, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// Example: tag 14 matches case 14 and returns whatever the TimerNatives helper returns,
		// with no wrapping or conversion here.
		switch (this.classId) {
		case 0: {
			return ItemNatives.$r8$lambda$7j_FznwjTPS2SLAeI4qpO3_VgyU(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 1: {
			return ItemNatives.$r8$lambda$OD_DbKNhTrF2wR61swTahH_4igM(this.type, list, globalScope,
					triggerExecutionScope);
		}
		// The only branch here that targets a nested class, reached through its enclosing Jass2
		// class.
		case 2: {
			return Jass2.JUIEnvironment.$r8$lambda$_fo9zJ2vD5BqJLYZParDeVn6m_E(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 3: {
			return PlayerNatives.$r8$lambda$AqTznZWBZGWvr1w3PZHJSaN0e9A(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 4: {
			return PlayerNatives.$r8$lambda$tNKCzY35SBPIPMj1r4LSFEmoVUw(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 5: {
			return ProjectileBuffNatives.$r8$lambda$N_qAKkixyjlxXKWersIDnkWUU9w(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 6: {
			return ProjectileBuffNatives.$r8$lambda$_rlDTz2SjCEtMWBSXgES1sSbukA(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 7: {
			return ProjectileBuffNatives.$r8$lambda$v79i2W0eAX63fe_a6WtFOjNlu80(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 8: {
			return ProjectileBuffNatives.$r8$lambda$BuuhHFdW_N7RVAY9ckiqz9SdtDM(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 9: {
			return ProjectileBuffNatives.$r8$lambda$UddefcHY_vCGvSSAchbfr6W2lDI(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 10: {
			return ProjectileBuffNatives.$r8$lambda$O5uuU04Gez_Uc7rCB1YEc3ofQvc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 11: {
			return ProjectileBuffNatives.$r8$lambda$TNGRYDxu6KDqtccKrPWyoi19hi0(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 12: {
			return ProjectileBuffNatives.$r8$lambda$ffZo8PfL5WHu2lEQ69Fvup825CM(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 13: {
			return ScriptNatives.$r8$lambda$ek0HnPLpFxI_ByjMew5V8NMy9WY(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 14: {
			return TimerNatives.$r8$lambda$rYTYXQjNZ4_XvyBcwY6iorXlj3o(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 15: {
			return TriggerNatives.$r8$lambda$k09ZXEWTSZYuCXrCAYnWrmJ_OB4(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 16: {
			return TriggerNatives.$r8$lambda$rRNZ4wOUXHaLukwTMFe35P7oPTY(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 17: {
			return TriggerNatives.$r8$lambda$hLSTfe_Aa1I11_Qij86FQ3wj2pQ(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 18: {
			return TriggerNatives.$r8$lambda$XOFNm2e0YUmcNMikbiy0rZAFO88(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 19: {
			return TriggerNatives.$r8$lambda$s3RtQciTW8Jguo_0M1FbzJ8wgqI(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 20: {
			return TriggerNatives.$r8$lambda$_UOUadJImGwFKczmCd5Lf6IME9k(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 21: {
			return TriggerNatives.$r8$lambda$BqzvB5L7lNz3Lu_BMNtBmoLHUUM(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 22: {
			return TriggerNatives.$r8$lambda$wG_AZuuzqeeosQdXqGjVFwcxQGs(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 23: {
			return TriggerNatives.$r8$lambda$qyN56_oxUfb_4EFZhvQ1tOhVNsg(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 24: {
			return TriggerNatives.$r8$lambda$pU825pSpS8BilfAoYMcu6WKrAsE(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 25: {
			return TriggerNatives.$r8$lambda$meLKh2ei5B6LZZEZ5PEptTrXMhc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 26: {
			return TriggerNatives.$r8$lambda$8fmBqJjjVvmeFvJoF11QK1VQztc(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 27: {
			return TriggerNatives.$r8$lambda$M8W6gqwAiprSm_kt1nGzlcdukbs(this.type, list, globalScope,
					triggerExecutionScope);
		}
		case 28: {
			return TriggerNatives.$r8$lambda$WeroRNchz_4k9_ZN0dbFrSigczs(this.type, list, globalScope,
					triggerExecutionScope);
		}
		// Any tag other than 0 to 28, for example 29 or -5, ends here, so TriggerNatives doubles
		// as the fallback target.
		default: {
			return TriggerNatives.$r8$lambda$yJJ5RBLMpOyoE68b_LcLXRRRIBQ(this.type, list, globalScope,
					triggerExecutionScope);
		}
		}
	}
}
