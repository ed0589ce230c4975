package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;

/**
 * A destructable of the map (a tree, a gate, a crate): a widget that stands still and may be
 * attacked.
 */
public class CDestructable extends CWidget {
	private final CDestructableType destType;

	public CDestructable(final float x, final float y, final float life) {
		this(null, x, y, life);
	}

	public CDestructable(final CDestructableType destType, final float x, final float y, final float life) {
		super(x, y, life);
		this.destType = destType;
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		return visitor.accept(this);
	}

	/** The type of the object data that it was made from. */
	public CDestructableType getDestType() {
		return this.destType;
	}
}
