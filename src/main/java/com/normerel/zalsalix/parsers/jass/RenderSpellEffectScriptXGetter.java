package com.normerel.zalsalix.parsers.jass;

import com.android.tools.r8.annotations.LambdaMethod;
import com.android.tools.r8.annotations.SynthesizedClassV2;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;

import java.util.function.ToDoubleFunction;

@LambdaMethod(holder = "Lcom/normerel/zalsalix/viewer5/handlers/w3x/rendersim/RenderSpellEffect;", method = "getScriptX", proto = "()F")
@SynthesizedClassV2(apiLevel = -2, kind = 28, versionHash = "64bbee9deb17f2433a2f464e7880a82f306bf117c38a5da5e35bd2560d29022a")
public final class RenderSpellEffectScriptXGetter implements ToDoubleFunction {
	@Override
	public final double applyAsDouble(final Object o) {
		// Any other object type throws ClassCastException, and null throws NullPointerException;
		// the float getter recorded in the annotation widens to double without loss.
		return ((RenderSpellEffect) o).getScriptX();
	}
}
