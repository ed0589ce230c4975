/*
 * Reads one coordinate of a RenderSpellEffect as a double, choosing X, Y or Z by classId.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesEffectAxisFunction implements java.util.function.ToDoubleFunction {
	public final byte classId;

	public CampaignNativesEffectAxisFunction(final byte classId) {
		this.classId = classId;
	}

	@Override
	public double applyAsDouble(final java.lang.Object arg0) {
		// Every classId except 0 and 1, for example 2 or -1, reaches the default and yields
		// getScriptZ().
		switch (this.classId) {
		case 0: {
			return ((com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect)arg0).getScriptX();
		}
		case 1: {
			return ((com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect)arg0).getScriptY();
		}
		default: {
			return ((com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect)arg0).getScriptZ();
		}
		}
	}
}
