package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

/**
 * The last thing the local hero attacked, kept until it can no longer be attacked or moves too far
 * away.
 */
final class ArenaTargetLock {
	/** Break distance, in acquisition ranges. */
	static final float BREAK_RANGE_ACQUISITIONS = 2f;

	interface Targets {
		float acquisitionRange();
		boolean attackable(int targetHandleId);
		float distance(int targetHandleId);
	}

	/**
	 * 0 means no lock, so attacking handle 0 leaves nothing locked.
	 */
	private int target;
	/**
	 * Reset only when a different target is attacked; clear keeps it.
	 */
	private float closest;
	/** Set while the hero is being steered toward the locked target. */
	private boolean steered;

	public ArenaTargetLock() {
	}

	/** Locks on the attacked target; a new target resets the closest distance seen. */
	public void attacked(final int target) {
		// Attacking the same target again keeps the closest distance already seen.
		if (this.target != target) {
			this.closest = Float.MAX_VALUE;
		}
		this.target = target;
		this.steered = false;
	}

	/** Clears the lock if its target is no longer attackable or near; true if a lock remains. */
	public boolean check(final Targets hero) {
		if (this.target != 0) {
			if (!hero.attackable(this.target) || !near(hero)) {
				clear();
			}
		}
		return this.target != 0;
	}

	public void clear() {
		this.target = 0;
		this.steered = false;
	}

	/** Any other order releases the lock. */
	public void otherOrder() {
		clear();
	}

	/**
	 * The locked target if the hero was being steered toward it and the lock still holds, otherwise 0.
	 * Consumes the steering flag.
	 */
	public int released(final Targets hero) {
		final boolean steered = this.steered;
		this.steered = false;
		// The flag is consumed even when check fails, and check may clear the lock.
		return steered && check(hero) ? this.target : 0;
	}

	/** Marks the hero as steered, if a target is locked. */
	public void steered() {
		if (this.target != 0) {
			this.steered = true;
		}
	}

	public int target() {
		return this.target;
	}

	private boolean near(final Targets hero) {
		final float distance = hero.distance(this.target);
		final float range = hero.acquisitionRange();
		/* Near while within the break range, or within one acquisition range of the closest
		 distance seen so far. */
		this.closest = Math.min(this.closest, distance);
		// With a range of 500 and a closest of 1500, the lock holds out to 2000. With a closest of
		// 200, it holds out to 1000.
		return distance <= Math.max(BREAK_RANGE_ACQUISITIONS * range, this.closest + range);
	}
}
