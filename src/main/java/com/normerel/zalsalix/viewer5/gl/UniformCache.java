package com.normerel.zalsalix.viewer5.gl;

import com.normerel.zalsalix.util.RenderMathUtils;

import java.util.Arrays;

/**
 * Per-location cache of the last data sent to a uniform, so identical updates
 * can be skipped entirely. Keyed purely by location id.
 */
public final class UniformCache {
	/**
	 * Largest array upload that is compared; longer ones always upload.
	 */
	public static final int MAX_CACHED_LENGTH = 16;

	/**
	 * These four arrays are indexed by location and always resized together in grow.
	 */
	private float[][] floats = new float[32][];
	private boolean[] floatKnown = new boolean[32];
	private int[] ints = new int[32];
	private boolean[] intKnown = new boolean[32];

	private void grow(final int location) {
		// Capacity doubles, but never below location + 1: with length 32 and location 100, the new
		// size is max(101, 64) = 101.
		final int capacity = Math.max(location + 1, floats.length << 1);
		floats = Arrays.copyOf(floats, capacity);
		floatKnown = Arrays.copyOf(floatKnown, capacity);
		ints = Arrays.copyOf(ints, capacity);
		intKnown = Arrays.copyOf(intKnown, capacity);
	}

	/**
	 * Marks the location known and returns whether it was known before.
	 */
	private boolean markKnown(final int location) {
		// floatKnown is shared by every float overload. It is set even on the first call, so the
		// first call reports a change and the next one compares.
		final boolean known = floatKnown[location];
		floatKnown[location] = true;
		return known;
	}

	/**
	 * Bitwise comparison: -0f and +0f compare unequal and get re-uploaded once;
	 * harmless.
	 */
	private static boolean same(final float[] cached, final int index, final float value) {
		return Float.floatToRawIntBits(cached[index]) == Float.floatToRawIntBits(value);
	}

	private float[] slot(final int location, final int length) {
		if (location < 0) {
			return null; // unknown uniform location
		}
		if (location >= floats.length) {
			grow(location);
		}
		float[] cached = floats[location];
		// A different length at the same location makes a fresh array and clears the known flag,
		// so old data of another size is never compared.
		if (cached == null || cached.length != length) {
			cached = new float[length];
			floats[location] = cached;
			floatKnown[location] = false;
		}
		return cached;
	}

	/**
	 * @return true when the data is NOT the cached value, i.e. the GL upload
	 *         must run now
	 */
	public boolean changed(final int location, final float value) {
		final float[] cached = slot(location, 1);
		// A negative location reports no change, so no upload runs; GL ignores location -1 anyway.
		if (cached == null) {
			return false;
		}
		// markKnown comes first so that the flag is set even when the comparison is skipped.
		if (markKnown(location) && same(cached, 0, value)) {
			return false;
		}
		cached[0] = value;
		return true;
	}

	/**
	 * @return true when the data is NOT the cached value (no copy happens when it
	 *         is), i.e. the GL upload must run now
	 */
	public boolean changed(final int location, final float[] data, final int offset, final int length) {
		if (location < 0) {
			return false;
		}
		// Dropping the known flag means a later short upload to this location cannot match data
		// cached before this long one.
		if (length > MAX_CACHED_LENGTH) {
			forget(location);
			return true; // never compare what we don't cache; the caller uploads
		}
		final float[] cached = slot(location, length);
		if (markKnown(location)) {
			// The duplicate comparison first (scalar), the copy only on an
			// actual change
			for (int i = 0; i < length; i++) {
				// On the first differing element, the whole range is copied and the rest is not
				// compared.
				if (!same(cached, i, data[offset + i])) {
					RenderMathUtils.copy(data, offset, cached, 0, length);
					return true;
				}
			}
			return false;
		}
		RenderMathUtils.copy(data, offset, cached, 0, length);
		return true;
	}

	/**
	 * @return true when the data is NOT the cached value (no copy happens when it
	 *         is), i.e. the GL upload must run now
	 */
	public boolean changed(final int location, final float x, final float y) {
		final float[] cached = slot(location, 2);
		if (cached == null) {
			return false;
		}
		if (markKnown(location) && same(cached, 0, x) && same(cached, 1, y)) {
			return false;
		}
		cached[0] = x;
		cached[1] = y;
		return true;
	}

	/**
	 * @return true when the data is NOT the cached value (no copy happens when it
	 *         is), i.e. the GL upload must run now
	 */
	public boolean changed(final int location, final float x, final float y, final float z) {
		final float[] cached = slot(location, 3);
		if (cached == null) {
			return false;
		}
		if (markKnown(location) && same(cached, 0, x) && same(cached, 1, y) && same(cached, 2, z)) {
			return false;
		}
		cached[0] = x;
		cached[1] = y;
		cached[2] = z;
		return true;
	}

	/**
	 * @return true when the data is NOT the cached value (no copy happens when it
	 *         is), i.e. the GL upload must run now
	 */
	public boolean changed(final int location, final float x, final float y, final float z, final float w) {
		final float[] cached = slot(location, 4);
		if (cached == null) {
			return false;
		}
		if (markKnown(location) && same(cached, 0, x) && same(cached, 1, y) && same(cached, 2, z)
				&& same(cached, 3, w)) {
			return false;
		}
		cached[0] = x;
		cached[1] = y;
		cached[2] = z;
		cached[3] = w;
		return true;
	}

	/**
	 * @return true when the data is NOT the cached value
	 */
	public boolean changed(final int location, final int value) {
		// Int values have their own known flags, separate from the float cache of the same
		// location.
		if (location < 0) {
			return false;
		}
		if (location >= ints.length) {
			grow(location);
		}
		final boolean known = intKnown[location];
		intKnown[location] = true;
		if (known && ints[location] == value) {
			return false;
		}
		ints[location] = value;
		return true;
	}

	/**
	 * The location's GL-side value is unknown from now on - the next changed call
	 * uploads for real.
	 */
	public void forget(final int location) {
		// Locations beyond the current capacity were never cached, so they are skipped without
		// growing.
		if (location >= 0) {
			if (location < floatKnown.length) {
				floatKnown[location] = false;
			}
			if (location < intKnown.length) {
				intKnown[location] = false;
			}
		}
	}

	/**
	 * Every cached location is unknown from now on.
	 */
	public void clear() {
		// Cached arrays are kept and only the flags reset, so each location uploads once more on
		// its next call.
		Arrays.fill(floatKnown, false);
		Arrays.fill(intKnown, false);
	}
}
