/*
 * Binds a War3MapConfig to a JASS native: each instance keeps a byte selector and the config. When
 * the interpreter invokes call, it forwards the argument list, global scope and trigger scope,
 * together with the stored config, to one static method of ConfigNatives chosen by the selector.
 * Both fields are set once in the constructor and are final, so a given instance always routes to
 * the same target. Many instances can share one config while differing only in selector.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

import java.util.List;

public final class ConfigMapJassFunction implements JassFunction {
	/**
	 * Chooses the branch of call. Values 0 to 27 each have their own case, and any other byte,
	 * including negatives, takes the default branch.
	 */
	public final byte classId;
	/**
	 * Passed as the first argument to every target, ahead of the interpreter-supplied arguments.
	 */
	public final War3MapConfig config;

	/**
	 * Takes the config first and the selector second. No check is made on the selector, so an
	 * out-of-range value such as 28 or -5 is accepted and later handled by the default branch.
	 */
	public ConfigMapJassFunction(War3MapConfig config, byte b) {
		this.classId = b;
		this.config = config;
	}

	@Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// The final fields are read into locals once; since they cannot change, this does not
		// alter which target runs.
		byte b = this.classId;
		War3MapConfig config = this.config;
		// Every branch returns, so call yields exactly the result of one ConfigNatives method. For
		// example, classId 4 runs case 4, while classId 100 runs the default target, which no
		// numbered case reaches.
		switch (b) {
		case 0:
			return ConfigNatives.$r8$lambda$qwj_lOmQLE8eR79THzksPs5ZpM8(config, arguments, globalScope, triggerScope);
		case 1:
			return ConfigNatives.$r8$lambda$ZHKtCrkIytVEtZ_avg_q5XXAjtw(config, arguments, globalScope, triggerScope);
		case 2:
			return ConfigNatives.$r8$lambda$LE8PrLXmxX1F67sh_HZToLIVCWY(config, arguments, globalScope, triggerScope);
		case 3:
			return ConfigNatives.$r8$lambda$bGwBlpVrps3XUHSHsZxMvWr9LcQ(config, arguments, globalScope, triggerScope);
		case 4:
			return ConfigNatives.$r8$lambda$vHxBM1T2c6YdCVAalcMu_3JBjks(config, arguments, globalScope, triggerScope);
		case 5:
			return ConfigNatives.$r8$lambda$7MauLMWPwPoPhdNeosN20XrpN_A(config, arguments, globalScope, triggerScope);
		case 6:
			return ConfigNatives.$r8$lambda$nZ2nvVRpFtcO9_MCguKGKdx2TnU(config, arguments, globalScope, triggerScope);
		case 7:
			return ConfigNatives.$r8$lambda$JdhcT6qbEgO38CtgtGy6x8CwDxg(config, arguments, globalScope, triggerScope);
		case 8:
			return ConfigNatives.$r8$lambda$cLJaWwtBMUcfYM5IhK5DvUK1Xpo(config, arguments, globalScope, triggerScope);
		case 9:
			return ConfigNatives.$r8$lambda$LQg5MTt8r9Tdlna9XRHqqNVkvqc(config, arguments, globalScope, triggerScope);
		case 10:
			return ConfigNatives.$r8$lambda$iWIWrICfKmbSJN9hseGT1hVI2yE(config, arguments, globalScope, triggerScope);
		case 11:
			return ConfigNatives.$r8$lambda$VYsDyHLCd5eR6DVdqEQZA37_vUM(config, arguments, globalScope, triggerScope);
		case 12:
			return ConfigNatives.$r8$lambda$JoHVHxdzN_CCw4hRUTZCdu47g2k(config, arguments, globalScope, triggerScope);
		case 13:
			return ConfigNatives.$r8$lambda$plVFWpWq5OVHNsU4oW7zRn3de0Q(config, arguments, globalScope, triggerScope);
		case 14:
			return ConfigNatives.$r8$lambda$lq2Z2C6RVmrMry2SMPiz_AzGyrc(config, arguments, globalScope, triggerScope);
		case 15:
			return ConfigNatives.$r8$lambda$1h3GjuulvCKOEN5mzXjKR8Z1LgI(config, arguments, globalScope, triggerScope);
		case 16:
			return ConfigNatives.$r8$lambda$PEEefsInqaSn_pQVVAB1AhmbwH8(config, arguments, globalScope, triggerScope);
		case 17:
			return ConfigNatives.$r8$lambda$t0WAwKrDB47MrYc5jyZ_pFqcTTk(config, arguments, globalScope, triggerScope);
		case 18:
			return ConfigNatives.$r8$lambda$ncTXto2NHvX6Jc4knMWgj_3Otw0(config, arguments, globalScope, triggerScope);
		case 19:
			return ConfigNatives.$r8$lambda$CrCY0a4vmyY2z1Dk2UNlVDehfYI(config, arguments, globalScope, triggerScope);
		case 20:
			return ConfigNatives.$r8$lambda$fd_hMdEXtLGESaLCe70vEbwgZek(config, arguments, globalScope, triggerScope);
		case 21:
			return ConfigNatives.$r8$lambda$SGHFHjDxySD4MKvqgZheG6otjSc(config, arguments, globalScope, triggerScope);
		case 22:
			return ConfigNatives.$r8$lambda$js9TJQdv5_eujDaajOtpoAFiU_k(config, arguments, globalScope, triggerScope);
		case 23:
			return ConfigNatives.$r8$lambda$e39UWYZ3rsLIHzZz_aPsMO6gSrA(config, arguments, globalScope, triggerScope);
		case 24:
			return ConfigNatives.$r8$lambda$HL8l2nPa1X__LFueohlgjOpF_A8(config, arguments, globalScope, triggerScope);
		case 25:
			return ConfigNatives.$r8$lambda$UiRGJqZ6LLCiAWQeKnb8siD9beQ(config, arguments, globalScope, triggerScope);
		case 26:
			return ConfigNatives.$r8$lambda$J_qI5391AywFao5wE7NXmaNqDTs(config, arguments, globalScope, triggerScope);
		case 27:
			return ConfigNatives.$r8$lambda$WNGCgXFrC7WOtDQeKi1bXcHSp3I(config, arguments, globalScope, triggerScope);
		// Catches 28 through 127 and -128 through -1.
		default:
			return ConfigNatives.$r8$lambda$l7RepfHujLcCcNcnZtzQxBUfpj8(config, arguments, globalScope, triggerScope);
		}
	}
}
