package com.normerel.zalsalix.util;

import java.util.Random;

/**
 * Maps raw 32-bit random draws to integers and reals within a range.
 */
public final class JassRandom {
	private JassRandom() {
	}

	/**
	 * Scales one unsigned draw onto |max - min| + 1 values starting at min.
	 */
	public static int intFromDraw(final int rawDraw, final int min, final int max) {
		// Masked to unsigned so the multiply below stays in a long. For min 1 and max 6 the range
		// is 6.
		final long range = ((max >= min ? (max - min) : (min - max)) + 1) & 0xFFFFFFFFL;
		// Takes the high 32 bits of draw times range, giving 0..range-1. With range 6, a draw of
		// 0x80000000 gives 3, so the result is 4.
		return min + (int) ((Integer.toUnsignedLong(rawDraw) * range) >>> 32);
	}

	/** A random integer between min and max, inclusive. */
	public static int nextInt(final Random random, final int min, final int max) {
		if (min == max) {
			return min; // no draw is consumed for a single value
		}
		return intFromDraw(random.nextInt(), min, max);
	}

	/**
	 * A random real from min across |max - min|, built from one raw draw.
	 */
	public static float nextReal(final Random random, final float min, final float max) {
		if (min == max) {
			return min; // no draw is consumed for a single value
		}
		return realFromDraw(random.nextInt(), min, max);
	}

	/**
	 * Maps one raw draw to a real: the low 23 bits become a mantissa in [1, 2),
	 * shifted to [0, 1) and scaled across |max - min| from min.
	 */
	public static float realFromDraw(final int rawDraw, final float min, final float max) {
		// ORing the low 23 bits into the bits of 1.0f gives a float in [1, 2). Subtracting 1 gives
		// [0, 1), so min is reachable and min + |max - min| is not.
		final float u = Float.intBitsToFloat(0x3F800000 | (rawDraw & 0x007FFFFF)) - 1.0f;
		return Math.abs(max - min) * u + min;
	}
}
