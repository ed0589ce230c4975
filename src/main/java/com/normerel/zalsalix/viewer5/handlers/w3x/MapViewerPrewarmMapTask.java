/*
 * Keeps three untyped slots and casts them only inside run. A mismatch between the tag and the
 * values supplied therefore shows up as a ClassCastException when the task runs, not when it is
 * built.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Load task holding three captured values; the kind tag decides how they are cast and which body
 * receives them. Kind 3 hands the map info and map to the loader.
 */
public final class MapViewerPrewarmMapTask implements War3MapViewer.LoadMapTask {
	private final Object first;
	private final Object second;
	private final Object third;
	private final byte kind;

	public MapViewerPrewarmMapTask(final Object first, final Object second, final Object third, final byte kind) {
		this.first = first;
		this.second = second;
		this.third = third;
		this.kind = kind;
	}

	/**
	 * Puts the loader in the third slot, the map info in the first and the map chunks in the
	 * second, matching the casts in the default branch.
	 */
	public MapViewerPrewarmMapTask(final War3MapViewer.MapLoader loader, final War3MapW3i mapInfo,
			final War3Map mapChunks) {
		this.third = loader;
		this.first = mapInfo;
		this.second = mapChunks;
		// Any tag other than 0 to 2 reaches the default branch; 3 is simply the value this
		// constructor picks.
		this.kind = 3;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$configureAndRunRuntimeObjectData$12((War3MapViewer) first, (ArrayDeque) second,
					(War3MapViewer.MapLoader) third);
			break;
		case 1:
			MapViewerPrewarm.lambda$buildPrewarmTasks$5((War3MapViewer) first, (String) second,
					(MapScriptScans) third);
			break;
		case 2:
			MapViewerPrewarm.lambda$prepareHandlersAndLoad$7((War3MapViewer) first, (Deque) second,
					(War3MapViewer.MapLoader) third);
			break;
		// The general constructor also ends up here when given a tag above 2 or a negative one. In
		// that case it must supply map info, a map and a loader in these slots.
		default:
			((War3MapViewer.MapLoader) third).lambda$load$6((War3MapW3i) first, (War3Map) second);
			break;
		}
	}
}
