package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * Open addressed map from a long key to a non null Object value. Keys stay
 * primitive longs and are never boxed; collisions probe linearly to
 * neighbouring slots instead of chaining in Entry objects.
 *
 * <p>
 * The value is the occupancy mark, so null is reserved and putting null
 * removes the key. remove() is backward shift: it heals in place instead of
 * leaving tombstones, so the occupied count is the size.
 */
public final class LongObjectMap {

	private long[] keys;
	private Object[] values;
	private int size;

	public Object get(final long key) {
		// With size 0 the arrays may be null, so get returns before touching them.
		if (this.size == 0) {
			return null;
		}
		final int mask = this.keys.length - 1;
		for (int slot = hash(key);; slot++) {
			slot &= mask;
			final Object value = this.values[slot];
			if (value == null) {
				return null;
			}
			if (this.keys[slot] == key) {
				return value;
			}
		}
	}

	public void put(final long key, final Object value) {
		if (value == null) {
			remove(key);
			return;
		}
		long[] keys = this.keys;
		if (keys == null) {
			keys = this.keys = new long[8];
			this.values = new Object[8];
		}
		int mask = keys.length - 1;
		int slot = hash(key);
		while (this.values[slot &= mask] != null) {
			if (this.keys[slot] == key) {
				this.values[slot] = value;
				return;
			}
			slot++;
		}
		// Keeps at least a quarter of the slots free, so get's probe always meets a null. With 8
		// slots, a seventh key gives 28 > 24 and grows, so at most 6 are held.
		if ((this.size + 1) << 2 > this.keys.length * 3) {
			grow();
			mask = this.keys.length - 1;
			slot = hash(key);
			while (this.values[slot &= mask] != null) {
				slot++;
			}
		}
		this.keys[slot] = key;
		this.values[slot] = value;
		this.size++;
	}

	public void remove(final long key) {
		if (this.size == 0) {
			return;
		}
		final int mask = this.keys.length - 1;
		int slot = hash(key);
		while (this.values[slot &= mask] != null) {
			if (this.keys[slot] == key) {
				int hole = slot;
				while (this.values[slot = (slot + 1) & mask] != null) {
					// The entry moves into the hole only if its home is at or before the hole on
					// the wrap-around, which keeps it reachable by its probe.
					if (((slot - (hash(this.keys[slot]) & mask)) & mask) >= ((slot - hole) & mask)) {
						this.keys[hole] = this.keys[slot];
						this.values[hole] = this.values[slot];
						hole = slot;
					}
				}
				this.values[hole] = null;
				// The map returns to the unallocated state, and put reallocates 8 slots.
				if (--this.size == 0) {
					this.keys = null;
					this.values = null;
				}
				return;
			}
			slot++;
		}
	}

	public int size() {
		return this.size;
	}

	private static int hash(final long key) {
		// Folds the high 32 bits, then the high 16, so keys that differ only in upper bits still
		// spread across small masks.
		final int h = (int) (key ^ (key >>> 32));
		return h ^ (h >>> 16);
	}

	private void grow() {
		final long[] oldKeys = this.keys;
		final Object[] oldValues = this.values;
		final int capacity = oldKeys.length << 1;
		this.keys = new long[capacity];
		this.values = new Object[capacity];
		final int mask = capacity - 1;
		for (int in = 0; in < oldKeys.length; in++) {
			if (oldValues[in] == null) {
				continue;
			}
			int slot = hash(oldKeys[in]);
			while (this.values[slot &= mask] != null) {
				slot++;
			}
			this.keys[slot] = oldKeys[in];
			this.values[slot] = oldValues[in];
		}
	}
}
