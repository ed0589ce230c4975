/*
 * Immutable anchor: which point of the owning frame it places, which frame and point it hangs
 * from, and the x and y offsets. Frames here rebuild their anchors during layout with
 * clearFramePointAssignments and then addSetPoint. Positive y is up, so rows below a top edge take
 * negative y.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;

/**
 * Places a point of a frame at an offset, in viewport units, from a point of another frame.
 */
public class SetPoint {
	private final FramePoint myPoint;
	private final UIFrame other;
	private final FramePoint otherPoint;
	private final float x;
	private final float y;

	public SetPoint(final FramePoint myPoint, final UIFrame other, final FramePoint otherPoint, final float x,
			final float y) {
		this.myPoint = myPoint;
		this.other = other;
		this.otherPoint = otherPoint;
		this.x = x;
		this.y = y;
	}

	public FramePoint getMyPoint() {
		return this.myPoint;
	}

	public UIFrame getOther() {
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
