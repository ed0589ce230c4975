package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidgetFilterFunction;

/**
 * A small memo of recent render-side picks, keyed by filter, pick key, frame
 * and the version and size of the widget list.
 */
public final class PickCache {
	/** Entries kept. */
	private static final int SLOTS = 4;
	/** Length of a pick key. */
	static final int KEY_LENGTH = 24;

	/**
	 * Marks a filter whose result depends on nothing but the frame, so its picks
	 * may be cached.
	 */
	public interface SameWithinFrame extends CWidgetFilterFunction {
	}

	/**
	 * Slots are refilled in turn. put always overwrites the oldest, whether or not a matching
	 * entry is still held.
	 */
	private final CWidgetFilterFunction[] filters = new CWidgetFilterFunction[SLOTS];
	private final float[][] keys = new float[SLOTS][KEY_LENGTH];
	private final int[] frames = new int[SLOTS];
	private final int[] listVersions = new int[SLOTS];
	private final int[] listSizes = new int[SLOTS];
	private final RenderWidget[] results = new RenderWidget[SLOTS];

	private int next;

	/**
	 * Whether a pick by this filter may be cached.
	 */
	public static boolean isCacheable(final CWidgetFilterFunction filter) {
		// Filters are compared by identity, so a cached pick needs the same filter object.
		return (filter == CWidgetFilterFunction.ACCEPT_ALL) || (filter instanceof SameWithinFrame);
	}

	private static boolean sameKey(final float[] a, final float[] b) {
		for (int i = 0; i < KEY_LENGTH; i++) {
			// Compared by bit pattern, so any NaN matches a NaN while 0.0 and -0.0 do not.
			if (Float.floatToIntBits(a[i]) != Float.floatToIntBits(b[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the entry answering this pick, or -1.
	 */
	public int find(final CWidgetFilterFunction filter, final float[] key, final int frame, final int listVersion,
			final int listSize) {
		for (int i = 0; i < SLOTS; i++) {
			if ((this.filters[i] == filter) && (this.frames[i] == frame) && (this.listVersions[i] == listVersion)
					&& (this.listSizes[i] == listSize) && sameKey(this.keys[i], key)) {
				return i;
			}
		}
		return -1;
	}

	public void put(final CWidgetFilterFunction filter, final float[] key, final int frame, final int listVersion,
			final int listSize, final RenderWidget result) {
		final int slot = this.next;
		this.next = (this.next + 1) % SLOTS;
		this.filters[slot] = filter;
		// Copies the key, so the caller may reuse its array. The key must hold at least KEY_LENGTH
		// values.
		System.arraycopy(key, 0, this.keys[slot], 0, KEY_LENGTH);
		this.frames[slot] = frame;
		this.listVersions[slot] = listVersion;
		this.listSizes[slot] = listSize;
		this.results[slot] = result;
	}

	/**
	 * Only an entry returned by find that is not -1 may be passed.
	 */
	public RenderWidget result(final int entry) {
		return this.results[entry];
	}
}
