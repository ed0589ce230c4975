package com.normerel.zalsalix.viewer5.handlers.blp;

import com.normerel.zalsalix.util.OffHeapBlock;
import com.normerel.zalsalix.util.UploadStaging;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A stack of decoded RGBA8888 pixel levels, one per mip level. A level is held either as a pixel
 * buffer, optionally backed by an {@code OffHeapBlock} that {@link #free} releases, or as a Java
 * {@code byte[]}.
 */
public final class MipLevels {
	// Bits of a packed size rule that hold the max dimension.
	private static final int SIZE_BITS = 16;
	// Mips smaller than this are never skipped to.
	private static final int SMALLEST_SKIPPED_TO = 128;
	// width and height of each level
	private final List<int[]> sizes = new ArrayList<>();
	/**
	 * These lists run parallel to sizes, one entry per level. A level starts with either a buffer
	 * or an array, not both.
	 */
	private final List<ByteBuffer> pixels;
	private final List<byte[]> arrays;
	// the off-heap block backing each level, or null
	private final List<OffHeapBlock> blocks;

	public MipLevels() {
		this.pixels = new ArrayList<>();
		this.arrays = new ArrayList<>();
		this.blocks = new ArrayList<>();
	}

	/**
	 * The first mip level to upload under the packed size rule: the first within the max dimension, or
	 * else the number of levels to skip, never skipping to a mip below {@link #SMALLEST_SKIPPED_TO}.
	 */
	public static int firstWithin(final int w, final int h, final int sizeRule, final int levelCount) {
		// Low 16 bits hold the max dimension and the high bits hold the skip count, as packed by
		// sizeRule.
		final int maxSize = sizeRule & 0xFFFF;
		int skippedMips = sizeRule >>> 16;
		int firstMip = 0;
		// The last level is never passed. Example: 1024x512 with max 256 gives level 2 (256x128).
		while (maxSize > 0 && firstMip < levelCount - 1
				&& Math.max(size(w, firstMip), size(h, firstMip)) > maxSize) {
			firstMip++;
		}
		// Once the cap has forced a step down, the skip count is ignored.
		if (firstMip > 0) {
			return firstMip;
		}
		// Skip only while the next mip's larger side is at least 128. Example: 256x256 with skip 3
		// stops at level 1 (128x128).
		while (skippedMips > 0 && firstMip < levelCount - 1
				&& Math.max(size(w, firstMip + 1), size(h, firstMip + 1)) >= SMALLEST_SKIPPED_TO) {
			firstMip++;
			skippedMips--;
		}
		return firstMip;
	}

	/** The level count for {@code w}x{@code h}: 1 for a 1x1, 12 for 2048x2048 */
	public static int levelCount(int w, int h) {
		int mips = 1;
		int max = Math.max(w, h);
		while (max > 1) {
			max >>= 1;
			mips++;
		}
		return mips;
	}

	/** The size of a dimension at the given mip {@code level}: never below 1 */
	public static int size(int size, int level) {
		return Math.max(1, size >> level);
	}

	/**
	 * Pack the two size-rule components {@link #firstWithin} unpacks: the max dimension
	 * (0 = no cap) and the number of mip levels to skip (0 = none).
	 */
	public static int sizeRule(int maxSize, int skippedMips) {
		// The max is clamped to 0..65535 so it cannot spill into the skip bits; a negative skip
		// becomes 0.
		return (Math.max(0, Math.min(maxSize, 0xFFFF))) | (Math.max(0, skippedMips) << 16);
	}

	/** A pixel level wrapped over an off-heap block, which {@link #free} releases. */
	public void add(int width, int height, OffHeapBlock block) {
		sizes.add(new int[] { width, height });
		pixels.add(block.buffer());
		arrays.add(null);
		blocks.add(block);
	}

	/** Total pixel byte count across every level. */
	public long byteCount() {
		long total = 0;
		for (int[] dims : sizes) {
			// 4 bytes per pixel, computed in long. Example: 2048x2048 gives 16,777,216.
			total += (long) dims[0] * dims[1] << 2;
		}
		return total;
	}

	/** The level count. */
	public int count() {
		return sizes.size();
	}

	/** Free every held off-heap level; a no-op for array or already-freed entries. */
	public void free() {
		for (int i = 0; i < blocks.size(); i++) {
			final OffHeapBlock held = blocks.get(i);
			if (held != null) {
				// Entries are nulled before freeing, so a second call skips them and no buffer
				// over freed memory is returned.
				blocks.set(i, null);
				pixels.set(i, null);
				held.free();
			}
		}
	}

	/** The level's RGBA8888 bytes, copied out of the buffer where there is no array. */
	public byte[] getArray(int index) {
		byte[] array = arrays.get(index);
		if (array != null) {
			// An array level returns the held array itself; a buffer level returns a copy.
			return array;
		}
		// duplicate leaves the held buffer's position untouched.
		ByteBuffer out = pixels.get(index).duplicate();
		final int[] dims = sizes.get(index);
		final byte[] bytes = new byte[(dims[0] * dims[1]) << 2];
		((Buffer) out).position(0);
		out.get(bytes);
		return bytes;
	}

	/** The level's height in pixels. */
	public int getHeight(int index) {
		return sizes.get(index)[1];
	}

	/** The level's RGBA8888 pixels as a direct buffer, converting an array level in place. */
	public ByteBuffer getRgba(int index) {
		ByteBuffer buffer = pixels.get(index);
		if (buffer == null) {
			final byte[] bytes = arrays.get(index);
			final ByteBuffer out = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
			out.put(bytes);
			((Buffer) out).position(0);
			// The conversion is cached. After it, the level is a buffer only, and later upload
			// calls use that buffer.
			pixels.set(index, out);
			arrays.set(index, null);
			return out;
		}
		return buffer;
	}

	/** The level's pixels for upload, staged from the array where the level has one. */
	public ByteBuffer getRgbaForUpload(int index) {
		final byte[] bytes = arrays.get(index);
		if (bytes != null) {
			return UploadStaging.of(bytes);
		}
		ByteBuffer pixels = this.pixels.get(index);
		((Buffer) pixels).position(0);
		return pixels;
	}

	/** The level's width in pixels. */
	public int getWidth(int index) {
		return sizes.get(index)[0];
	}

	/** A pixel level, adopted in place without a copy. */
	public void add(int width, int height, ByteBuffer pixels) {
		sizes.add(new int[] { width, height });
		// free never releases this buffer, because no block is recorded for it.
		this.pixels.add(pixels);
		arrays.add(null);
		blocks.add(null);
	}

	public void add(int width, int height, byte[] array) {
		sizes.add(new int[] { width, height });
		pixels.add(null);
		arrays.add(array);
		blocks.add(null);
	}
}
