/*
 * Groups several spell-effect renderings behind one render-component model, so that removal and
 * height changes reach every effect in the list together, each offset by a base height fixed at
 * construction.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.List;

public final class SpellEffectModel implements SimulationRenderComponentModel {
	private final List<RenderSpellEffect> effects;
	private final float baseHeight;

	public SpellEffectModel(final List<RenderSpellEffect> effects, final float baseHeight) {
		this.effects = effects;
		this.baseHeight = baseHeight;
	}

	public float getBaseHeight() {
		return this.baseHeight;
	}

	public List<RenderSpellEffect> getEffects() {
		return this.effects;
	}

	@Override
	public void remove() {
		for (final RenderSpellEffect effect : this.effects) {
			effect.setAnimations(RenderSpellEffect.DEATH_ONLY, true);
		}
	}

	@Override
	public void setHeight(final float height) {
		for (final RenderSpellEffect effect : this.effects) {
			// The height is absolute, not cumulative: baseHeight 20 with height 5 sets each effect
			// to 25, and a second call with 5 still gives 25.
			effect.setHeight(this.baseHeight + height);
		}
	}
}
