/*
 * An immutable value holding a shadow texture path, an offset and a size. RenderItemTypeData fills
 * these from the ItemShadowOffset and ItemShadowSize pairs of the misc data.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

/**
 * The blob shadow of a unit or item type: its texture and the rectangle it covers, placed by its
 * offset from the unit's place.
 */
public class RenderShadowType {
	private final String texture;
	private final float x;
	private final float y;
	private final float width;
	private final float height;

	public RenderShadowType(final String texture, final float x, final float y, final float width,
			final float height) {
		this.texture = texture;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public String getTexture() {
		return this.texture;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public float getWidth() {
		return this.width;
	}

	public float getHeight() {
		return this.height;
	}
}
