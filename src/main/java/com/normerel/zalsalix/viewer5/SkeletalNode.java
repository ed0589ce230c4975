/*
 * A skeleton node whose pivot is a vector it owns; getPivot returns that same object, so edits to
 * pivot show through.
 */
package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.math.Vector3;

/**
 * A node of a model's skeleton: it turns and scales about its pivot, and its
 * parent is another node of the skeleton or the instance itself.
 */
public class SkeletalNode extends GenericNode {
	public final Vector3 pivot = new Vector3();

	@Override
	protected Vector3 getPivot() {
		return this.pivot;
	}
}
