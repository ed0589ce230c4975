/*
 * Wraps one generic object as a skeletal node, copying its pivot and its choice to skip inherited
 * rotation or scaling when it is built.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.SkeletalNode;

/**
 * An instance's copy of one generic object of its model, posed each update from
 * the object's tracks.
 */
public class MdxNode extends SkeletalNode {
	public final GenericObject object;

	public MdxNode(final GenericObject object) {
		this.object = object;
		this.pivot.set(object.pivot[0], object.pivot[1], object.pivot[2]);
		this.dontInheritRotation = object.dontInheritRotation;
		this.dontInheritScaling = object.dontInheritScaling;
	}
}
