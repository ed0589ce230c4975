/*
 * Holds one start location's position and two ranked lists of other start locations, one for
 * allies and one for enemies. Each list is filled by first setting its count and then setting
 * places by index. Setting a count replaces the list with an empty one of that size, so every set
 * call must come after its list's count call. Places outside the count are ignored on write and
 * read back as 0 or null.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

/**
 * A start location of the map: where it is, and the other start locations that a player placed
 * here prefers to see its allies, or its enemies, at. A priority is kept as the script's handle.
 */
public class War3MapConfigStartLoc {
	private float x;
	private float y;
	private final Priorities allies = new Priorities();
	private final Priorities enemies = new Priorities();

	public float getX() {
		return this.x;
	}

	public void setX(final float x) {
		this.x = x;
	}

	public float getY() {
		return this.y;
	}

	public void setY(final float y) {
		this.y = y;
	}

	/**
	 * Discards any earlier ally rankings; every place reads back as 0 and null until set again.
	 */
	public void setStartLocPrioCount(final int count) {
		this.allies.setCount(count);
	}

	/** Ranks the other start location at the place of the list, with the priority. */
	public void setStartLocPrio(final int prioIndex, final int otherStartLocIndex, final Object priority) {
		this.allies.set(prioIndex, otherStartLocIndex, priority);
	}

	/** The other start location at the place of the list, or 0 for a place the list lacks. */
	public int getStartLocPrioSlot(final int prioIndex) {
		return this.allies.slot(prioIndex);
	}

	/** The priority at the place of the list, or null for a place the list lacks. */
	public Object getStartLocPrio(final int prioIndex) {
		return this.allies.priority(prioIndex);
	}

	public void setEnemyStartLocPrioCount(final int count) {
		this.enemies.setCount(count);
	}

	/**
	 * Writes to the enemy list, which has its own count from setEnemyStartLocPrioCount and the
	 * same out-of-range rule.
	 */
	public void setEnemyStartLocPrio(final int prioIndex, final int otherStartLocIndex, final Object priority) {
		this.enemies.set(prioIndex, otherStartLocIndex, priority);
	}

	/** A list of other start locations, each with its priority; a new count empties it. */
	private static final class Priorities {
		/**
		 * The two arrays are always replaced together, so their lengths stay equal and one bounds
		 * check serves both.
		 */
		private int[] slots = new int[0];
		private Object[] priorities = new Object[0];

		void setCount(final int count) {
			// A negative count is clamped to 0, giving an empty list rather than an exception.
			this.slots = new int[Math.max(0, count)];
			this.priorities = new Object[this.slots.length];
		}

		void set(final int prioIndex, final int slot, final Object priority) {
			if ((prioIndex >= 0) && (prioIndex < this.slots.length)) {
				this.slots[prioIndex] = slot;
				this.priorities[prioIndex] = priority;
			}
		}

		int slot(final int prioIndex) {
			// 0 is also a real start location index, so a lacking place and a ranking of location
			// 0 read back the same.
			return ((prioIndex >= 0) && (prioIndex < this.slots.length)) ? this.slots[prioIndex] : 0;
		}

		Object priority(final int prioIndex) {
			return ((prioIndex >= 0) && (prioIndex < this.priorities.length)) ? this.priorities[prioIndex] : null;
		}
	}
}
