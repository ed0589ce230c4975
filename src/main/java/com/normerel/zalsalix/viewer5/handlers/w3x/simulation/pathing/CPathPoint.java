/*
 * An immutable world point that can measure its straight-line distance to another x and y.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing;

/**
 * A point of a path in world coordinates: the goal of a path request, or one of the turns of the
 * path found.
 */
public class CPathPoint {
	public final float x;
	public final float y;

	public CPathPoint(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	public double distance(final float x, final float y) {
		// StrictMath gives the same result on every platform; from (0, 0) to (3, 4) this returns
		// 5.
		return StrictMath.hypot(x - this.x, y - this.y);
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ")";
	}
}
