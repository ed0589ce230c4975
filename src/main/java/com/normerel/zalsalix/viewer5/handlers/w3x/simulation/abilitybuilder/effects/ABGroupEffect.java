/*
 * Bundles several effects into one: each update steps every remaining effect, drops those that
 * report done, and reports done once none is left.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.effects;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CEffect;

/**
 * Effects of one cast that the game runs as one: each step each of them that is still under way
 * takes its step, and the group is done once all of them are.
 */
public class ABGroupEffect implements CEffect {
	private final List<CEffect> effects;

	public ABGroupEffect(final List<CEffect> effects) {
		// A copy, because update removes finished effects from it; the caller's list stays as
		// given.
		this.effects = new ArrayList<>(effects);
	}

	@Override
	public boolean update(final CSimulation game) {
		this.effects.removeIf(effect -> effect.update(game));
		// An empty group is done on its first update.
		return this.effects.isEmpty();
	}
}
