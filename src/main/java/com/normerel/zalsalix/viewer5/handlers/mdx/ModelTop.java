/*
 * Reads the model's bounding box and returns its top face's four corners as one flat array, in
 * order around the face: (min x, min y), (max x, min y), (max x, max y) and (min x, max y), all at
 * max z.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.collision.BoundingBox;

/**
 * The points at the top of a model as it stands, which the bars over a unit are placed above.
 */
public final class ModelTop {
	private ModelTop() {
	}

	/**
	 * The four upper corners of the model's extent, x, y and z of each in the model's space; null
	 * while the model has no extent.
	 */
	public static float[] standingPoints(final MdxModel model, final int sequence) {
		final BoundingBox box = model.bounds.getBoundingBox();
		if (box == null) {
			return null;
		}
		return new float[] { box.min.x, box.min.y, box.max.z, box.max.x, box.min.y, box.max.z, box.max.x, box.max.y,
				box.max.z, box.min.x, box.max.y, box.max.z };
	}
}
