/*
 * Bundles thirty ItemNatives operations behind one JassFunction type. On each call the byte tag
 * given at construction picks which static ItemNatives helper receives the captured ItemNatives
 * object plus the argument list and both scopes. Every branch, including default, targets
 * ItemNatives, and the helper's result is returned as produced. Both fields are final, so an
 * instance's routing and receiver never change after construction.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class ItemNativesLambda1 implements JassFunction {
	public final byte classId;
	/**
	 * Passed unchanged as the first argument to the chosen helper. Two instances built with the
	 * same tag over different ItemNatives objects call the same helper on different receivers.
	 */
	public final ItemNatives natives;

	/**
	 * Takes the receiver first and the tag second; each is stored once here and never reassigned.
	 */
	public ItemNativesLambda1(final ItemNatives itemNatives, final byte b) {
		this.classId = b;
		this.natives = itemNatives;
	}

	@Override
	public final JassValue call(final List list, final GlobalScope globalScope,
			final TriggerExecutionScope triggerExecutionScope) {
		// The tag is switched on at every call rather than resolved once. Tag 12, for instance,
		// goes to case 12 and returns that helper's value with nothing added or checked.
		switch (this.classId) {
		case 0: {
			return ItemNatives.$r8$lambda$nR6QD6ruWY9txh5vE_X5dSC1wpo(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 1: {
			return ItemNatives.$r8$lambda$UU5sPDSCbp5Ln74niAJt0eOdR6U(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 2: {
			return ItemNatives.$r8$lambda$v9nEqm1Zg9m8i0ZsxLVsNzoMBnA(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 3: {
			return ItemNatives.$r8$lambda$wEpzJ2CrVCoKf7nLivAhWyEp9k0(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 4: {
			return ItemNatives.$r8$lambda$_ymDue3wk3pk3O1hAZ2eunnzq6o(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 5: {
			return ItemNatives.$r8$lambda$ohi0KgQSDGxHB6YjCAumQbcHBeE(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 6: {
			return ItemNatives.$r8$lambda$HdjeRE9VaA29HB6lbKncNoDIFyY(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 7: {
			return ItemNatives.$r8$lambda$IDHHhSTobiR64g1rzweDWw9Q2Hs(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 8: {
			return ItemNatives.$r8$lambda$G3D6K4MP4VFkeyVzJImAkPbi1Zo(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 9: {
			return ItemNatives.$r8$lambda$_ienWzjvAChWkDbwU_zB8ENErQg(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 10: {
			return ItemNatives.$r8$lambda$YCuHLX_v_rEPs_ipdpZD8Xe64jA(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 11: {
			return ItemNatives.$r8$lambda$6RHjEBA_aS_7K6bBc9wg7WAzDVU(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 12: {
			return ItemNatives.$r8$lambda$ShNkYZozxEuO9LzwSkJlMVpFPM0(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 13: {
			return ItemNatives.$r8$lambda$D2Pd5Kq4rVmif8lPmoLvrs6oU5E(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 14: {
			return ItemNatives.$r8$lambda$bsHtFuidUb9dvHzHTUlIfIjZQXc(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 15: {
			return ItemNatives.$r8$lambda$mUmaX03T7YU_QiLkk04eXXnQbpw(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 16: {
			return ItemNatives.$r8$lambda$ealIu8D20XjiFR85UISgbeZnz24(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 17: {
			return ItemNatives.$r8$lambda$5SVluT79mho26r9ebOCTTREZq0E(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 18: {
			return ItemNatives.$r8$lambda$q1__ceOjAhmsVKZvC4Ikrz50wrE(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 19: {
			return ItemNatives.$r8$lambda$KucIwBO4qG7kbbFJ7Y9xEzo9Gbc(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 20: {
			return ItemNatives.$r8$lambda$wqzVglHUVWbxVMaK3zU0mKn0bTM(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 21: {
			return ItemNatives.$r8$lambda$964O_okWqGE713l3CI_5KFxeB5c(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 22: {
			return ItemNatives.$r8$lambda$koEK_XXSFuxU2oOYSLNcXtiL_r0(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 23: {
			return ItemNatives.$r8$lambda$ez0nUoPrAIA97f_cSQh9XNbjn2M(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 24: {
			return ItemNatives.$r8$lambda$vvzjRnFiY6t97RiIq4I5OPnVuLo(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 25: {
			return ItemNatives.$r8$lambda$GUpK0FYOBYjOIgUuqS4iwmEkSmk(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 26: {
			return ItemNatives.$r8$lambda$bHUr7x1UqiQoCw4Z2vgVF4CAy6w(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 27: {
			return ItemNatives.$r8$lambda$WBdp96LSb9ilwRnzIcsoxbiO4gM(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		case 28: {
			return ItemNatives.$r8$lambda$ZtPfRH1eGpVb5gb8xNC_vPNTLq4(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		// Reached by any tag other than 0 to 28, negative bytes included, so the last helper also
		// serves as the fallback for unlisted values.
		default: {
			return ItemNatives.$r8$lambda$mz_beB9zYqBpsPBipsUeNYgAfzE(this.natives, list, globalScope,
					triggerExecutionScope);
		}
		}
	}
}
