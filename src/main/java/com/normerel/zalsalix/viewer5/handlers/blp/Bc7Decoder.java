/*
 * Decodes one 16-byte BC7 block into 64 bytes of RGBA, four per texel in row order. It reads the
 * mode from a run of zero bits, then the partition, rotation and index-selection fields, the
 * endpoints channel by channel, the p-bits, and one or two index sets, all through Bits from the
 * lowest bit up. Endpoints are widened to 8 bits, each texel takes its subset's pair of endpoints
 * by the partition, and interpolate blends that pair with weights out of 64.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

/**
 * Decodes one 16-byte BC7 (BPTC) block into 16 RGBA texels, following the format's eight modes.
 */
final class Bc7Decoder {
	/** Subsets, partition bits, rotation bits, index selection bits, colour bits, alpha bits, endpoint p-bits, shared p-bits, index bits, second index bits. */
	private static final int[][] MODES = { { 3, 4, 0, 0, 4, 0, 1, 0, 3, 0 }, { 2, 6, 0, 0, 6, 0, 0, 1, 3, 0 },
			{ 3, 6, 0, 0, 5, 0, 0, 0, 2, 0 }, { 2, 6, 0, 0, 7, 0, 1, 0, 2, 0 }, { 1, 0, 2, 1, 5, 6, 0, 0, 2, 3 },
			{ 1, 0, 2, 0, 7, 8, 0, 0, 2, 2 }, { 1, 0, 0, 0, 7, 7, 1, 0, 4, 0 }, { 2, 6, 0, 0, 5, 5, 1, 0, 2, 0 } };

	/** Two-subset partitions: bit i set puts texel i in subset 1. */
	private static final int[] PARTITIONS2 = { 0xCCCC, 0x8888, 0xEEEE, 0xECC8, 0xC880, 0xFEEC, 0xFEC8, 0xEC80, 0xC800,
			0xFFEC, 0xFE80, 0xE800, 0xFFE8, 0xFF00, 0xFFF0, 0xF000, 0xF710, 0x008E, 0x7100, 0x08CE, 0x008C, 0x7310,
			0x3100, 0x8CCE, 0x088C, 0x3110, 0x6666, 0x366C, 0x17E8, 0x0FF0, 0x718E, 0x399C, 0xAAAA, 0xF0F0, 0x5A5A,
			0x33CC, 0x3C3C, 0x55AA, 0x9696, 0xA55A, 0x73CE, 0x13C8, 0x324C, 0x3BDC, 0x6996, 0xC33C, 0x9966, 0x0660,
			0x0272, 0x04E4, 0x4E40, 0x2720, 0xC936, 0x936C, 0x39C6, 0x639C, 0x9336, 0x9CC6, 0x817E, 0xE718, 0xCCF0,
			0x0FCC, 0x7744, 0xEE22 };

	/** Three-subset partitions: two bits per texel, texel 0 lowest. */
	private static final int[] PARTITIONS3 = { 0xAA685050, 0x6A5A5040, 0x5A5A4200, 0x5450A0A8, 0xA5A50000,
			0xA0A05050, 0x5555A0A0, 0x5A5A5050, 0xAA550000, 0xAA555500, 0xAAAA5500, 0x90909090, 0x94949494, 0xA4A4A4A4,
			0xA9A59450, 0x2A0A4250, 0xA5945040, 0x0A425054, 0xA5A5A500, 0x55A0A0A0, 0xA8A85454, 0x6A6A4040, 0xA4A45000,
			0x1A1A0500, 0x0050A4A4, 0xAAA59090, 0x14696914, 0x69691400, 0xA08585A0, 0xAA821414, 0x50A4A450, 0x6A5A0200,
			0xA9A58000, 0x5090A0A8, 0xA8A09050, 0x24242424, 0x00AA5500, 0x24924924, 0x24499224, 0x50A50A50, 0x500AA550,
			0xAAAA4444, 0x66660000, 0xA5A0A5A0, 0x50A050A0, 0x69286928, 0x44AAAA44, 0x66666600, 0xAA444444, 0x54A854A8,
			0x95809580, 0x96969600, 0xA85454A8, 0x80959580, 0xAA141414, 0x96960000, 0xAAAA1414, 0xA05050A0, 0xA0A5A5A0,
			0x96000000, 0x40804080, 0xA9A8A9A8, 0xAAAAAA44, 0x2A4A5254 };

	/** The anchor texel of subset 1 in the two-subset partitions. */
	private static final int[] ANCHOR2 = { 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 2, 8, 2,
			2, 8, 8, 15, 2, 8, 2, 2, 8, 8, 2, 2, 15, 15, 6, 8, 2, 8, 15, 15, 2, 8, 2, 2, 2, 15, 15, 6, 6, 2, 6, 8, 15, 15,
			2, 2, 15, 15, 15, 15, 15, 2, 2, 15 };

	/** The anchor texels of subsets 1 and 2 in the three-subset partitions. */
	private static final int[] ANCHOR3_1 = { 3, 3, 15, 15, 8, 3, 15, 15, 8, 8, 6, 6, 6, 5, 3, 3, 3, 3, 8, 15, 3, 3, 6,
			10, 5, 8, 8, 6, 8, 5, 15, 15, 8, 15, 3, 5, 6, 10, 8, 15, 15, 3, 15, 5, 15, 15, 15, 15, 3, 15, 5, 5, 5, 8, 5,
			10, 5, 10, 8, 13, 15, 12, 3, 3 };
	private static final int[] ANCHOR3_2 = { 15, 8, 8, 3, 15, 15, 3, 8, 15, 15, 15, 15, 15, 15, 15, 8, 15, 8, 15, 3,
			15, 8, 15, 8, 3, 15, 6, 10, 15, 15, 10, 8, 15, 3, 15, 10, 10, 8, 9, 10, 6, 15, 8, 15, 3, 6, 6, 8, 15, 3, 15,
			15, 15, 15, 15, 15, 15, 15, 15, 15, 3, 15, 15, 8 };

	/**
	 * Rows by index bit count, each running from 0 to 64 for interpolate; rows 0 and 1 are null
	 * since no mode uses fewer than 2 index bits.
	 */
	private static final int[][] WEIGHTS = { null, null, { 0, 21, 43, 64 }, { 0, 9, 18, 27, 37, 46, 55, 64 },
			{ 0, 4, 9, 13, 17, 21, 26, 30, 34, 38, 43, 47, 51, 55, 60, 64 } };

	private Bc7Decoder() {
	}

	/** Reads the block's bits from the lowest upwards. */
	private static final class Bits {
		private final byte[] data;
		private final int offset;
		/**
		 * Bits read so far; the byte is position >> 3, the bit within it position & 7.
		 */
		private int position;

		Bits(final byte[] data, final int offset) {
			this.data = data;
			this.offset = offset;
		}

		/**
		 * The first bit read is the value's lowest: at position 6, reading 3 bits takes bits 6 and
		 * 7 of the first byte and bit 0 of the next. A count of 0 reads nothing and gives 0.
		 */
		int read(final int count) {
			int value = 0;
			for (int i = 0; i < count; i++, this.position++) {
				final int bit = (this.data[this.offset + (this.position >> 3)] >> (this.position & 7)) & 1;
				value |= bit << i;
			}
			return value;
		}
	}

	/**
	 * Decodes the block at {@code offset} into {@code block}, 16 texels of RGBA in rows. A block of
	 * the reserved mode gives transparent black.
	 */
	static void decode(final byte[] data, final int offset, final byte[] block) {
		final Bits bits = new Bits(data, offset);
		int mode = 0;
		// Mode n is n zero bits then a one: a first byte 0x20 gives mode 5 after six bits.
		while ((mode < 8) && (bits.read(1) == 0)) {
			mode++;
		}
		// Eight zero bits leave no mode; only the first 64 bytes of block are filled.
		if (mode == 8) {
			java.util.Arrays.fill(block, 0, 64, (byte) 0);
			return;
		}
		final int[] m = MODES[mode];
		final int subsets = m[0];
		final int partition = bits.read(m[1]);
		final int rotation = bits.read(m[2]);
		final int indexSelection = bits.read(m[3]);
		final int colorBits = m[4];
		final int alphaBits = m[5];
		final int endpoints = subsets * 2;
		// endpoint e, channel c (RGBA)
		final int[][] ends = new int[endpoints][4];
		// All red values come first, then all green, then blue, each in endpoint order.
		for (int c = 0; c < 3; c++) {
			for (int e = 0; e < endpoints; e++) {
				ends[e][c] = bits.read(colorBits);
			}
		}
		for (int e = 0; e < endpoints; e++) {
			// Modes without alpha bits get opaque 255 endpoints.
			ends[e][3] = alphaBits == 0 ? 255 : bits.read(alphaBits);
		}
		final int[] pbits = new int[endpoints];
		final boolean hasPbits = (m[6] != 0) || (m[7] != 0);
		if (m[6] != 0) {
			for (int e = 0; e < endpoints; e++) {
				pbits[e] = bits.read(1);
			}
		}
		else if (m[7] != 0) {
			for (int s = 0; s < subsets; s++) {
				// A shared p-bit serves both endpoints of its subset.
				pbits[s * 2] = pbits[(s * 2) + 1] = bits.read(1);
			}
		}
		for (int e = 0; e < endpoints; e++) {
			for (int c = 0; c < 4; c++) {
				if ((c == 3) && (alphaBits == 0)) {
					continue;
				}
				int value = ends[e][c];
				int width = c == 3 ? alphaBits : colorBits;
				if (hasPbits) {
					value = (value << 1) | pbits[e];
					width++;
				}
				value <<= 8 - width;
				// Widened to 8 bits by repeating the top bits below: a 4-bit 11 with p-bit 1 is
				// 5-bit 23, shifted to 184, and 184 | 5 gives 189.
				ends[e][c] = value | (value >> width);
			}
		}
		final int[] subsetOf = new int[16];
		final int[] anchors = { 0, 0, 0 };
		for (int i = 0; i < 16; i++) {
			// One-subset modes put every texel in subset 0.
			subsetOf[i] = subsets == 2 ? (PARTITIONS2[partition] >> i) & 1
					: subsets == 3 ? (PARTITIONS3[partition] >>> (i * 2)) & 3 : 0;
		}
		if (subsets == 2) {
			anchors[1] = ANCHOR2[partition];
		}
		else if (subsets == 3) {
			anchors[1] = ANCHOR3_1[partition];
			anchors[2] = ANCHOR3_2[partition];
		}
		final int[] indices = new int[16];
		for (int i = 0; i < 16; i++) {
			// Texel 0 anchors subset 0 in every mode; an anchor's index is stored with one bit
			// fewer, its top bit being zero.
			final boolean anchor = i == anchors[subsetOf[i]];
			indices[i] = bits.read(anchor ? m[8] - 1 : m[8]);
		}
		final int[] secondary = new int[16];
		if (m[9] != 0) {
			for (int i = 0; i < 16; i++) {
				// The second set has one subset, so only texel 0 is its anchor.
				secondary[i] = bits.read(i == 0 ? m[9] - 1 : m[9]);
			}
		}
		for (int i = 0; i < 16; i++) {
			final int[] e0 = ends[subsetOf[i] * 2];
			final int[] e1 = ends[(subsetOf[i] * 2) + 1];
			final int o = i << 2;
			// With a second index set, selection 1 gives colour the second set and alpha the
			// first; 0 gives alpha the second, as in mode 5, which has no selection bit.
			final int colorIndexBits = (m[9] != 0) && (indexSelection == 1) ? m[9] : m[8];
			final int alphaIndexBits = (m[9] != 0) && (indexSelection == 0) ? m[9] : m[8];
			final int colorIndex = (m[9] != 0) && (indexSelection == 1) ? secondary[i] : indices[i];
			final int alphaIndex = (m[9] != 0) && (indexSelection == 0) ? secondary[i] : indices[i];
			final int[] texel = new int[4];
			for (int c = 0; c < 3; c++) {
				texel[c] = interpolate(e0[c], e1[c], WEIGHTS[colorIndexBits][colorIndex]);
			}
			texel[3] = interpolate(e0[3], e1[3], WEIGHTS[alphaIndexBits][alphaIndex]);
			if (rotation != 0) {
				// Rotation 1, 2 or 3 swaps alpha with red, green or blue after blending.
				final int swapped = texel[rotation - 1];
				texel[rotation - 1] = texel[3];
				texel[3] = swapped;
			}
			for (int c = 0; c < 4; c++) {
				block[o + c] = (byte) texel[c];
			}
		}
	}

	private static int interpolate(final int e0, final int e1, final int weight) {
		// Rounds to nearest: endpoints 0 and 255 at weight 21 give (5355 + 32) >> 6 = 84.
		return (((64 - weight) * e0) + (weight * e1) + 32) >> 6;
	}
}
