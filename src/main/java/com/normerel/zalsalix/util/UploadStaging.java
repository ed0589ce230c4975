package com.normerel.zalsalix.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Off-heap staging for uploads. Data up to {@link #KEPT_BYTES} is copied into
 * one kept block that is refilled in place; larger data gets its own block,
 * which {@link #done()} frees.
 */
public final class UploadStaging {
	private static final int KEPT_BYTES = 4 * 1024 * 1024;
	private static OffHeapBlock kept;
	// the block for data larger than KEPT_BYTES, freed by done()
	private static OffHeapBlock oversized;

	private UploadStaging() {}

	/** Frees the oversized block, if any, once its upload is done. */
	public static void done() {
		if (oversized != null) {
			oversized.free();
			oversized = null;
		}
	}

	/** Fills a staging block with the given bytes and returns it flipped, in native order, ready to read. */
	public static ByteBuffer of(final byte[] data) {
		final OffHeapBlock block;
		// Exactly 4 MiB still fits the kept block.
		if (data.length > KEPT_BYTES) {
			// Frees the previous oversized block first, so its buffer must be finished with by
			// now.
			done();
			block = OffHeapBlock.allocate(data.length);
			oversized = block;
		} else {
			if (kept == null) {
				kept = OffHeapBlock.allocate(KEPT_BYTES);
			}
			// Shared by all calls: the next of() overwrites what this one returned.
			block = kept;
		}
		final ByteBuffer b = block.buffer();
		((Buffer) b).clear();
		b.put(data);
		((Buffer) b).flip();
		// The order affects only multi-byte reads, not the bytes copied.
		return b.order(ByteOrder.nativeOrder());
	}
}
