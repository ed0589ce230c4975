/*
 * Captures nine values and passes them on unchanged to one of two static MapViewerPrewarm bodies
 * when the load pipeline runs the task. No field changes after construction, so running the task
 * again repeats the same call with the same arguments.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Load task capturing the viewer, a queue, three longs, an int array, an index, a map and the
 * loader; the constructor used decides which MapViewerPrewarm body runs.
 */
public final class MapViewerPrewarmDequeTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer.MapLoader loader;
	private final War3MapViewer viewer;
	private final Deque deque;
	private final long first;
	private final long second;
	private final long third;
	private final int[] ints;
	private final int index;
	private final Map map;
	/**
	 * Only the constructors set this: the viewer-first Deque constructor sets 0 and the
	 * loader-first ArrayDeque constructor sets 1.
	 */
	private final byte kind;

	public MapViewerPrewarmDequeTask(final War3MapViewer viewer, final Deque deque,
			final long first, final long second, final long third, final int[] ints, final int index, final Map map,
			final War3MapViewer.MapLoader loader) {
		this.viewer = viewer;
		this.deque = deque;
		this.first = first;
		this.second = second;
		this.third = third;
		this.ints = ints;
		this.index = index;
		this.map = map;
		this.loader = loader;
		this.kind = 0;
	}

	/**
	 * Differs from the first constructor only in argument order and in requiring an ArrayDeque.
	 * That requirement is why run can cast the deque field back to ArrayDeque for kind 1.
	 */
	public MapViewerPrewarmDequeTask(final War3MapViewer.MapLoader loader,
			final War3MapViewer viewer, final ArrayDeque deque, final long first, final long second, final long third,
			final int[] ints, final int index, final Map map) {
		this.loader = loader;
		this.viewer = viewer;
		this.deque = deque;
		this.first = first;
		this.second = second;
		this.third = third;
		this.ints = ints;
		this.index = index;
		this.map = map;
		this.kind = 1;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			// Passes the arguments in the first constructor's order, with the viewer first and the
			// loader last.
			MapViewerPrewarm.lambda$run$9(viewer, deque, first, second, third, ints, index, map, loader);
			break;
		// Reached only when the second constructor built the task, so the deque field always holds
		// the ArrayDeque it was given.
		default:
			MapViewerPrewarm.lambda$drainIdleForSlot$10(loader, viewer, (ArrayDeque) deque, first, second, third, ints, index, map);
			break;
		}
	}
}
