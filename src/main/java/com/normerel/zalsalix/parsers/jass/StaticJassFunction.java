/*
 * Dispatches JASS natives that need no captured context: each instance holds only a byte selector,
 * and call passes the interpreter's argument list, global scope and trigger scope straight to a
 * static method on ConfigNatives, CampaignNatives or ConversionNatives. The selector alone decides
 * the target, so two instances built with the same byte behave identically. Selectors 0 and 6
 * through 24 reach ConfigNatives, 1 through 5 reach CampaignNatives, and 25 through 28 plus every
 * other value reach ConversionNatives.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class StaticJassFunction implements JassFunction {
	/**
	 * Final and set once. Cases cover 0 to 28, and any value outside that range, negatives
	 * included, goes to the default branch.
	 */
	public final byte classId;

	/**
	 * Accepts any byte without validation, so a caller that passes 29 or -1 gets the default
	 * ConversionNatives target rather than an error.
	 */
	public StaticJassFunction(byte b) {
		this.classId = b;
	}

	@Override
	public final JassValue call(List arguments, GlobalScope globalScope, TriggerExecutionScope triggerScope) {
		// Targets are grouped by owning class but not in one contiguous run: case 0 goes to
		// ConfigNatives, cases 1 to 5 jump to CampaignNatives, and the numbering returns to
		// ConfigNatives at 6.
		switch (classId) {
		case 0:
			return ConfigNatives.$r8$lambda$_20iPR4SzI6VUjqW1GwwJlWcs40(arguments, globalScope, triggerScope);
		case 1:
			return CampaignNatives.$r8$lambda$CA9Xx_xeVwWp1dsNj8z2IvND7nY(arguments, globalScope, triggerScope);
		case 2:
			return CampaignNatives.$r8$lambda$JsTywAoRyGbugYD0KADglr6W74Q(arguments, globalScope, triggerScope);
		case 3:
			return CampaignNatives.$r8$lambda$AHq2ja_xRtya1MB0OcWw7yQ_L_w(arguments, globalScope, triggerScope);
		case 4:
			return CampaignNatives.$r8$lambda$AEuWmb0Me9_403nKHy0EVRdsYXA(arguments, globalScope, triggerScope);
		case 5:
			return CampaignNatives.$r8$lambda$wZ2sUkCCYOG5mDf1UVRVFiJidFs(arguments, globalScope, triggerScope);
		case 6:
			return ConfigNatives.$r8$lambda$YELfuLnIX_jdPSFr_tjMFdyChUo(arguments, globalScope, triggerScope);
		case 7:
			return ConfigNatives.$r8$lambda$RXN0SsErTctoA3Y48oHOBcsbw04(arguments, globalScope, triggerScope);
		case 8:
			return ConfigNatives.$r8$lambda$7bsnQGk7ieZhoPOQHlJsoP55b_o(arguments, globalScope, triggerScope);
		case 9:
			return ConfigNatives.$r8$lambda$nI8OnTq5gJQWrQI0BcP1zsbfL7I(arguments, globalScope, triggerScope);
		case 10:
			return ConfigNatives.$r8$lambda$WeVhIXDC8pAumgZBPAcvwyGMCLU(arguments, globalScope, triggerScope);
		case 11:
			return ConfigNatives.$r8$lambda$Zzx6gpVSf5uPJiqcw69OoNwiGcg(arguments, globalScope, triggerScope);
		case 12:
			return ConfigNatives.$r8$lambda$_B_J5R_4nS5NsWNzZBMlpIiaqFs(arguments, globalScope, triggerScope);
		case 13:
			return ConfigNatives.$r8$lambda$hmFTLqE0jXBQetWNz1qbed2_ZVU(arguments, globalScope, triggerScope);
		case 14:
			return ConfigNatives.$r8$lambda$yfsR_EMoFKgMqL6n7ApPZ2RDEOk(arguments, globalScope, triggerScope);
		case 15:
			return ConfigNatives.$r8$lambda$s5Fq7ENRa2QuzHG1VQMF_Vnpj40(arguments, globalScope, triggerScope);
		case 16:
			return ConfigNatives.$r8$lambda$HnoZ6tIGixxyZ6lIrataGhwyv0k(arguments, globalScope, triggerScope);
		case 17:
			return ConfigNatives.$r8$lambda$n_HmFaMbG6Xf2iDm0_hoYKjbSdw(arguments, globalScope, triggerScope);
		case 18:
			return ConfigNatives.$r8$lambda$RNawGukl8alruK_8YC7ipr4qogE(arguments, globalScope, triggerScope);
		case 19:
			return ConfigNatives.$r8$lambda$PEY_cYDxsGoHSdIhXCo_OhNqQ7k(arguments, globalScope, triggerScope);
		case 20:
			return ConfigNatives.$r8$lambda$XXvNrjBDMsUaO63S4SbAgwfZ0gE(arguments, globalScope, triggerScope);
		case 21:
			return ConfigNatives.$r8$lambda$2_5IC_6lmP3rew5T5XE7YUPZ3A8(arguments, globalScope, triggerScope);
		case 22:
			return ConfigNatives.$r8$lambda$haDFE3uJRDrnTGnNW81V5_YVMgc(arguments, globalScope, triggerScope);
		case 23:
			return ConfigNatives.$r8$lambda$Zb6l0VJ3huxD2kYqK0pUQfzX_dU(arguments, globalScope, triggerScope);
		case 24:
			return ConfigNatives.$r8$lambda$JZPn8bji4fkdI3PXZLVsEEuVZyE(arguments, globalScope, triggerScope);
		case 25:
			// From here on every branch, including default, calls ConversionNatives.
			return ConversionNatives.$r8$lambda$JegGT_a9oRHPNqeVeEp4yc0VXoM(arguments, globalScope, triggerScope);
		case 26:
			return ConversionNatives.$r8$lambda$33fmn16_ECv7nS0v7nV2smp0drI(arguments, globalScope, triggerScope);
		case 27:
			return ConversionNatives.$r8$lambda$ctCxB5XrOA8tM_fjJJ48xO0E5pw(arguments, globalScope, triggerScope);
		case 28:
			return ConversionNatives.$r8$lambda$CGqOKGNztiA9Jz2ecVZqtrJek_Y(arguments, globalScope, triggerScope);
		// Reached for 29 through 127 and for all negative bytes.
		default:
			return ConversionNatives.$r8$lambda$cns3Y_h27yOOdIwhcLj_X5TQrto(arguments, globalScope, triggerScope);
		}
	}
}
