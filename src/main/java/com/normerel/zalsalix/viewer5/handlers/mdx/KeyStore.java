package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.OffHeapBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Packs int and float key data into one growing heap buffer; seal() moves the used bytes into an
 * off-heap block.
 */
final class KeyStore {
	private static final int FIRST_BYTES = 4096;

	/**
	 * Volatile so that the unsynchronized buffer() sees the latest replacement; a growing put
	 * swaps in a new buffer.
	 */
	private volatile ByteBuffer buffer;
	private int used;

	private final ArrayList<OffHeapBlock> blocks = new ArrayList<>(1);
	/** Heap array copies of runs read back from the buffer, keyed by byte offset. */
	private HashMap<Integer, Object> heapCopies;

	public KeyStore() {
		buffer = ByteBuffer.allocate(FIRST_BYTES).order(ByteOrder.nativeOrder());
	}

	private HashMap<Integer, Object> heapCopies() {
		HashMap<Integer, Object> copies = heapCopies;
		if (copies == null) {
			copies = new HashMap<>();
			heapCopies = copies;
		}
		return copies;
	}

	private void moveTo(final int capacity, final boolean direct) {
		final ByteBuffer destination;
		if (direct) {
			final OffHeapBlock block = OffHeapBlock.allocate(capacity);
			blocks.add(block);
			destination = block.buffer();
		} else {
			destination = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
		}
		final ByteBuffer source = buffer;
		// copies the used bytes one 4-byte word at a time
		for (int i = 0; i < used; i += Integer.BYTES) {
			destination.putInt(i, source.getInt(i));
		}
		buffer = destination;
	}

	/**
	 * Heap growth doubles, capped at 2147483639. With capacity 4096 and 4000 used, 200 more bytes
	 * needs 4200, so it grows to 8192.
	 */
	private int reserve(final int bytes) {
		final int offset = used;
		final int required = offset + bytes;
		if (required > buffer.capacity()) {
			int capacity = (int) Math.min(2147483639L,
					Math.max(required, (long) buffer.capacity() << 1));
			// After seal, each growth allocates an off-heap block of exactly the required size and
			// keeps it in blocks.
			final boolean direct = buffer.isDirect();
			moveTo(direct ? required : capacity, direct);
		}
		used = required;
		return offset;
	}

	public ByteBuffer buffer() {
		return buffer;
	}

	/** Returns a cached heap copy of the float run at the given byte offset. */
	public synchronized float[] heapFloats(final int offset, final int count) {
		// The cache key is the offset alone, so a hit returns the cached array whatever count is
		// passed.
		Object mirror = heapCopies().get(offset);
		if (mirror instanceof float[]) {
			return (float[]) mirror;
		}
		final float[] values = new float[count];
		for (int i = 0; i < count; i++) {
			values[i] = buffer.getFloat(offset + (i << 2));
		}
		// The field is already set by the heapCopies() call above.
		heapCopies.put(offset, values);
		return values;
	}

	/** Returns a cached heap copy of the int run at the given byte offset. */
	public synchronized int[] heapInts(final int offset, final int count) {
		Object mirror = heapCopies().get(offset);
		if (mirror instanceof int[]) {
			return (int[]) mirror;
		}
		final int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = buffer.getInt(offset + (i << 2));
		}
		heapCopies.put(offset, values);
		return values;
	}

	/**
	 * Returns the byte offset of the first value. Growth copies bytes to the same positions, so
	 * offsets stay valid.
	 */
	public synchronized int put(final int[] values) {
		final int offset = reserve(values.length << 2);
		final ByteBuffer store = buffer;
		int cursor = offset;
		for (final int value : values) {
			store.putInt(cursor, value);
			cursor += Integer.BYTES;
		}
		return offset;
	}

	/**
	 * An empty store stays on the heap, and a second call does nothing.
	 */
	public synchronized void seal() {
		if (!buffer.isDirect() && used != 0) {
			moveTo(used, true);
		}
	}

	public synchronized int put(final float[] values) {
		final int offset = reserve(values.length << 2);
		final ByteBuffer store = buffer;
		int cursor = offset;
		for (final float value : values) {
			store.putFloat(cursor, value);
			cursor += Float.BYTES;
		}
		return offset;
	}
}
