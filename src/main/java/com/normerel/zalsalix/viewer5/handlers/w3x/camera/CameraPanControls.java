/*
 * Tracks four pan directions, each as a held flag and a tap flag. A press sets both flags, the
 * move queries report either one, and endFrame clears only the tap flags, so it belongs after the
 * frame's queries.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

public final class CameraPanControls {
	private boolean tappedUp;
	private boolean tappedDown;
	private boolean tappedLeft;
	private boolean tappedRight;
	protected boolean up;
	protected boolean down;
	protected boolean left;
	protected boolean right;
	protected boolean insertDown;
	protected boolean deleteDown;

	/**
	 * Tap flags last until this call, so a press seen during a frame still counts for that frame
	 * even if the held flag is cleared before the query.
	 */
	public void endFrame() {
		this.tappedUp = false;
		this.tappedDown = false;
		this.tappedLeft = false;
		this.tappedRight = false;
	}

	public boolean movesUp() {
		return this.up || this.tappedUp;
	}

	public boolean movesDown() {
		return this.down || this.tappedDown;
	}

	public boolean movesLeft() {
		return this.left || this.tappedLeft;
	}

	public boolean movesRight() {
		return this.right || this.tappedRight;
	}

	public void pressUp() {
		this.up = true;
		this.tappedUp = true;
	}

	public void pressDown() {
		this.down = true;
		this.tappedDown = true;
	}

	public void pressLeft() {
		this.left = true;
		this.tappedLeft = true;
	}

	public void pressRight() {
		this.right = true;
		this.tappedRight = true;
	}
}
