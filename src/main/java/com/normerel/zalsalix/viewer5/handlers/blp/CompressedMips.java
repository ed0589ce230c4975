package com.normerel.zalsalix.viewer5.handlers.blp;

import com.normerel.zalsalix.util.OffHeapBlock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One texture's block-compressed mip chain, each level held either as a byte
 * array or as a direct view, with a serialized form ({@link #write},
 * {@link #read}).
 */
public final class CompressedMips {
	/** Internal format: ETC2 RGB8 block texture. */
	public static final int FORMAT_RGB8_ETC2 = 0x9274;
	/** Internal format: ETC2 RGBA8 block texture. */
	public static final int FORMAT_RGBA8_ETC2_EAC = 0x9278;
	/** Internal format: EAC RG11 (two-channel). */
	public static final int FORMAT_RG11_EAC = 0x9272;
	/** Internal format: RGTC2 (two-channel). */
	public static final int FORMAT_RG_RGTC2 = 0x8DBD;
	/** Internal format: S3TC/DXT1. */
	public static final int FORMAT_RGBA_S3TC_DXT1 = 0x83F1;
	/** Internal format: S3TC/DXT3. */
	public static final int FORMAT_RGBA_S3TC_DXT3 = 0x83F2;
	/** Internal format: S3TC/DXT5. */
	public static final int FORMAT_RGBA_S3TC_DXT5 = 0x83F3;

	/**
	 * A chain halving from 32768 pixels down to 1 has 16 levels.
	 */
	private static final int MAX_LEVELS = 16;

	private final int format;
	/**
	 * sizes, views and blocks are parallel by level. Each level has exactly one of view or blocks
	 * non-null.
	 */
	private final List<int[]> sizes = new ArrayList<>();
	private final List<ByteBuffer> views = new ArrayList<>();
	private final List<byte[]> blocks = new ArrayList<>();
	private OffHeapBlock owner; // the block backing the views, freed by free()

	public CompressedMips(final int format) {
		this.format = format;
	}

	public int getFormat() {
		return format;
	}

	public int count() {
		return blocks.size();
	}

	public int getWidth(final int level) {
		return sizes.get(level)[0];
	}

	public int getHeight(final int level) {
		return sizes.get(level)[1];
	}

	/**
	 * A direct view of a level's block data, or null when the level is held as
	 * a byte array. See {@link #getBlocks}.
	 */
	public ByteBuffer getView(final int level) {
		final ByteBuffer view = views.get(level);
		if (view != null) {
			((Buffer) view).clear(); // position 0, limit capacity
		}
		return view;
	}

	/** The block bytes of a level, or null when the level is held as a view. */
	public byte[] getBlocks(final int level) {
		return blocks.get(level);
	}

	/** Adds a level held as a direct view. */
	public void add(final int width, final int height, final ByteBuffer blocks) {
		sizes.add(new int[] { width, height });
		this.blocks.add(null);
		views.add(blocks);
	}

	/** Adds a level held as a byte array. */
	public void add(final int width, final int height, final byte[] bytes) {
		sizes.add(new int[] { width, height });
		blocks.add(bytes);
		views.add(null);
	}

	/** Retains the block that backs the level views, to be released by {@link #free()}. */
	public void keep(final OffHeapBlock bytes) {
		// Any earlier owner is replaced without being freed.
		owner = bytes;
	}

	/** The total size of the level data in bytes. */
	public long byteCount() {
		long total = 0;
		for (int i = 0; i < count(); i++) {
			total += blocks.get(i) != null ? blocks.get(i).length : views.get(i).capacity();
		}
		return total;
	}

	/** Releases the retained block allocation immediately. */
	public void free() {
		// Only the backing block is released, and views over it must not be read afterwards.
		// Calling free again does nothing.
		if (owner != null) {
			owner.free();
			owner = null;
		}
	}

	/**
	 * Every level must be held as a byte array. A view level has no array to write.
	 */
	public void write(final DataOutputStream out) throws IOException {
		out.writeInt(format);
		out.writeInt(count());
		for (int i = 0; i < count(); i++) {
			out.writeInt(getWidth(i));
			out.writeInt(getHeight(i));
			out.writeInt(blocks.get(i).length);
			out.write(blocks.get(i));
		}
	}

	/**
	 * The block size in bytes for a block format (the reader's payload checks).
	 */
	public static int blockBytes(final int format) {
		// ETC2 RGB8 and DXT1 use 8-byte blocks. Every other format counts as 16.
		return format == FORMAT_RGB8_ETC2 || format == FORMAT_RGBA_S3TC_DXT1 ? 8 : 16;
	}

	/** Reads a body written by {@link #write}. */
	public static CompressedMips read(final DataInputStream in) throws IOException {
		final int format = in.readInt();
		// Only the ETC2/EAC formats are accepted. RGTC2 and S3TC bodies are rejected.
		if (format != FORMAT_RGB8_ETC2 && format != FORMAT_RGBA8_ETC2_EAC && format != FORMAT_RG11_EAC) {
			throw new IOException("Unknown texture format " + Integer.toHexString(format));
		}
		final int count = in.readInt();
		if (count < 1 || count > MAX_LEVELS) {
			throw new IOException("Bad level count " + count);
		}
		final CompressedMips result = new CompressedMips(format);
		for (int i = 0; i < count; i++) {
			final int width = in.readInt(), height = in.readInt(), length = in.readInt();
			// Sizes are checked before allocating, so a corrupt length cannot size the array
			// below.
			if (width < 1 || height < 1 || length != Etc2Encoder.byteCount(width, height, blockBytes(format))) {
				throw new IOException("Bad level " + i);
			}
			final byte[] blocks = new byte[length];
			in.readFully(blocks);
			result.add(width, height, blocks);
		}
		return result;
	}
}
