/*
 * Compresses mip levels of RGBA bytes into ETC2 or EAC blocks. encodeLevels walks each level in
 * 4x4 tiles and gathers each tile into one scratch array of 64 channel values. It then asks etc
 * and eac for 64-bit blocks and writes them with put. etc tries both ways of splitting a tile into
 * halves and every modifier table for each half. eac tries all sixteen tables, each with a
 * multiplier scaled to the tile's range. The mode decides which blocks a tile gets and in what
 * order.
 */
package com.normerel.zalsalix.viewer5.handlers.blp;

/**
 * Encodes RGBA levels into ETC2 blocks for upload: ETC2 RGB (8 bytes a block, in the individual
 * mode that ETC1 shares), ETC2 RGB with EAC alpha (16 bytes) and EAC RG11 (16 bytes). Blocks are
 * 4x4 texels in rows of blocks, each 64-bit half big-endian.
 */
final class Etc2Encoder {
	/**
	 * Each row holds the small and large magnitudes of one ETC table; a texel's two-bit code picks
	 * one of them and its sign.
	 */
	private static final int[][] ETC_MODIFIERS = { { 2, 8 }, { 5, 17 }, { 9, 29 }, { 13, 42 }, { 18, 60 },
			{ 24, 80 }, { 33, 106 }, { 47, 183 } };

	private static final int[][] EAC_MODIFIERS = { { -3, -6, -9, -15, 2, 5, 8, 14 }, { -3, -7, -10, -13, 2, 6, 9, 12 },
			{ -2, -5, -8, -13, 1, 4, 7, 12 }, { -2, -4, -6, -13, 1, 3, 5, 12 }, { -3, -6, -8, -12, 2, 5, 7, 11 },
			{ -3, -7, -9, -11, 2, 6, 8, 10 }, { -4, -7, -8, -11, 3, 6, 7, 10 }, { -3, -5, -8, -11, 2, 4, 7, 10 },
			{ -2, -6, -8, -10, 1, 5, 7, 9 }, { -2, -5, -8, -10, 1, 4, 7, 9 }, { -2, -4, -8, -10, 1, 3, 7, 9 },
			{ -2, -5, -7, -10, 1, 4, 6, 9 }, { -3, -4, -7, -10, 2, 3, 6, 9 }, { -1, -2, -3, -10, 0, 1, 2, 9 },
			{ -4, -6, -8, -9, 3, 5, 7, 8 }, { -3, -5, -7, -9, 2, 4, 6, 8 } };

	private Etc2Encoder() {
	}

	/** The bytes of a level of that size in blocks of {@code blockBytes}. */
	static int byteCount(final int width, final int height, final int blockBytes) {
		// Rounds each side up to whole blocks: a 5x3 level is 2x1 blocks, so 16 bytes at 8 bytes a
		// block, or 32 at 16.
		return ((width + 3) / 4) * ((height + 3) / 4) * blockBytes;
	}

	/**
	 * Encodes each level. Mode 0 gives ETC2 RGB, 1 ETC2 RGB with EAC alpha, 2 EAC RG11 of the red
	 * and green channels.
	 */
	static byte[][] encodeLevels(final byte[][] rgba, final int[] widths, final int[] heights, final int blockBytes,
			final int mode) {
		final byte[][] out = new byte[rgba.length][];
		// One scratch array is reused for every tile: four unsigned channels for each of the 16
		// texels.
		final int[] texels = new int[64];
		for (int level = 0; level < rgba.length; level++) {
			final int width = widths[level];
			final int height = heights[level];
			// blockBytes must be 8 for mode 0 and 16 for modes 1 and 2, since that is what each
			// tile writes. Each level's rgba must hold width*height*4 bytes, row by row.
			final byte[] blocks = new byte[byteCount(width, height, blockBytes)];
			int at = 0;
			for (int by = 0; by < height; by += 4) {
				for (int bx = 0; bx < width; bx += 4) {
					// Texels past the edge repeat the last row or column. Texel order is by
					// columns, as the block's index bits are.
					for (int x = 0; x < 4; x++) {
						for (int y = 0; y < 4; y++) {
							// Example: with width 5, the tile at bx 4 reads column 4 for every x
							// from 0 to 3, because the clamp repeats the last column.
							final int source = ((Math.min(by + y, height - 1) * width) + Math.min(bx + x, width - 1))
									* 4;
							for (int c = 0; c < 4; c++) {
								texels[(((x * 4) + y) * 4) + c] = rgba[level][source + c] & 0xFF;
							}
						}
					}
					// RG11 stores the red block before the green one.
					if (mode == 2) {
						at = put(blocks, at, eac(texels, 0));
						at = put(blocks, at, eac(texels, 1));
					}
					else {
						if (mode == 1) {
							// The alpha block comes before the colour block in each 16-byte unit.
							at = put(blocks, at, eac(texels, 3));
						}
						at = put(blocks, at, etc(texels));
					}
				}
			}
			out[level] = blocks;
		}
		return out;
	}

	private static int put(final byte[] blocks, final int at, final long block) {
		for (int i = 0; i < 8; i++) {
			// The highest byte goes first: shift 56 for byte 0, down to shift 0 for byte 7.
			blocks[at + i] = (byte) (block >>> (56 - (i * 8)));
		}
		return at + 8;
	}

	/**
	 * An ETC block in the individual mode: each half (two columns, or two rows when flipped) gets
	 * its mean colour in 4 bits a channel and the modifier table that fits it best.
	 */
	private static long etc(final int[] texels) {
		long best = 0;
		long bestError = Long.MAX_VALUE;
		for (int flip = 0; flip < 2; flip++) {
			final long[] half = new long[2];
			long error = 0;
			final int[] codes = new int[16];
			for (int h = 0; h < 2; h++) {
				final int[] sum = new int[3];
				for (int i = 0; i < 16; i++) {
					if (halfOf(i, flip) == h) {
						for (int c = 0; c < 3; c++) {
							sum[c] += texels[(i * 4) + c];
						}
					}
				}
				final int[] base = new int[3];
				final int[] color4 = new int[3];
				for (int c = 0; c < 3; c++) {
					// A half holds 8 texels, so sum/8 is its mean; it is quantized to 4 bits and
					// expanded back by 17. Example: a mean of 200 gives round(11.76) = 12 and a
					// base of 204.
					color4[c] = Math.round((sum[c] / 8f) * 15 / 255f);
					base[c] = color4[c] * 17;
				}
				long halfError = Long.MAX_VALUE;
				for (int table = 0; table < 8; table++) {
					long tableError = 0;
					final int[] tableCodes = new int[16];
					for (int i = 0; i < 16; i++) {
						if (halfOf(i, flip) != h) {
							continue;
						}
						long texelError = Long.MAX_VALUE;
						for (int code = 0; code < 4; code++) {
							// Code bit 0 picks the large magnitude and bit 1 makes it negative:
							// code 0 is +small, 1 is +large, 2 is -small, 3 is -large.
							final int modifier = (code & 2) == 0 ? ETC_MODIFIERS[table][code & 1]
									: -ETC_MODIFIERS[table][code & 1];
							long e = 0;
							for (int c = 0; c < 3; c++) {
								final int d = clamp(base[c] + modifier, 255) - texels[(i * 4) + c];
								e += d * d;
							}
							if (e < texelError) {
								texelError = e;
								tableCodes[i] = code;
							}
						}
						tableError += texelError;
					}
					if (tableError < halfError) {
						halfError = tableError;
						// Packs the half's 4-bit red, green and blue at bits 8, 4 and 0, with its
						// table at bit 12, for the block assembly below.
						half[h] = ((long) color4[0] << 8) | (color4[1] << 4) | color4[2] | ((long) table << 12);
						for (int i = 0; i < 16; i++) {
							if (halfOf(i, flip) == h) {
								codes[i] = tableCodes[i];
							}
						}
					}
				}
				error += halfError;
			}
			// The strict comparison keeps the unflipped split when both splits tie.
			if (error < bestError) {
				bestError = error;
				long block = 0;
				for (int c = 0; c < 3; c++) {
					final int shift = 8 - (c * 4);
					// Red of half 0 lands at bit 60 and of half 1 at bit 56; green goes to 52 and
					// 48, blue to 44 and 40.
					block |= ((half[0] >> shift) & 0xF) << (60 - (c * 8));
					block |= ((half[1] >> shift) & 0xF) << (56 - (c * 8));
				}
				block |= ((half[0] >> 12) & 7) << 37;
				block |= ((half[1] >> 12) & 7) << 34;
				// Bit 33, the differential bit, stays zero, which marks the individual mode.
				block |= (long) flip << 32;
				for (int i = 0; i < 16; i++) {
					// Each texel's code is split: its high bit goes to bit 16 + i and its low bit
					// to bit i.
					block |= (long) (codes[i] >> 1) << (16 + i);
					block |= (long) (codes[i] & 1) << i;
				}
				best = block;
			}
		}
		return best;
	}

	/** Which half texel i (by columns) lies in: the right columns, or with flip the lower rows. */
	private static int halfOf(final int i, final int flip) {
		// With flip 0, texels 0 to 7 are columns 0 and 1. With flip 1 the row is i & 3, so rows 0
		// and 1 form half 0.
		return flip == 0 ? i / 8 : (i & 3) / 2;
	}

	/**
	 * An EAC block of one channel: the base sits mid-range and each modifier table is scaled to the
	 * channel's spread; the table with the least error wins. RG11 blocks read the same bits as 11-bit
	 * values.
	 */
	private static long eac(final int[] texels, final int channel) {
		int min = 255;
		int max = 0;
		for (int i = 0; i < 16; i++) {
			min = Math.min(min, texels[(i * 4) + channel]);
			max = Math.max(max, texels[(i * 4) + channel]);
		}
		// This is the rounded midpoint of the range: min 10 and max 50 give 30.
		final int base = (min + max + 1) / 2;
		long best = 0;
		long bestError = Long.MAX_VALUE;
		for (int table = 0; table < 16; table++) {
			final int[] modifiers = EAC_MODIFIERS[table];
			final int span = modifiers[7] - modifiers[3];
			// The table's span, its largest positive minus its most negative modifier, is
			// stretched to the tile's range and clamped to 1..15. Example: a range of 40 over
			// table 0's span of 29 gives round(1.38) = 1. A flat tile gives 0, which is raised to
			// 1.
			final int multiplier = Math.max(1, Math.min(15, Math.round((max - min) / (float) span)));
			long error = 0;
			long indices = 0;
			for (int i = 0; i < 16; i++) {
				final int value = texels[(i * 4) + channel];
				int bestIndex = 0;
				int bestDelta = Integer.MAX_VALUE;
				for (int index = 0; index < 8; index++) {
					final int delta = Math.abs(clamp(base + (modifiers[index] * multiplier), 255) - value);
					if (delta < bestDelta) {
						bestDelta = delta;
						bestIndex = index;
					}
				}
				error += bestDelta * bestDelta;
				// Texel 0 takes bits 45 to 47 and texel 15 takes bits 0 to 2.
				indices |= (long) bestIndex << (45 - (i * 3));
			}
			if (error < bestError) {
				bestError = error;
				// The base fills the top byte, the multiplier bits 52 to 55 and the table bits 48
				// to 51, above the 48 index bits.
				best = ((long) base << 56) | ((long) multiplier << 52) | ((long) table << 48) | indices;
			}
		}
		return best;
	}

	private static int clamp(final int value, final int max) {
		return Math.max(0, Math.min(max, value));
	}
}
