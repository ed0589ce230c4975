/*
 * Wraps static methods of AbilityBehaviorNatives as JassFunction objects that also carry a
 * HandleJassType. Each instance holds a natives object, a type and a classId, all final and set
 * once in the constructor, so one instance always reaches the same target. A call passes the
 * natives object, the held type, the parameter list and both scopes to the static method picked by
 * classId, and returns whatever that method returns.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class AbilityBehaviorNativesTypedJassFunction implements JassFunction {
	/**
	 * This class never reads the type itself; it is handed unchanged to whichever target method
	 * runs, as that method's second argument.
	 */
	public final HandleJassType type;
	public final AbilityBehaviorNatives natives;
	public final byte classId;

	/**
	 * The parameter order is natives, type, then classId, which differs from the field declaration
	 * order, so callers must match this signature rather than the fields.
	 */
	public AbilityBehaviorNativesTypedJassFunction(final AbilityBehaviorNatives natives, final HandleJassType type,
			final byte classId) {
		this.classId = classId;
		this.natives = natives;
		this.type = type;
	}

	@Override
	public JassValue call(final List<JassValue> parameters, final GlobalScope globalScope,
			final TriggerExecutionScope triggerScope) {
		// Cases 0 through 11 each name their own method, and every other byte value goes to the
		// default, giving thirteen reachable targets. For example, classId 11 calls
		// $r8$lambda$p2lh6Xd3Hb9E_B4nD_vcYTKUxqA, while classId 12 calls
		// $r8$lambda$2T8FWG1Q8715yuT5R4EUYgFljrk.
		switch (this.classId) {
		case 0:
			return AbilityBehaviorNatives.$r8$lambda$GhjHhpx6MA9uHdqq9QLzkpjEyrk(this.natives, this.type, parameters, globalScope, triggerScope);
		case 1:
			return AbilityBehaviorNatives.$r8$lambda$owW8J7QJfmKWIQvKlw07wnKCx7w(this.natives, this.type, parameters, globalScope, triggerScope);
		case 2:
			return AbilityBehaviorNatives.$r8$lambda$OB4wZSjXP8OROggNyfFSf_gfkp8(this.natives, this.type, parameters, globalScope, triggerScope);
		case 3:
			return AbilityBehaviorNatives.$r8$lambda$XXBslusKu8kjcVodGTCsCEG_eQc(this.natives, this.type, parameters, globalScope, triggerScope);
		case 4:
			return AbilityBehaviorNatives.$r8$lambda$V4LCUyQd9P9AmDrr8BOnDILmUQs(this.natives, this.type, parameters, globalScope, triggerScope);
		case 5:
			return AbilityBehaviorNatives.$r8$lambda$bD2bToZoiU_NJ8upoKNazloxaYA(this.natives, this.type, parameters, globalScope, triggerScope);
		case 6:
			return AbilityBehaviorNatives.$r8$lambda$_g9_LzTkL2MQgI_eiS2Ig4BQzTc(this.natives, this.type, parameters, globalScope, triggerScope);
		case 7:
			return AbilityBehaviorNatives.$r8$lambda$VvjtcuAdohV7sQE94XqyuP7C86U(this.natives, this.type, parameters, globalScope, triggerScope);
		case 8:
			return AbilityBehaviorNatives.$r8$lambda$RF9kNXymaeOPxwuTwgf_5_RHGVI(this.natives, this.type, parameters, globalScope, triggerScope);
		case 9:
			return AbilityBehaviorNatives.$r8$lambda$Gala_dWUAUojm7b16KzWpkZiKJQ(this.natives, this.type, parameters, globalScope, triggerScope);
		case 10:
			return AbilityBehaviorNatives.$r8$lambda$wfseglo1c62Ti4H0Eq4kS1nYxho(this.natives, this.type, parameters, globalScope, triggerScope);
		case 11:
			return AbilityBehaviorNatives.$r8$lambda$p2lh6Xd3Hb9E_B4nD_vcYTKUxqA(this.natives, this.type, parameters, globalScope, triggerScope);
		default:
			return AbilityBehaviorNatives.$r8$lambda$2T8FWG1Q8715yuT5R4EUYgFljrk(this.natives, this.type, parameters, globalScope, triggerScope);
		}
	}

}
