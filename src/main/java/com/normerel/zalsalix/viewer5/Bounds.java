/*
 * Holds a model's extent as a bounding sphere plus an optional axis-aligned box; fromExtents sets
 * both, and until it runs the sphere is all zeros and the box null.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;

/**
 * The extent of a model, filled by the model type that reads it: a sphere
 * (centre and radius) and, once known, a box.
 */
public class Bounds {
	public float x;
	public float y;
	public float z;
	public float r;
	private BoundingBox boundingBox;

	/**
	 * Sets the box from its corners; the sphere is centred in it, with the given
	 * radius, or half the box's diagonal when that is 0.
	 */
	public void fromExtents(final float[] min, final float[] max, final float radius) {
		this.boundingBox = new BoundingBox(new Vector3(min), new Vector3(max));
		final Vector3 center = this.boundingBox.getCenter(new Vector3());
		this.x = center.x;
		this.y = center.y;
		this.z = center.z;
		// For corners (0,0,0) and (2,2,2) with radius 0, the diagonal is about 3.46 and r about
		// 1.73, a sphere that just encloses the box.
		this.r = radius > 0 ? radius : this.boundingBox.getDimensions(new Vector3()).len() / 2;
	}

	/**
	 * The box, or null while the extent is unknown.
	 */
	public BoundingBox getBoundingBox() {
		return this.boundingBox;
	}

	/**
	 * The top of the box, or of the sphere when there is no box.
	 */
	public float getEstimatedMaxZ() {
		return this.boundingBox != null ? this.boundingBox.max.z : this.z + this.r;
	}
}
