/*
 * Immutable value: the anchored point and an x, y offset, which AbstractRenderableFrame adds to
 * the parent's same point when it lays the frame out.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * Places a point of a frame at an offset from the same point of its parent.
 */
public class AnchorDefinition {
	private final FramePoint myPoint;
	private final float x;
	private final float y;

	public AnchorDefinition(final FramePoint myPoint, final float x, final float y) {
		this.myPoint = myPoint;
		this.x = x;
		this.y = y;
	}

	public FramePoint getMyPoint() {
		return this.myPoint;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}
}
