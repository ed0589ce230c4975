/*
 * Deduplicates int and float arrays by content and gives each distinct array one index from a
 * KeyStore. intern keeps the first array seen for each content, using key wrappers with a cached
 * hash. store interns first, then uses an identity map so each canonical array is passed to
 * keyStore.put only once, with null giving -1. Arrays must not be changed after they are passed
 * in, because the keys hold the arrays themselves and their precomputed hashes.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;

final class ArrayPool {
	private final HashMap<IntKey, int[]> ints = new HashMap<>();
	private final HashMap<FloatKey, float[]> floats = new HashMap<>();
	/**
	 * This map compares by identity and is keyed only by canonical arrays. An int[] and a float[]
	 * with equal bits stay separate entries.
	 */
	private final IdentityHashMap<Object, Integer> stored = new IdentityHashMap<>();

	public float[] intern(float[] array) {
		if (array == null) {
			return null;
		}
		// putIfAbsent returns the array already stored for equal content, so later equal arrays
		// resolve to that first one.
		float[] canonical = floats.putIfAbsent(new FloatKey(array), array);
		return canonical == null ? array : canonical;
	}

	public int store(KeyStore keyStore, float[] array) {
		if (array == null) {
			return -1;
		}
		array = intern(array);
		Integer index = stored.get(array);
		if (index != null) {
			return index;
		}
		else {
			int value = keyStore.put(array);
			stored.put(array, value);
			return value;
		}
	}

	public int[] intern(int[] array) {
		int[] canonical = ints.putIfAbsent(new IntKey(array), array);
		return canonical == null ? array : canonical;
	}

	public int store(KeyStore keyStore, int[] array) {
		if (array == null) {
			return -1;
		}
		array = intern(array);
		Integer index = stored.get(array);
		if (index != null) {
			return index;
		}
		else {
			int value = keyStore.put(array);
			stored.put(array, value);
			return value;
		}
	}

	private static final class IntKey {
		private final int[] array;
		private final int hash;

		private IntKey(int[] array) {
			this.array = array;
			this.hash = Arrays.hashCode(array);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof IntKey && Arrays.equals(this.array, ((IntKey) o).array);
		}

		@Override
		public int hashCode() {
			return this.hash;
		}
	}

	private static final class FloatKey {
		private final float[] array;
		private final int hash;

		private FloatKey(float[] array) {
			this.array = array;
			this.hash = Arrays.hashCode(array);
		}

		@Override
		public boolean equals(Object o) {
			// Arrays.equals on floats compares bit patterns, so NaN matches NaN, while 0.0f and
			// -0.0f are different keys.
			return o instanceof FloatKey && Arrays.equals(this.array, ((FloatKey) o).array);
		}

		@Override
		public int hashCode() {
			return this.hash;
		}
	}
}
