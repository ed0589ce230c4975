package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;

import java.io.IOException;

/**
 * Load task capturing the loader and one more value: the viewer for kind 0, a runtime object data
 * loading for kind 1, another load task otherwise.
 */
public final class MapViewerPrewarmLoaderTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer.MapLoader loader;
	private final Object value;
	private final byte kind;

	/**
	 * The value must match the kind: War3MapViewer for 0, Warcraft3MapRuntimeObjectData.Loading
	 * for 1, a LoadMapTask otherwise. The cast in run fails on a mismatch.
	 */
	public MapViewerPrewarmLoaderTask(final War3MapViewer.MapLoader loader,
			final Object value, final byte kind) {
		this.loader = loader;
		this.value = value;
		this.kind = kind;
	}

	/**
	 * Shorthand that always builds kind 0.
	 */
	public MapViewerPrewarmLoaderTask(final War3MapViewer viewer, final War3MapViewer.MapLoader loader) {
		this.value = viewer;
		this.kind = 0;
		this.loader = loader;
	}

	@Override
	public void run() throws IOException {
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$prewarmWorldspawnQuarantineSkip$4((War3MapViewer) value, loader);
			break;
		case 1:
			loader.lambda$setLoadMapTasks$3((Warcraft3MapRuntimeObjectData.Loading) value);
			break;
		default:
			loader.lambda$setLoadMapTasks$5((War3MapViewer.LoadMapTask) value);
			break;
		}
	}
}
