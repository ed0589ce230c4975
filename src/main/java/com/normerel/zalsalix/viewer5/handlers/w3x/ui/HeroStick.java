package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * Decides when a held direction is worth sending a move order.
 *
 * An order goes out when the direction first appears, when it turns by more
 * than {@link #TURN_DEGREES} (or {@link #BUSY_TURN_DEGREES} while busy), or,
 * when not busy, once {@link #REISSUE_MS} has passed; never sooner than
 * {@link #MIN_GAP_MS} after the previous order.
 *
 * Kept free of libgdx and the simulation; the handler hands this a direction
 * and receives move orders.
 */
final class HeroStick {
	
	/** Turn that earns a new order when not busy (cosine 0.9659258). */
	static final float TURN_DEGREES = 15f;
	
	/** Turn that earns a new order while busy (cosine 0.5). */
	static final float BUSY_TURN_DEGREES = 60f;
	
	/** After this long, even a small change of direction is reissued when not busy. */
	static final long REISSUE_MS = 280L;
	/**
	 * No order is sent sooner than this after the previous one, however far the direction turned.
	 */
	static final long MIN_GAP_MS = 120L;
	
	/** How far ahead of the hero the move target is placed. */
	static final float LOOKAHEAD = 360f;
	
	interface Orders {
		/** Moves towards the given point. */
		void move(float x, float y);
		
		/** Whether the hero is busy, which makes new orders harder to earn. */
		default boolean busy() {
			return false;
		}
		
		void stop();
		
		/** Called instead of {@link #stop()} when the stick is released while busy. */
		default void letGoWhileBusy() {
		}
	}
	
	private final Orders orders;
	
	private boolean moving;
	
	/**
	 * Unit direction of the last order sent.
	 */
	private long lastMs;
	private float lastX;
	private float lastY;
	
	public HeroStick(final Orders orders) {
		this.orders = orders;
	}
	
	public boolean isMoving() {
		return this.moving;
	}
	
	/** The stick came back to centre: stops the hero, or lets go while busy. */
	public void release() {
		if (this.moving) {
			this.moving = false;
			if (this.orders.busy())
			{
				this.orders.letGoWhileBusy();
			}
			else
			{
				this.orders.stop();
			}
		}
	}
	
	/**
	 * One frame of the stick. A zero direction releases it; otherwise a move order
	 * is issued when the rules above allow.
	 */
	public void update(final long nowMs, final float dx, final float dy, final float heroX, final float heroY) {
		final float length = (float) Math.sqrt(dx * dx + dy * dy);
		if (length <= 0f)
		{
			release();
			return;
		}
		final float nx = dx / length;
		final float ny = dy / length;
		if (this.moving) {
			// Dot product of two unit vectors is the cosine of the turn; 0.9659258 or more means
			// at most 15 degrees.
			final float cosAngle = this.lastX * nx + this.lastY * ny;
			final long elapsed = nowMs - this.lastMs;
			// While busy, only a turn over 60 degrees sends a new order; elapsed time alone never
			// does.
			if ((elapsed < MIN_GAP_MS)
					|| ((this.orders.busy() ? (cosAngle >= 0.5f)
							: ((cosAngle >= 0.9659258f) && (elapsed < REISSUE_MS))))) {
				return;
			}
		}
		// A fresh press from rest skips the gap and turn checks.
		this.moving = true;
		this.lastX = nx;
		this.lastY = ny;
		this.lastMs = nowMs;
		// Example: direction (0.6, 0.8) from (100, 100) targets (316, 388).
		this.orders.move(heroX + nx * LOOKAHEAD, heroY + ny * LOOKAHEAD);
	}
}
