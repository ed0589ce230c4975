package com.normerel.zalsalix.input.touch;

/**
 * A drop-anywhere relative pad: a press inside the hit circle (a little larger
 * than the ring) locks it to that pointer, the knob follows the finger's drag
 * from the press point, and push is the drag distance relative to the ring
 * radius, past a small dead zone and shaped by a power curve.
 */
public final class ThumbRing {
	/** Pointer id while held, -1 otherwise. */
	private int pointerId = -1;
	private float downX;
	private float downY;
	/** Latest finger position, for the knob. */
	private float x;
	private float y;
	private long downMs;
	/** Left the tap slop once this grab: reads as a hold, not a tap. */
	private boolean dragging;
	private float centerX;
	private float centerY;
	private float radius;

	private final float tapSlopPx;

	public ThumbRing(float tapSlopPx) {
		this.tapSlopPx = tapSlopPx;
	}

	public void place(float centerX, float centerY, float radius) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
	}

	/** In the hit circle: the ring radius widened by GRAB_MARGIN. */
	public boolean contains(float px, float py) {
		float radius = this.radius * (1 + GRAB_MARGIN);
		float dx = px - this.centerX;
		float dy = py - this.centerY;
		// An unplaced ring (radius 0) grabs nothing, not even a press exactly on its center.
		return this.radius > 0 && (dx * dx) + (dy * dy) <= radius * radius;
	}

	public boolean isHeld() {
		return this.pointerId != -1;
	}

	public int pointerId() {
		return this.pointerId;
	}

	public void down(int pointerId, float x, float y, long downMs) {
		this.pointerId = pointerId;
		this.downMs = downMs;
		this.downX = this.x = x;
		this.downY = this.y = y;
		this.dragging = false;
	}

	public void move(float x, float y) {
		this.x = x;
		this.y = y;
		if (!this.dragging) {
			float dx = x - this.downX;
			float dy = y - this.downY;
			// Compared squared to skip the root; once set, dragging stays true until the next down
			// or cancel.
			this.dragging = (dx * dx) + (dy * dy) > this.tapSlopPx * this.tapSlopPx;
		}
	}

	public void cancel() {
		this.pointerId = -1;
		this.dragging = false;
	}

	/**
	 * Releases the ring; returns true when the grab was short and never left the
	 * tap slop, i.e. it reads as a tap rather than a push.
	 */
	public boolean up(float x, float y, long now) {
		// The release point counts toward the slop, so a grab that only moved on release is not a
		// tap.
		move(x, y);
		boolean tap = !this.dragging && now - this.downMs <= TAP_MAX_MS;
		cancel();
		return tap;
	}

	public boolean pushes(long now) {
		// A still hold longer than TAP_MAX_MS also pushes, though push() returns 0 until the drag
		// leaves the dead zone.
		return isHeld() && (this.dragging || now - this.downMs > TAP_MAX_MS);
	}

	/** Where the knob sits: the ring center plus the finger's drag from the press point. */
	public float knobX() {
		return this.x - this.downX + this.centerX;
	}

	public float knobY() {
		return this.y - this.downY + this.centerY;
	}

	/** Latest finger position, for drawing. */
	public float fingerX() {
		return this.x;
	}

	public float fingerY() {
		return this.y;
	}

	/** [-1, 1], rightward positive. */
	public float right() {
		return push(this.x - this.downX);
	}

	/** [-1, 1], upward positive. */
	public float up() {
		// Screen y grows downward here, so the difference is flipped to make upward positive.
		return push(this.downY - this.y);
	}

	/** Distance relative to the ring radius, dead zone subtracted, shaped by the speed curve. */
	private float push(float axis) {
		if (this.radius <= 0) {
			return 0;
		}
		float dx = this.x - this.downX;
		float dy = this.y - this.downY;
		float distance = (float) Math.sqrt((dx * dx) + (dy * dy));
		// Drags past the rim give full push.
		float magnitude = Math.min(1, distance / this.radius);
		// This also returns before the division below when the finger has not moved (distance 0).
		if (magnitude <= DEAD_ZONE) {
			return 0;
		}
		// E.g. a drag of 0.56 radius gives (0.56 - 0.12) / 0.88 = 0.5, and 0.5^1.5 ≈ 0.354; at the
		// rim the result is 1.
		float shaped = (float) Math.pow((magnitude - DEAD_ZONE) / (1 - DEAD_ZONE), CURVE);
		// The shaped drag length is split by direction, so each axis stays in [-1, 1].
		return axis / distance * shaped;
	}

	/** How far past the ring rim a press still grabs, as a fraction of the radius. */
	static final float GRAB_MARGIN = 0.25f;
	/** The inner part of the ring that pushes nothing. */
	static final float DEAD_ZONE = 0.12f;
	/** Exponent of the speed curve. */
	static final float CURVE = 1.5f;
	/** Longest grab that still counts as a tap. */
	static final long TAP_MAX_MS = 250L;
}
