package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;

/**
 * A destructable of the map (a tree, a gate, a crate): a widget that stands still and may be
 * attacked.
 */
public class CDestructable extends CWidget {
	public CDestructable(final float x, final float y, final float life) {
		super(x, y, life);
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
