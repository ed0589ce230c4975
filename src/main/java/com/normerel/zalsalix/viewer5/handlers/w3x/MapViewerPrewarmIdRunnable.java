package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.War3ID;

/**
 * Runnable capturing the viewer and a War3ID; the kind tag selects which MapViewerPrewarm body
 * receives them.
 */
public final class MapViewerPrewarmIdRunnable implements Runnable {
	private final War3MapViewer viewer;
	private final War3ID id;
	private final byte kind;

	public MapViewerPrewarmIdRunnable(final War3MapViewer viewer, final War3ID id, final byte kind) {
		this.viewer = viewer;
		this.id = id;
		this.kind = kind;
	}

	@Override
	public void run() {
		// Kinds 0 and 1 are explicit. Any other byte runs the prewarmUnitMatrix body, so an
		// unknown kind never fails here.
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$prewarmWithDefaultTeamColor$9(viewer, id);
			break;
		case 1:
			MapViewerPrewarm.lambda$prewarmUnitItems$1(viewer, id);
			break;
		default:
			MapViewerPrewarm.lambda$prewarmUnitMatrix$0(viewer, id);
			break;
		}
	}
}
