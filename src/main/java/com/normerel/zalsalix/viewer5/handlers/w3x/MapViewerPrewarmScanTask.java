/*
 * Captures the same four values under both constructors, which differ only in parameter order. The
 * order a caller uses decides which of two buildPrewarmTasks bodies runs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * Load task capturing the viewer, the script scans, a collected set and the loader; the
 * constructor used decides which MapViewerPrewarm body runs.
 */
public final class MapViewerPrewarmScanTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer viewer;
	private final LinkedHashSet set;
	private final MapScriptScans scans;
	private final War3MapViewer.MapLoader loader;
	private final byte kind;

	public MapViewerPrewarmScanTask(final War3MapViewer viewer, final LinkedHashSet set, final MapScriptScans scans,
			final War3MapViewer.MapLoader loader) {
		this.viewer = viewer;
		this.set = set;
		this.scans = scans;
		this.loader = loader;
		this.kind = 0;
	}

	/**
	 * Set and scans are swapped compared with the first constructor. Because their types differ,
	 * overload resolution picks a constructor from argument order alone.
	 */
	public MapViewerPrewarmScanTask(final War3MapViewer viewer, final MapScriptScans scans,
			final LinkedHashSet set, final War3MapViewer.MapLoader loader) {
		this.viewer = viewer;
		this.scans = scans;
		this.set = set;
		this.loader = loader;
		this.kind = 1;
	}

	@Override
	public void run() throws IOException {
		// Both bodies receive viewer, scans, set and loader in that order, whichever constructor
		// built the task.
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$buildPrewarmTasks$0(viewer, scans, set, loader);
			break;
		default:
			MapViewerPrewarm.lambda$buildPrewarmTasks$2(viewer, scans, set, loader);
			break;
		}
	}
}
