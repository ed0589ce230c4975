package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

/**
 * A point on the map as the target of an order or an ability.
 */
public class AbilityPointTarget implements AbilityTarget {
	public final float x;
	public final float y;

	public AbilityPointTarget(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public float getX() {
		return this.x;
	}

	@Override
	public float getY() {
		return this.y;
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
