package com.normerel.zalsalix.viewer5.handlers.blp;

import com.normerel.zalsalix.util.OffHeapBlock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * DDS decoder for DXT1/3/5, ATI2, BC4/5/7 and raw RGBA/BGRA (through DX10
 * headers). Everything is decoded to RGBA mip levels.
 */
public final class DdsDecoder {
	private static final int MAGIC = 0x20534444; // "DDS "
	private static final int HEADER_SIZE = 128;
	private static final int DX10_HEADER_SIZE = 20;
	private static final int DDPF_FOURCC = 0x4;
	private static final int DDSD_MIPMAPCOUNT = 0x20000;

	static final int FOURCC_DXT1 = fourCC("DXT1");
	static final int FOURCC_DXT3 = fourCC("DXT3");
	static final int FOURCC_DXT5 = fourCC("DXT5");
	private static final int FOURCC_ATI2 = fourCC("ATI2");
	private static final int FOURCC_DX10 = fourCC("DX10");
	// Internal "formats" for raw variants carried in the 4cc slot.
	private static final int FORMAT_RGBA = fourCC("RGBA");
	private static final int FORMAT_BGRA = fourCC("BGRA");
	// Decode-only compressed formats, same carrier trick.
	private static final int FORMAT_BC4 = fourCC("BC4U"); // DXGI 80, 8-byte blocks
	private static final int FORMAT_BC5 = fourCC("BC5U"); // DXGI 83, 16-byte blocks, RG
	private static final int FORMAT_BC7 = fourCC("BC7U"); // DXGI 98/99, 16-byte blocks, RGBA

	private final MipLevels levels;

	private DdsDecoder(MipLevels levels) {
		this.levels = levels;
	}

	/** Bytes per 4x4 block, or per texel for raw formats. */
	private static int blockSize(int format) {
		// 8 bytes for DXT1 and BC4, 4 bytes per texel for raw formats, and 16 for every other
		// format.
		return (format == FOURCC_DXT1 || format == FORMAT_BC4) ? 8 : isRaw(format) ? 4 : 16;
	}

	private static boolean isDecodeOnly(int format) {
		return format == FORMAT_BC4 || format == FORMAT_BC5 || format == FORMAT_BC7;
	}

	/**
	 * The block-compressed levels within {@code maxSize} for direct upload, or null
	 * when the data is not a DDS with a GPU-uploadable compressed format or its
	 * first level is cut off.
	 */
	public static CompressedMips blocks(OffHeapBlock block, int maxSize) {
		ByteBuffer buffer = block.buffer().duplicate().order(ByteOrder.LITTLE_ENDIAN);
		Layout layout;
		try {
			layout = Layout.read(buffer, maxSize);
		}
		catch (IOException badDds) {
			return null;
		}
		int format = layout.fourCC;
		// Raw and decode-only formats have no compressed upload path.
		if (isRaw(format) || isDecodeOnly(format) || layout.offsets[layout.first + 1] > buffer.limit()) {
			return null;
		}
		// GL compressed internal formats: S3TC DXT1/DXT3/DXT5 and RGTC2.
		CompressedMips mips = new CompressedMips(
				format == FOURCC_DXT1 ? 33777
						: format == FOURCC_DXT3 ? 33778
								: format == FOURCC_DXT5 ? 33779
										: 36285);
		for (int level = layout.first; level < layout.levels; level++) {
			int offset = (int) layout.offsets[level];
			int end = (int) layout.offsets[level + 1];
			// Later levels that run past the buffer end the chain; the levels before them are
			// kept.
			if (end > buffer.limit()) {
				break;
			}
			// Native-order view of this level's bytes in the block's storage.
			ByteBuffer copy = buffer.duplicate().order(ByteOrder.nativeOrder());
			copy.limit(end).position(offset);
			ByteBuffer data = copy.slice().order(ByteOrder.nativeOrder());
			// The swap rewrites the bytes inside the block's own storage, because data is a view,
			// not a copy. Running it twice over the same block would restore ATI2 order.
			if (format == FOURCC_ATI2) {
				// Swap the two 8-byte halves of each 16-byte ATI2 block.
				for (int at = 0; at < data.capacity(); at += 16) {
					// Whole 8-byte halves are moved, so the native byte order of the view has no
					// effect on the result.
					long a = data.getLong(at);
					data.putLong(at, data.getLong(at + 8));
					data.putLong(at + 8, a);
				}
			}
			mips.add(MipLevels.size(layout.width, level), MipLevels.size(layout.height, level), data);
		}
		// The level buffers are views into block's storage.
		mips.keep(block);
		return mips;
	}

	/**
	 * Decodes the first level within {@code maxSize} to RGBA and, when
	 * {@code scaleNormals} is set, every smaller level after it that the data holds.
	 */
	public static DdsDecoder decode(ByteBuffer data, int maxSize, boolean scaleNormals, boolean offHeap)
			throws IOException {
		ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		Layout layout = Layout.read(buffer, maxSize);
		int width = layout.width;
		int height = layout.height;
		int format = layout.fourCC;
		int levels = layout.levels;
		long[] offsets = layout.offsets;
		int first = layout.first;
		long level0 = offsets[first];
		MipLevels mips = new MipLevels();
		for (int level = first; level < levels; level++) {
			int mipWidth = MipLevels.size(width, level);
			int mipHeight = MipLevels.size(height, level);
			long byteSize = levelBytes(mipWidth, mipHeight, format);
			// Stop at the first later level that the buffer does not fully hold.
			if (level > first && level0 + byteSize > buffer.limit()) {
				break;
			}
			// This is clamped to 0 when level0 is already beyond the limit, so the decoders see an
			// all-zero level rather than a negative length.
			int available = (int) Math.max(0, Math.min(byteSize, buffer.limit() - level0));
			if (offHeap) {
				// Decode straight into an off-heap block.
				OffHeapBlock block = OffHeapBlock.allocate(mipWidth * mipHeight << 2);
				// The block is added before decoding so that free() below also releases it when
				// decoding fails.
				mips.add(mipWidth, mipHeight, block);
				try {
					decodeBlocks(buffer, (int) level0, available, mipWidth, mipHeight, format, block.buffer());
				}
				catch (IOException | RuntimeException truncatedOrUnreadable) {
					// Free the levels decoded so far before rethrowing.
					mips.free();
					throw truncatedOrUnreadable;
				}
			}
			else {
				final byte[] rgba;
				if (data.hasArray()) {
					rgba = decodeBlocks(data.array(), data.arrayOffset() + (int) level0, available, mipWidth,
							mipHeight, format);
				}
				else {
					byte[] bytes = new byte[available];
					if (available > 0) {
						// buffer is a duplicate, so moving its position leaves the caller's data
						// untouched.
						buffer.position((int) level0);
						buffer.get(bytes);
					}
					rgba = decodeBlocks(bytes, mipWidth, mipHeight, format);
				}
				mips.add(mipWidth, mipHeight, rgba);
			}
			level0 += byteSize;
			// Without scaleNormals only the first level is produced.
			if (!scaleNormals) {
				break;
			}
		}
		return new DdsDecoder(mips);
	}

	/**
	 * Writes {@code mipWidth * mipHeight * 4} RGBA bytes into {@code destination},
	 * reading the blocks from {@code buffer} at {@code offset}. Each 4-pixel-tall
	 * band's block row is decoded into a small reused buffer and written out
	 * immediately.
	 */
	public static void decodeBlocks(ByteBuffer buffer, int offset, int available, int mipWidth, int mipHeight, int format,
			ByteBuffer destination) throws IOException {
		// Truncated sources read as zeros beyond the available bytes.
		if (isRaw(format)) {
			int size = mipWidth * mipHeight << 2;
			byte[] raw = new byte[size];
			ByteBuffer view = buffer.duplicate();
			int bytes = Math.max(0, Math.min(size, available));
			if (bytes > 0) {
				view.position(offset);
				view.get(raw, 0, bytes);
			}
			swapIfBgra(raw, format);
			ByteBuffer out = destination.duplicate();
			out.clear();
			out.put(raw);
			return;
		}
		int blocksX = Math.max(1, (mipWidth + 3) / 4);
		int blocksY = Math.max(1, (mipHeight + 3) / 4);
		int blockSize = blockSize(format);
		int rowBytes = blocksX * blockSize;
		byte[] rowBuffer = new byte[rowBytes];
		// This holds one band: mipWidth texels by 4 rows by 4 bytes.
		byte[] bandBuffer = new byte[mipWidth << 4];
		BlockScratch scratch = new BlockScratch();
		ByteBuffer view = buffer.duplicate();
		ByteBuffer out = destination.duplicate();
		out.clear();
		for (int by = 0; by < blocksY; by++) {
			int sourceOffset = by * rowBytes;
			// available minus sourceOffset goes negative once the data runs out, and the clamp
			// turns that into an all-zero row.
			int bytes = Math.max(0, Math.min(rowBytes, available - sourceOffset));
			if (bytes > 0) {
				view.position(offset + sourceOffset);
				view.get(rowBuffer, 0, bytes);
			}
			if (bytes < rowBytes) {
				// rowBuffer is reused from the previous band, so a short row must be zeroed, not
				// left stale.
				Arrays.fill(rowBuffer, bytes, rowBytes, (byte) 0);
			}
			int py = by << 2;
			// The last band can be shorter than 4 rows: a height of 6 gives 4 rows and then 2.
			int bandRows = Math.min(4, mipHeight - py);
			int blockOffset = 0;
			for (int bx = 0; bx < blocksX; bx++) {
				decodeBlock(rowBuffer, blockOffset, format, scratch);
				blockOffset += blockSize;
				writeBlock(bandBuffer, scratch.block, bx << 2, 0, mipWidth, bandRows);
			}
			out.position(py * mipWidth << 2);
			out.put(bandBuffer, 0, bandRows * mipWidth << 2);
		}
		// On return the destination's position is 0 and its limit is its capacity.
		destination.clear();
	}

	private static void decodeBlock(byte[] data, int offset, int format, BlockScratch scratch) throws IOException {
		byte[] block = scratch.block;
		byte[] a = scratch.channelA;
		byte[] b = scratch.channelB;
		int[] palette = scratch.palette;
		int[] indexCodes = scratch.values;
		if (format == FOURCC_DXT1) {
			decodeColorBlock(data, offset, block, palette, true);
		}
		else if (format == FOURCC_DXT3) {
			decodeColorBlock(data, offset + 8, block, palette, false);
			for (int i = 0; i < 16; i++) {
				// Each alpha byte packs two texels, with the even texel in the low nibble.
				// Repeating the nibble widens it to 8 bits: 0xA becomes 0xAA.
				int nibble = (data[offset + (i >> 1)] & 0xFF) >>> ((i & 1) << 2) & 0xF;
				block[(i << 2) + 3] = (byte) ((nibble << 4) | nibble);
			}
		}
		else if (format == FOURCC_DXT5) {
			decodeInterpolatedBlock(data, offset, a, indexCodes);
			decodeColorBlock(data, offset + 8, block, palette, false);
			for (int i = 0; i < 16; i++) {
				block[(i << 2) + 3] = a[i];
			}
		}
		else if (format == FORMAT_BC4) {
			decodeInterpolatedBlock(data, offset, a, indexCodes);
			for (int i = 0; i < 16; i++) {
				int o = (i << 2);
				block[o] = a[i];
				block[o + 1] = a[i];
				block[o + 2] = a[i];
				block[o + 3] = (byte) 0xFF;
			}
		}
		else if (format == FORMAT_BC5) {
			decodeInterpolatedBlock(data, offset, a, indexCodes);
			decodeInterpolatedBlock(data, offset + 8, b, indexCodes);
			for (int i = 0; i < 16; i++) {
				int o = (i << 2);
				block[o] = a[i];
				block[o + 1] = b[i];
				block[o + 2] = 0;
				block[o + 3] = (byte) 0xFF;
			}
		}
		else if (format == FORMAT_BC7) {
			Bc7Decoder.decode(data, offset, block);
		}
		else if (format == FOURCC_ATI2) {
			// ATI2 stores the green half in the first 8 bytes, so decoding here takes channels in
			// the opposite order to BC5.
			decodeInterpolatedBlock(data, offset, b, indexCodes); // green half first
			decodeInterpolatedBlock(data, offset + 8, a, indexCodes); // then red
			for (int i = 0; i < 16; i++) {
				int o = (i << 2);
				block[o] = a[i];
				block[o + 1] = b[i];
				block[o + 2] = 0;
				block[o + 3] = (byte) 0xFF;
			}
		}
		else {
			raiseIoError("Unsupported DDS format: " + Integer.toHexString(format));
		}
	}

	/**
	 * The 4x4 DXT color block: two endpoints plus the 2-bit index plane. When
	 * {@code dxt1Alpha} is set, a DXT1 color pair ordered (u16) c0 &lt;= c1 switches
	 * to the table with the midpoint and transparent black (indices 2 and 3).
	 */
	private static void decodeColorBlock(byte[] data, int offset, byte[] out, int[] palette, boolean dxt1Alpha) {
		int c0 = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
		int c1 = (data[offset + 2] & 0xFF) | ((data[offset + 3] & 0xFF) << 8);
		int indices = (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8)
				| ((data[offset + 6] & 0xFF) << 16) | ((data[offset + 7] & 0xFF) << 24);
		expand565(c0, palette, 0);
		expand565(c1, palette, 4);
		// Despite the name, true selects the four-color table with two interpolants at one third
		// and two thirds. It is always true for DXT3 and DXT5, and for DXT1 when c0 > c1. With
		// endpoints 255 and 0 a channel reads 255, 0, 170, 85.
		boolean threeColor = !dxt1Alpha || c0 > c1;
		for (int channel = 0; channel < 3; channel++) {
			int a = palette[channel];
			int b = palette[channel + 4];
			if (threeColor) {
				palette[channel + 8] = (2 * a + b) / 3;
				palette[channel + 12] = (a + 2 * b) / 3;
			}
			else {
				palette[channel + 8] = (a + b) / 2;
				palette[channel + 12] = 0;
			}
		}
		palette[3] = 255;
		palette[7] = 255;
		palette[11] = 255;
		// Only the DXT1 three-color table has a transparent entry, index 3, which decodes as black
		// with alpha 0.
		palette[15] = threeColor ? 255 : 0;
		for (int i = 0; i < 16; i++) {
			int index = (indices >>> (i << 1)) & 3;
			int p = index << 2;
			int o = i << 2;
			out[o] = (byte) palette[p];
			out[o + 1] = (byte) palette[p + 1];
			out[o + 2] = (byte) palette[p + 2];
			out[o + 3] = (byte) palette[p + 3];
		}
	}

	/** The interpolated 8-bit channel block used by DXT5 alpha, BC4, BC5 and ATI2. */
	private static void decodeInterpolatedBlock(byte[] data, int offset, byte[] out, int[] values) {
		int a = data[offset] & 0xFF;
		int b = data[offset + 1] & 0xFF;
		long indices = 0;
		for (int j = 0; j < 6; j++) {
			indices |= (long) (data[offset + 2 + j] & 0xFF) << (j << 3);
		}
		values[0] = a;
		values[1] = b;
		// When a > b there are six interpolants: with 255 and 0, k = 1 gives 6 * 255 / 7 = 218.
		// Otherwise there are four interpolants, plus fixed 0 and 255 at indices 6 and 7.
		if (a > b) {
			for (int k = 1; k < 7; k++) {
				values[k + 1] = ((7 - k) * a + k * b) / 7;
			}
		}
		else {
			for (int k = 1; k < 5; k++) {
				values[k + 1] = ((5 - k) * a + k * b) / 5;
			}
			values[6] = 0;
			values[7] = 255;
		}
		for (int i = 0; i < 16; i++) {
			// Each texel has a 3-bit index, and the 16 texels fill the 48 bits packed from bytes
			// 2..7.
			out[i] = (byte) values[(int) (indices >>> (i * 3) & 7)];
		}
	}

	private static byte[] decodeRaw(byte[] data, int offset, int available, int width, int height, int format) {
		int size = width * height << 2;
		byte[] rgba = new byte[size];
		// Never read past the available bytes: the tail of a truncated copy stays
		// zero instead of pulling in whatever follows the source array.
		System.arraycopy(data, offset, rgba, 0, Math.max(0, Math.min(size, available)));
		swapIfBgra(rgba, format);
		return rgba;
	}

	private static void expand565(int color, int[] out, int offset) {
		int r = (color >>> 11) & 0x1F;
		int g = (color >>> 5) & 0x3F;
		int b = color & 0x1F;
		// Replicates the top bits into the low bits so the full range maps to 0..255: r = 31 gives
		// 248 | 7 = 255, and g = 63 gives 252 | 3 = 255.
		out[offset] = (r << 3) | (r >>> 2);
		out[offset + 1] = (g << 2) | (g >>> 4);
		out[offset + 2] = (b << 3) | (b >>> 2);
	}

	/** The carrier format for a supported DXGI format. */
	private static int formatOfDxgi(int dxgi) throws IOException {
		return switch (dxgi) {
			case 28, 29 -> FORMAT_RGBA; // R8G8B8A8_UNORM / UNORM_SRGB
			case 71, 72 -> FOURCC_DXT1; // BC1_UNORM / _SRGB
			case 74, 75 -> FOURCC_DXT3; // BC2_UNORM / _SRGB
			case 77, 78 -> FOURCC_DXT5; // BC3_UNORM / _SRGB
			case 80 -> FORMAT_BC4; // BC4_UNORM
			case 83 -> FORMAT_BC5; // BC5_UNORM
			case 87, 91 -> FORMAT_BGRA; // B8G8R8A8_UNORM / _SRGB
			case 98, 99 -> FORMAT_BC7; // BC7_UNORM / _SRGB
			default -> {
				raiseIoError("Unsupported DDS DXGI format: " + dxgi);
				yield 0;
			}
		};
	}

	private static void swapIfBgra(byte[] rgba, int format) {
		if (format == FORMAT_BGRA) {
			for (int i = 0; i < rgba.length; i += 4) {
				byte blue = rgba[i];
				rgba[i] = rgba[i + 2];
				rgba[i + 2] = blue;
			}
		}
	}

	/**
	 * Copies one decoded 4x4 block's in-bounds texels into a full-width RGBA
	 * mip buffer (edge blocks are clipped to the mip size).
	 */
	private static void writeBlock(byte[] rgba, byte[] block, int originX, int originY, int mipWidth, int mipHeight) {
		// Clips edge blocks: a width of 2 copies 2 texels per row.
		int visible = Math.min(4, mipWidth - originX);
		int bytes = visible << 2;
		for (int y = 0; y < 4 && originY + y < mipHeight; y++) {
			int source = y << 4;
			int destination = ((originY + y) * mipWidth + originX) << 2;
			System.arraycopy(block, source, rgba, destination, bytes);
		}
	}

	/** Mutable scratch for {@link #decodeBlock}; not retained across blocks. */
	private static final class BlockScratch {
		/**
		 * 16 texels at 4 RGBA bytes each.
		 */
		final byte[] block = new byte[64];
		final byte[] channelA = new byte[16];
		final byte[] channelB = new byte[16];
		final int[] palette = new int[16];
		final int[] values = new int[8];
	}

	/** Level layout: a FourCC (or a raw format stand-in) plus level byte offsets. */
	private static final class Layout {
		int width, height, fourCC, levels, blockSize;
		int first; // the first level to decode, within the size budget
		long[] offsets;
		int dataOffset = HEADER_SIZE;

		public static Layout read(ByteBuffer buffer, int maxSize) throws IOException {
			if (buffer.remaining() < HEADER_SIZE || buffer.getInt(0) != MAGIC) {
				raiseIoError("Not a DDS file");
			}
			Layout layout = new Layout();
			int flags = buffer.getInt(8);
			layout.height = buffer.getInt(12);
			layout.width = buffer.getInt(16);
			// Without the mip-count flag, or with a count below 1, only one level is assumed.
			int mipCount = (flags & DDSD_MIPMAPCOUNT) != 0 ? Math.max(1, buffer.getInt(28)) : 1;
			int pixelFlags = buffer.getInt(80);
			layout.fourCC = buffer.getInt(84);
			if ((pixelFlags & DDPF_FOURCC) == 0) {
				raiseIoError("Unsupported uncompressed DDS");
			}
			if (layout.fourCC == FOURCC_DX10) {
				if (buffer.remaining() < HEADER_SIZE + DX10_HEADER_SIZE) {
					raiseIoError("DDS file ends inside its DX10 header");
				}
				// The DXGI format is the first field of the DX10 header, straight after the
				// 128-byte header.
				layout.fourCC = formatOfDxgi(buffer.getInt(HEADER_SIZE));
				layout.dataOffset = HEADER_SIZE + DX10_HEADER_SIZE;
			}
			// The texel cap keeps width * height << 2 within an int.
			if (layout.width <= 0 || layout.height <= 0
					|| (long) layout.width * layout.height > (64L << 20)) {
				raiseIoError("Bad DDS dimensions " + layout.width + "x" + layout.height);
			}
			boolean rawLayout = isRaw(layout.fourCC);
			if (layout.fourCC != FOURCC_DXT1 && layout.fourCC != FOURCC_DXT3 && layout.fourCC != FOURCC_DXT5
					&& layout.fourCC != FOURCC_ATI2 && !rawLayout && !isDecodeOnly(layout.fourCC)) {
				raiseIoError("Unsupported DDS format: " + Integer.toHexString(layout.fourCC));
			}
			layout.blockSize = blockSize(layout.fourCC);
			// The header's mip count is clamped to the longest chain the dimensions allow.
			layout.levels = Math.min(mipCount, MipLevels.levelCount(layout.width, layout.height));
			layout.offsets = new long[layout.levels + 1];
			layout.offsets[0] = layout.dataOffset;
			for (int level = 0; level < layout.levels; level++) {
				layout.offsets[level + 1] = layout.offsets[level] + levelBytes(
						MipLevels.size(layout.width, level), MipLevels.size(layout.height, level), layout.fourCC);
			}
			// If the budget level's bytes run past the buffer, fall back to an
			// earlier level whose bytes end within it.
			int budgetLevel = MipLevels.firstWithin(layout.width, layout.height, maxSize, layout.levels);
			// Level 0 is never skipped, even when it is itself cut off.
			while (budgetLevel > 0 && layout.offsets[budgetLevel + 1] > buffer.limit()) {
				budgetLevel--;
			}
			layout.first = budgetLevel;
			return layout;
		}
	}

	private static void raiseIoError(final String message) throws IOException {
		throw new IOException(message);
	}

	private static int fourCC(String code) {
		// The first character goes in the lowest byte, matching little-endian header reads: "DDS "
		// gives 0x20534444, which is MAGIC.
		return code.charAt(0) | (code.charAt(1) << 8) | (code.charAt(2) << 16) | (code.charAt(3) << 24);
	}

	public static boolean isDds(ByteBuffer data) {
		ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		return buffer.remaining() >= HEADER_SIZE && buffer.getInt(0) == MAGIC;
	}

	/** True for the ATI2 DDS variant. */
	public static boolean isNormalMap(ByteBuffer data) {
		ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		// Only the legacy FourCC slot is read, so BC5 given through a DX10 header returns false.
		return buffer.remaining() >= HEADER_SIZE && buffer.getInt(0) == MAGIC
				&& buffer.getInt(84) == FOURCC_ATI2;
	}

	public static DdsDecoder decode(ByteBuffer data, int maxSize, boolean scaleNormals) throws IOException {
		return decode(data, maxSize, scaleNormals, false);
	}

	public static DdsDecoder decode(ByteBuffer data) throws IOException {
		return decode(data, 0, false);
	}

	/**
	 * Decodes one mip level's bytes into RGBA (4 bytes/texel). Inputs shorter than
	 * the level's full size are zero-padded.
	 */
	public static byte[] decodeBlocks(byte[] data, int offset, int available, int mipWidth, int mipHeight, int format)
			throws IOException {
		if (isRaw(format)) {
			return decodeRaw(data, offset, available, mipWidth, mipHeight, format);
		}
		int blocksX = Math.max(1, (mipWidth + 3) / 4);
		int blocksY = Math.max(1, (mipHeight + 3) / 4);
		int blockSize = blockSize(format);
		int levelSize = blocksX * blocksY * blockSize;
		byte[] source;
		// When the input is short, it is copied into a zero-filled buffer of the full level size
		// and decoding starts at offset 0.
		if (available >= levelSize) {
			source = data;
		}
		else {
			source = new byte[levelSize];
			System.arraycopy(data, offset, source, 0, available);
			offset = 0;
		}
		byte[] rgba = new byte[mipWidth * mipHeight << 2];
		BlockScratch scratch = new BlockScratch();
		for (int by = 0; by < blocksY; by++) {
			for (int bx = 0; bx < blocksX; bx++) {
				decodeBlock(source, offset, format, scratch);
				writeBlock(rgba, scratch.block, bx << 2, by << 2, mipWidth, mipHeight);
				offset += blockSize;
			}
		}
		return rgba;
	}

	public static byte[] decodeBlocks(byte[] data, int mipWidth, int mipHeight, int format) throws IOException {
		return decodeBlocks(data, 0, data.length, mipWidth, mipHeight, format);
	}

	private static boolean isRaw(int format) {
		return format == FORMAT_RGBA || format == FORMAT_BGRA;
	}

	/** Byte size of one mip level. */
	private static long levelBytes(int width, int height, int format) {
		// A 5x3 level takes 2 * 1 * 8 = 16 bytes in DXT1, or 60 bytes raw.
		return isRaw(format) ? (long) width * height << 2
				: (long) Math.max(1, (width + 3) / 4) * Math.max(1, (height + 3) / 4) * blockSize(format);
	}

	public int getHeight() {
		return levels.getHeight(0);
	}

	public MipLevels getLevels() {
		return levels;
	}

	public ByteBuffer getRgba() {
		return levels.getRgba(0);
	}

	public int getWidth() {
		return levels.getWidth(0);
	}
}
