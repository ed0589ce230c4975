/*
 * Captures every effect of a spell effect model as SavedEffect copies and forwards removal and
 * height changes to each of them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.SpellEffectModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.ArrayList;
import java.util.List;

final class SavedEffectModel implements SimulationRenderComponentModel {
	private final List<SavedEffect> effects = new ArrayList<>();
	private final float baseHeight;

	public SavedEffectModel(final SpellEffectModel source) {
		this.baseHeight = source.getBaseHeight();

		for (final RenderSpellEffect effect : source.getEffects()) {
			this.effects.add(SavedEffect.of(effect));
		}
	}

	@Override
	public void remove() {
		for (final SavedEffect effect : this.effects) {
			effect.remove();
		}
	}

	@Override
	public void setHeight(final float z) {
		for (final SavedEffect effect : this.effects) {
			// Heights are relative to the source model's base: a base of 10 and a z of 5 give each
			// effect a local height of 15.
			effect.setHeight(this.baseHeight + z);
		}
	}
}
