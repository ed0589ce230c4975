/*
 * Immutable record of one set point: the frame's own point, the other frame's name and point, and
 * the x, y offset added to that other point.
 */
package com.normerel.zalsalix.parsers.fdf.datamodel;

/**
 * Places a point of a frame at an offset from a point of another frame, named
 * by its frame name.
 */
public class SetPointDefinition {
	private final FramePoint myPoint;
	/**
	 * The other frame is kept by name, not as a frame object.
	 */
	private final String other;
	private final FramePoint otherPoint;
	private final float x;
	private final float y;

	public SetPointDefinition(final FramePoint myPoint, final String other, final FramePoint otherPoint,
			final float x, final float y) {
		this.myPoint = myPoint;
		this.other = other;
		this.otherPoint = otherPoint;
		this.x = x;
		this.y = y;
	}

	public FramePoint getMyPoint() {
		return this.myPoint;
	}

	public String getOther() {
		return this.other;
	}

	public FramePoint getOtherPoint() {
		return this.otherPoint;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}
}
