/*
 * Decodes BLP texture data into RGBA byte arrays, one per mip level, 4 bytes per texel. The static
 * decode checks the header with isBlp, reads the dimensions and the per-level offset and size
 * tables, and counts how many consecutive levels are usable. It then decodes either one starting
 * level or every level from there, through decodeLevel. decodeLevel picks the JPEG, paletted, DXT
 * (via DdsDecoder) or raw BGRA path from header fields. All reads go through a little-endian
 * duplicate, so the caller's buffer keeps its own position and byte order.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A pure-Java BLP decoder producing RGBA pixels, mip levels included.
 */
public final class BlpDecoder {
	private static final int MAGIC_BLP1 = 0x31504c42; // "BLP1"
	private static final int MAGIC_BLP2 = 0x32504c42; // "BLP2"
	/**
	 * The mip offset table starts 128 bytes before the end of the header and the size table 64
	 * bytes before it. For BLP1 that puts offsets at 28 and sizes at 92; for BLP2 at 20 and 84.
	 */
	private static final int BLP1_HEADER_SIZE = 156;
	private static final int BLP2_HEADER_SIZE = 148;
	private static final int PALETTE_SIZE = 256 * 4;
	/**
	 * Each table spans 64 bytes, which is 16 four-byte entries, so no level index may reach this
	 * value.
	 */
	private static final int MAX_LEVELS = 16;

	private static final int CONTENT_JPEG = 0;
	private static final int CONTENT_DIRECT = 1;

	/** BLP2 encoding types. */
	private static final int BLP2_PALETTE = 1;
	private static final int BLP2_DXT = 2;
	private static final int BLP2_BGRA = 3;

	/** BLP2 alpha compression types. */
	private static final int BLP2_ALPHA_DXT1 = 0;
	private static final int BLP2_ALPHA_DXT3 = 1;
	private static final int BLP2_ALPHA_DXT5 = 7;

	private final MipLevels levels;

	public static BlpDecoder decode(final ByteBuffer contents) throws IOException {
		return decode(contents, 0, false);
	}

	public static BlpDecoder decode(final ByteBuffer contents, final int maxDimension,
			final boolean allLevels) throws IOException {
		if (!isBlp(contents)) {
			throw new IOException("Not a supported BLP file");
		}
		// Work on a duplicate because bytes and decodeJpeg move its position.
		final ByteBuffer in = contents.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		final boolean blp1 = in.getInt(0) == MAGIC_BLP1;
		final int headerSize = blp1 ? BLP1_HEADER_SIZE : BLP2_HEADER_SIZE;
		final int width = in.getInt(12);
		final int height = in.getInt(16);
		// The product is taken in long so that large sides cannot wrap to a small or negative
		// pixel count and slip past the cap.
		if (width <= 0 || height <= 0 || (long) width * height > 16_777_216L) {
			throw new IOException("Bad BLP dimensions " + width + "x" + height);
		}
		// BLP1 keeps the mipmap flag as an int at offset 24; BLP2 keeps it as a single byte at
		// offset 11.
		final boolean mipmaps = blp1 ? in.getInt(24) != 0 : in.get(11) != 0;
		int mipLevels = 1;
		if (mipmaps) {
			final int maxLevels = Math.min(MAX_LEVELS, MipLevels.levelCount(width, height));
			// Counts levels from 1 upward and stops at the first entry whose offset or size is not
			// positive or whose range runs past the buffer, so later entries are ignored. Level 0
			// always counts, even if its own entry is bad.
			while (mipLevels < maxLevels && mipOffset(in, headerSize, mipLevels) > 0
					&& mipSize(in, headerSize, mipLevels) > 0 && (long) mipOffset(in, headerSize, mipLevels)
							+ mipSize(in, headerSize, mipLevels) <= in.limit()) {
				mipLevels++;
			}
		}
		final int first = MipLevels.firstWithin(width, height, maxDimension, mipLevels);
		// With allLevels every counted level from first onward is decoded; otherwise only the
		// level first is decoded.
		final int last = allLevels ? mipLevels : first + 1;
		final MipLevels result = new MipLevels();
		for (int level = first; level < last; level++) {
			final int levelWidth = MipLevels.size(width, level);
			final int levelHeight = MipLevels.size(height, level);
			result.add(levelWidth, levelHeight, decodeLevel(in, blp1, headerSize, levelWidth, levelHeight,
					mipOffset(in, headerSize, level), mipSize(in, headerSize, level)));
		}
		return new BlpDecoder(result);
	}

	private BlpDecoder(final MipLevels levels) {
		this.levels = levels;
	}

	public MipLevels getLevels() {
		return this.levels;
	}

	public int getWidth() {
		return this.levels.getWidth(0);
	}

	public int getHeight() {
		return this.levels.getHeight(0);
	}

	/** Top level RGBA pixels, 4 bytes per texel. */
	public ByteBuffer getRgba() {
		return this.levels.getRgba(0);
	}

	public static boolean isBlp(final ByteBuffer contents) {
		final ByteBuffer in = contents.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		// A buffer under 4 bytes gets magic 0 and so matches neither signature.
		final int magic = in.limit() >= 4 ? in.getInt(0) : 0;
		if (magic == MAGIC_BLP1) {
			return in.limit() >= BLP1_HEADER_SIZE;
		}
		if (magic == MAGIC_BLP2 && in.limit() >= BLP2_HEADER_SIZE) {
			// Version 0 is accepted without looking at the encoding byte, since decodeLevel sends
			// every version-0 file to the JPEG path.
			final int version = in.getInt(4);
			if (version == 0) {
				return true;
			}
			if (version == 1) {
				final int type = in.get(8) & 0xff;
				if (type == BLP2_PALETTE || type == BLP2_BGRA) {
					return true;
				}
				if (type == BLP2_DXT) {
					return dxtFormat(in.get(10) & 0xff) != 0;
				}
			}
		}
		return false;
	}

	private static byte[] decodeLevel(final ByteBuffer in, final boolean blp1, final int headerSize,
			final int width, final int height, final int mipOffset, final int mipSize) throws IOException {
		// The int at offset 4 is zero for JPEG content (CONTENT_JPEG) in both BLP1 and BLP2.
		if (in.getInt(4) == 0) {
			return decodeJpeg(in, headerSize, width, height, mipOffset, mipSize);
		}
		final int alphaBits = in.get(9) & 0xff;
		if (blp1) {
			// BLP1 stores its alpha bit depth as a full int at offset 8, so the byte read at
			// offset 9 is not used here.
			return decodePaletted(in, headerSize, width, height, mipOffset, in.getInt(8));
		}
		switch (in.get(8) & 0xff) {
		case BLP2_PALETTE:
			return decodePaletted(in, headerSize, width, height, mipOffset, alphaBits);
		case BLP2_DXT:
			final int format = dxtFormat(in.get(10) & 0xff);
			// The block count is the texel count rounded up to whole 4x4 blocks, capped by the
			// table size. For example, a 5x3 DXT1 level is 2*1 blocks of 8 bytes, giving 16 bytes.
			final int[] imageSize = { (int) Math.min(mipSize, (long) ((width + 3) / 4) * ((height + 3) / 4)
					* (format == DdsDecoder.FOURCC_DXT1 ? 8 : 16)) };
			final byte[] rgba = DdsDecoder.decodeBlocks(bytes(in, mipOffset, imageSize[0]), width, height, format);
			// An alpha depth of 0 means the file stores no alpha, so every texel is forced opaque.
			if (alphaBits == 0) {
				for (int i = 3; i < rgba.length; i += 4) {
					rgba[i] = -1;
				}
			}
			return rgba;
		default:
			// Swaps blue and red in place to turn BGRA into RGBA. A short mip yields zero bytes
			// past the data.
			final byte[] bgra = bytes(in, mipOffset, width * height * 4);
			for (int i = 0; i < bgra.length; i += 4) {
				final byte blue = bgra[i];
				bgra[i] = bgra[i + 2];
				bgra[i + 2] = blue;
				if (alphaBits == 0) {
					bgra[i + 3] = -1;
				}
			}
			return bgra;
		}
	}

	/** Maps a BLP2 alpha type to a DXT four-character code, or 0 when unsupported. */
	private static int dxtFormat(final int alphaType) {
		switch (alphaType) {
		case BLP2_ALPHA_DXT1:
			return DdsDecoder.FOURCC_DXT1;
		case BLP2_ALPHA_DXT3:
			return DdsDecoder.FOURCC_DXT3;
		case BLP2_ALPHA_DXT5:
			return DdsDecoder.FOURCC_DXT5;
		default:
			return 0;
		}
	}

	private static byte[] decodePaletted(final ByteBuffer in, final int headerSize, final int width,
			final int height, final int mipOffset, final int alphaBits) throws IOException {
		final int paletteOffset = headerSize;
		// The 256-entry palette sits right after the header. Each entry is read as blue, green,
		// red, and its fourth byte is ignored.
		if (paletteOffset + PALETTE_SIZE > in.limit()) {
			throw new IOException("Truncated BLP palette");
		}
		final int pixels = width * height;
		// only 1, 4 and 8 bit alpha are stored; anything else is treated as no alpha
		final int bits = alphaBits == 1 || alphaBits == 4 || alphaBits == 8 ? alphaBits : 0;
		// Alpha bytes follow the index bytes. For example, 10 pixels at 1 bit take (10 + 7) / 8 =
		// 2 bytes.
		final int alphaBytes = (pixels * bits + 7) / 8;
		final byte[] index = bytes(in, mipOffset, pixels + alphaBytes);
		final byte[] rgba = new byte[pixels * 4];
		for (int i = 0; i < pixels; i++) {
			final int color = paletteOffset + (index[i] & 0xff) * 4;
			rgba[i * 4] = in.get(color + 2);
			rgba[i * 4 + 1] = in.get(color + 1);
			rgba[i * 4 + 2] = in.get(color);
			// The alpha data starts at offset pixels within the same array, just after the last
			// index byte.
			rgba[i * 4 + 3] = (byte) alpha(index, pixels, bits, i);
		}
		return rgba;
	}

	private static int alpha(final byte[] rest, final int alphaStart, final int alphaBits, final int pixel) {
		switch (alphaBits) {
		case 8:
			return rest[alphaStart + pixel] & 0xff;
		case 4:
			final int nibble = rest[alphaStart + pixel / 2] & 0xff;
			// Even pixels use the low nibble. The nibble is copied into both halves, so 0xA
			// becomes 0xAA.
			final int a = pixel % 2 == 0 ? nibble & 0x0f : nibble >>> 4;
			return a | a << 4;
		case 1:
			// Bits are taken lowest first, so pixel 9 is bit 1 of the second alpha byte.
			return ((rest[alphaStart + pixel / 8] >>> pixel % 8) & 1) != 0 ? 0xff : 0;
		default:
			return 0xff;
		}
	}

	private static byte[] decodeJpeg(final ByteBuffer in, final int headerSize, final int width, final int height,
			final int mipOffset, final int mipSize) throws IOException {
		// A shared JPEG header, prefixed by its length, follows the BLP header. Each level's data
		// is appended to it to form one complete stream for JpegDecoder.
		final int jpegSize = in.getInt(headerSize);
		final int alphaOffset = mipOffset;
		if (jpegSize < 0 || mipSize < 0 || alphaOffset < 0 || headerSize + 4 + (long) jpegSize > in.limit()
				|| (long) alphaOffset + mipSize > in.limit()) {
			throw new IOException("Truncated JPEG BLP file");
		}
		final byte[] jpeg = new byte[jpegSize + mipSize];
		in.position(headerSize + 4);
		in.get(jpeg, 0, jpegSize);
		in.position(alphaOffset);
		in.get(jpeg, jpegSize, mipSize);
		final JpegDecoder decoded = JpegDecoder.decode(jpeg);
		final byte[] components = decoded.getComponents();
		final int componentCount = decoded.getComponentCount();
		final byte[] rgba = new byte[width * height * 4];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Texels outside the decoded image stay zero. Components are taken in reverse
				// order into red, green and blue, and a single-component image repeats its one
				// value in all three.
				if (x < decoded.getWidth() && y < decoded.getHeight()) {
					final int source = (y * decoded.getWidth() + x) * componentCount;
					rgba[(y * width + x) * 4] = components[source + Math.min(2, componentCount - 1)];
					rgba[(y * width + x) * 4 + 1] = components[source + Math.min(1, componentCount - 1)];
					rgba[(y * width + x) * 4 + 2] = components[source];
					rgba[(y * width + x) * 4 + 3] = componentCount > 3 ? components[source + 3] : (byte) -1;
				}
			}
		}
		return rgba;
	}

	private static byte[] bytes(final ByteBuffer in, final int offset, final int count) {
		final byte[] result = new byte[Math.max(0, count)];
		// Out-of-range offsets return an all-zero array, and a short read leaves the tail zero, so
		// callers always get count bytes.
		if (offset >= 0 && offset < in.limit()) {
			in.position(offset);
			in.get(result, 0, Math.min(result.length, in.limit() - offset));
		}
		return result;
	}

	private static int mipOffset(final ByteBuffer in, final int headerSize, final int level) {
		return in.getInt(headerSize - 128 + level * 4);
	}

	private static int mipSize(final ByteBuffer in, final int headerSize, final int level) {
		return in.getInt(headerSize - 64 + level * 4);
	}
}
