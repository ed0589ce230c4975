package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

/**
 * A point on the map as the target of an ability or an order.
 */
public class AbilityPointTarget implements AbilityTarget {
	private final float x;
	private final float y;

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
}
