package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.io.IOException;

/**
 * Load task capturing the viewer, the script scans and the loader; the kind tag selects which
 * MapViewerPrewarm body receives them.
 */
public final class MapViewerPrewarmScansTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer viewer;
	private final MapScriptScans scans;
	private final War3MapViewer.MapLoader loader;
	private final byte kind;

	public MapViewerPrewarmScansTask(final War3MapViewer viewer, final MapScriptScans scans,
			final War3MapViewer.MapLoader loader, final byte kind) {
		this.viewer = viewer;
		this.scans = scans;
		this.loader = loader;
		this.kind = kind;
	}

	@Override
	public void run() throws IOException {
		// Kind 0 runs the $1 body and any other kind the $3 body. An IOException from either
		// passes to the caller of run.
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$buildPrewarmTasks$1(viewer, scans, loader);
			break;
		default:
			MapViewerPrewarm.lambda$buildPrewarmTasks$3(viewer, scans, loader);
			break;
		}
	}
}
