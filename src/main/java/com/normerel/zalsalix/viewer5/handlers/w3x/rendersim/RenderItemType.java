/*
 * Pairs an item type's model with a shadow type. RenderItemTypeData hands out one such object per
 * id, and every type it makes shares the same shadow type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;

/** How an item type lies on the ground: its model and its blob shadow. */
public class RenderItemType {
	private final MdxModel model;
	private final RenderShadowType renderShadowType;

	public RenderItemType(final MdxModel model, final RenderShadowType renderShadowType) {
		this.model = model;
		this.renderShadowType = renderShadowType;
	}

	/** The model, or null for a type without one. */
	public MdxModel getModel() {
		return this.model;
	}

	public RenderShadowType getRenderShadowType() {
		return this.renderShadowType;
	}
}
