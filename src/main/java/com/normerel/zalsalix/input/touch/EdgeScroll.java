package com.normerel.zalsalix.input.touch;

/**
 * Edge scrolling: a pointer in the zone along a bound scrolls toward that side. Speed scales with
 * depth into the zone and ramps up over RAMP_SECONDS.
 */
public final class EdgeScroll {
	/** Width of the edge zone, in dp. */
	public static final float DEFAULT_ZONE_DP = 44f;

	/** Default scroll speed factor. */
	public static final float DEFAULT_SPEED = 1f;

	/** Longest frame time counted toward the ramp. */
	public static final float MAX_DT = 0.05f;

	/** Seconds from the zone entry to full speed. */
	public static final float RAMP_SECONDS = 0.2f;

	private final float zonePx;

	private final float speed;

	private Kind kind = Kind.NONE;

	private float ramp;

	private float outX;

	private float outY;

	public EdgeScroll(final float zonePx, final float speed) {
		this.zonePx = zonePx;
		this.speed = speed;
	}

	private float depth(final float distance) {
		// 0 at the zone's inner border, 1 at the edge, more past it.
		return Math.max(0, (this.zonePx - distance) / this.zonePx);
	}

	public boolean isScrolling() {
		return (this.outX != 0) || (this.outY != 0);
	}

	/** The current mode. */
	public Kind kind() {
		return this.kind;
	}

	/** Stops the scroll and drops the ramp. */
	public void reset() {
		this.ramp = 0;
		this.outX = 0;
		this.outY = 0;
	}

	/** Sets the mode; a non-scrolling mode stops the scroll and drops the ramp. */
	public void setKind(final Kind mode) {
		this.kind = mode;
		if (!mode.scrolls) {reset();}
	}

	/**
	 * Computes this frame's scroll for a pointer at (x, y) within the given bounds. Returns whether
	 * it scrolls.
	 */
	public boolean update(final float x, final float y, final float minX, final float minY, final float maxX,
			final float maxY, final float delta) {
		this.outX = 0;
		this.outY = 0;
		// A pointer below maxY never scrolls, while one past the other bounds scrolls at full
		// depth.
		if (!this.kind.scrolls || (this.zonePx <= 0) || (y > maxY)) {
			// No scroll in a non-scrolling mode, without a zone, or past maxY.
			this.ramp = 0;
			return false;
		}
		final float right = Math.min(1f, depth(maxX - x));
		final float left = Math.min(1f, depth(x - minX));
		final float up = Math.min(1f, depth(y - minY));
		final float down = Math.min(1f, depth(maxY - y));
		// Opposite edges cancel, so a zone wider than half the area can give 0 on that axis.
		final float dx = right - left;
		// Near minY, y() is positive.
		final float dy = up - down;
		if ((dx == 0) && (dy == 0)) {
			this.ramp = 0;
			return false;
		}
		// The frame time is clamped to [0, 0.05]. At 60 fps, each frame adds about 0.083, reaching
		// full speed after 12 frames. A long stall adds at most 0.25.
		this.ramp = Math.min(1, this.ramp + (Math.max(0, Math.min(delta, MAX_DT)) / RAMP_SECONDS));
		final float factor = this.ramp * this.speed;
		this.outX = dx * factor;
		this.outY = dy * factor;
		return true;
	}

	public float x() {
		return this.outX;
	}

	public float y() {
		return this.outY;
	}

	public enum Kind {
		/**
		 * Only BOX, AIM and BUILDING scroll; setting any other kind resets the scroll.
		 */
		NONE(false), BOX(true), AIM(true), BUILDING(true), ITEM(false), INTERFACE(false), PAN(false);

		private Kind(final boolean scrolls) {
			this.scrolls = scrolls;
		}

		public final boolean scrolls;
	}
}
