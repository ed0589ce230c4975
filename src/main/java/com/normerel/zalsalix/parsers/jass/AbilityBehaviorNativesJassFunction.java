/*
 * Adapts one of several static methods of AbilityBehaviorNatives to the JassFunction interface, so
 * each instance can stand as a callable function. The constructor fixes a natives object and a
 * classId. Every call forwards its parameter list and both scopes, with that natives object first,
 * to the static method chosen by classId, and returns that method's result unchanged.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class AbilityBehaviorNativesJassFunction implements JassFunction {
	public final AbilityBehaviorNatives natives;
	/**
	 * Selects the target method. Values 0 through 10 each have their own case, and every other
	 * byte value, negatives included, falls to the default branch.
	 */
	public final byte classId;

	public AbilityBehaviorNativesJassFunction(final AbilityBehaviorNatives natives, final byte classId) {
		this.classId = classId;
		this.natives = natives;
	}

	@Override
	public JassValue call(final List<JassValue> parameters, final GlobalScope globalScope, final TriggerExecutionScope triggerScope) {
		// Example: classId 4 calls $r8$lambda$OQC9BFhuqiPUPrHsOiDZL1nTPNo, while classId 11 and
		// classId -1 both reach $r8$lambda$n4oAQXIFdnNLloXFPKLzIWzC240, so the default acts as a
		// twelfth target rather than an error.
		switch (this.classId) {
		case 0:
			return AbilityBehaviorNatives.$r8$lambda$cG_DJQ6suZeoOoiFTJjzz45gruk(this.natives, parameters, globalScope, triggerScope);
		case 1:
			return AbilityBehaviorNatives.$r8$lambda$7kEXCEVB6Pe5Q2W_KHUZPJieGo4(this.natives, parameters, globalScope, triggerScope);
		case 2:
			return AbilityBehaviorNatives.$r8$lambda$G5Y51FvqV_MUFnAY_nphrRKeb1I(this.natives, parameters, globalScope, triggerScope);
		case 3:
			return AbilityBehaviorNatives.$r8$lambda$gfydKDE2FBWQrO5cVCTqsFivZ94(this.natives, parameters, globalScope, triggerScope);
		case 4:
			return AbilityBehaviorNatives.$r8$lambda$OQC9BFhuqiPUPrHsOiDZL1nTPNo(this.natives, parameters, globalScope, triggerScope);
		case 5:
			return AbilityBehaviorNatives.$r8$lambda$Keey5dUxQxWGKbAqLGB2c7yai6g(this.natives, parameters, globalScope, triggerScope);
		case 6:
			return AbilityBehaviorNatives.$r8$lambda$kzibeRljNNj3RJ7vkOLMqQmix3U(this.natives, parameters, globalScope, triggerScope);
		case 7:
			return AbilityBehaviorNatives.$r8$lambda$0th_Irfzlk4hY6Y3a7Jp_wUMdFE(this.natives, parameters, globalScope, triggerScope);
		case 8:
			return AbilityBehaviorNatives.$r8$lambda$VgOc4QAhzHEs3iWX_Os1iQS5Rhs(this.natives, parameters, globalScope, triggerScope);
		case 9:
			return AbilityBehaviorNatives.$r8$lambda$FvjeDPQlTtL9lq7zEsiB6HySVhs(this.natives, parameters, globalScope, triggerScope);
		case 10:
			return AbilityBehaviorNatives.$r8$lambda$71cyDruasXuRM9rjQeSIkBQw3uw(this.natives, parameters, globalScope, triggerScope);
		default:
			return AbilityBehaviorNatives.$r8$lambda$n4oAQXIFdnNLloXFPKLzIWzC240(this.natives, parameters, globalScope, triggerScope);
		}
	}

}
