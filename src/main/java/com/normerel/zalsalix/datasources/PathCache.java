package com.normerel.zalsalix.datasources;

import com.normerel.zalsalix.util.OffHeapBlock;

import java.nio.ByteBuffer;

/**
 * A cache mapping paths to a caller-chosen 32-bit value. The cache stores no Strings:
 * each path is reduced to its hash, and only the hash and the value are kept. Entries
 * are never evicted; each slot of the packed linear-probing table holds an 8-byte hash
 * and a 4-byte value off-heap.
 *
 * <p>
 * Keyed by a 64-bit FNV-1a of the path rather than the 32-bit String hashCode().
 * Keys are compared by hash only, so two paths with the same 64-bit hash share an
 * entry.
 *
 * <p>
 * Thread-safe: every segment synchronizes its own operations.
 *
 * <p>
 * Segmented by the top bits of the hash so that concurrent callers don't all contend
 * on one monitor, and so segment rehashes proceed independently.
 */
final class PathCache {
	private static final int INITIAL_CAPACITY = 16;
	private static final int SEGMENT_BITS = 4;
	private static final int SEGMENTS = 1 << SEGMENT_BITS;

	private final Segment[] segments = new Segment[SEGMENTS];

	{
		for (int i = 0; i < SEGMENTS; i++) {
			segments[i] = new Segment();
		}
	}

	/** 64-bit FNV-1a over the path. Nonzero (0 marks an empty slot). */
	public static long hash(String path) {
		int length = path.length();
		long hash = 0xcbf29ce484222325L;
		for (int i = 0; i < length; i++) {
			hash = (hash ^ path.charAt(i)) * 0x100000001b3L;
		}
		// mix in the length
		hash = (hash ^ length) * 0x100000001b3L;
		// extra avalanche: the top bits select the segment and the low bits the slot,
		// so spread every input bit over both
		hash = (hash ^ (hash >>> 33)) * 0xff51afd7ed558ccdL;
		hash = (hash ^ (hash >>> 33)) * 0xc4ceb9fe1a85ec53L;
		hash = hash ^ (hash >>> 33);
		// A mix of exactly 0 becomes 1, so that path shares an entry with any path hashing to 1.
		return hash == 0 ? 1 : hash; // nonzero so 0 can mark an empty slot
	}

	private static int segment(long hash) {
		// The top 4 bits pick one of 16 segments (0..15); the slot uses the low bits, so the two
		// choices stay independent.
		return (int) (hash >>> (Long.SIZE - SEGMENT_BITS));
	}

	/** Drops every entry. */
	public void clear() {
		// Segments are cleared one at a time, so a concurrent put into an already cleared segment
		// survives.
		for (Segment segment : segments) {
			segment.clear();
		}
	}

	/** Returns the value cached for {@code path}, or {@code absent}. */
	public int get(String path, int absent) {
		long hash = hash(path);
		return segments[segment(hash)].get(hash, absent);
	}

	/** Caches {@code value} for {@code path}. */
	public void put(String path, int value) {
		long hash = hash(path);
		segments[segment(hash)].put(hash, value);
	}

	/** @return the number of cached entries. */
	public int size() {
		// Each segment is read under its own lock only, so concurrent puts can make the total mix
		// earlier and later states.
		int total = 0;
		for (Segment segment : segments) {
			total += segment.size();
		}
		return total;
	}

	private static final class Segment {
		private OffHeapBlock block;
		private ByteBuffer table;
		private int capacity; // slots; a power of two
		private int size;

		private Segment() {
			allocate(INITIAL_CAPACITY);
		}

		private void allocate(int slots) {
			// Keys fill the first capacity*8 bytes and values the last capacity*4; 16 slots take
			// 192 bytes.
			this.block = OffHeapBlock.allocate(slots * 12); // long key + int value per slot
			this.table = block.buffer();
			this.capacity = slots;
			// mark every slot empty
			for (int i = 0; i < slots; i++) {
				// Only keys are zeroed; a value is read only after its key matches, so stale value
				// bytes are never seen.
				table.putLong(i << 3, 0L);
			}
		}

		private void grow() {
			OffHeapBlock old = block;
			ByteBuffer oldTable = table;
			int oldCapacity = capacity;
			// This changes capacity, so old values are read below at the saved oldCapacity offset,
			// while set writes at the new one.
			allocate(oldCapacity << 1);

			int mask = capacity - 1;
			for (int i = 0; i < oldCapacity; i++) {
				long key = oldTable.getLong(i << 3);
				if (key == 0L) {
					continue;
				}
				// Old keys are already distinct, so no equality check is needed and size carries
				// over unchanged.
				int pos = (int) key;
				while (true) {
					pos &= mask;
					if (key(pos) == 0L) {
						break;
					}
					pos++;
				}
				set(pos, key, oldTable.getInt((oldCapacity << 3) + (i << 2)));
			}
			// Freed only after the copy, since oldTable is a view of the old block.
			old.free();
		}

		private long key(int pos) {
			return table.getLong(pos << 3);
		}

		private void set(int pos, long key, int value) {
			table.putLong(pos << 3, key);
			table.putInt((capacity << 3) + (pos << 2), value);
		}

		private int value(int pos) {
			return table.getInt((capacity << 3) + (pos << 2));
		}

		public synchronized void clear() {
			OffHeapBlock old = block;
			allocate(INITIAL_CAPACITY);
			old.free();
			size = 0;
		}

		public synchronized int get(long hash, int absent) {
			int mask = capacity - 1;
			// The low 32 bits pick the start slot; masking inside the loop wraps probing past the
			// last slot back to 0.
			int pos = (int) hash;
			while (true) {
				pos &= mask;
				long key = key(pos);
				if (key == hash) {
					return value(pos);
				}
				if (key == 0L) {
					return absent;
				}
				pos++;
			}
		}

		public synchronized void put(long hash, int value) {
			// keep the load factor at most 75%: never fill the last slot, so probing an
			// absent key always finds an empty slot and terminates
			if (((size + 1) << 2) > (capacity * 3)) {
				// The check comes before the probe, so replacing an existing key can also grow.
				// With 16 slots, adding a 13th entry doubles the table to 32.
				grow();
			}
			int mask = capacity - 1;
			int pos = (int) hash;
			while (true) {
				pos &= mask;
				long key = key(pos);
				if (key == hash) {
					set(pos, hash, value);
					return;
				}
				if (key == 0L) {
					set(pos, hash, value);
					size++;
					return;
				}
				pos++;
			}
		}

		public synchronized int size() {
			return size;
		}
	}
}
