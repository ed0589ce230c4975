/*
 * A target point held in the x and y fields of libGDX's Vector2, which stay public and writable,
 * so code can move the point after it is made. getX and getY read those fields. visit sends the
 * point to the visitor's point overload.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

import com.badlogic.gdx.math.Vector2;

/**
 * A point on the map as the target of an order or an ability. A point that a build order is given
 * at is moved onto the grid that buildings stand on, so it can be changed.
 */
public class AbilityPointTarget extends Vector2 implements AbilityTarget {

	/** The point at the origin, to be set later. */
	public AbilityPointTarget() {
		// Starts at (0, 0) for code that sets x and y later.
		this(0, 0);
	}

	public AbilityPointTarget(final float x, final float y) {
		super(x, y);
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
