/*
 * Pairs a geoset with one of its layers under a batch index. It copies the geoset's skinning type
 * so batches can be grouped by program.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

/**
 * One layer of a geoset's material drawn over the geoset. A batch of a skinned geoset is an HD
 * batch.
 */
public class Batch {
	public final int index;
	public final Geoset geoset;
	public final Layer layer;
	public final boolean hd;
	public final SkinningType skinningType;

	public Batch(final int index, final Geoset geoset, final Layer layer) {
		this.index = index;
		this.geoset = geoset;
		this.layer = layer;
		this.skinningType = geoset.skinningType;
		// Only the Skin type counts as HD.
		this.hd = this.skinningType == SkinningType.Skin;
	}
}
