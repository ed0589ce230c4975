package com.normerel.zalsalix.viewer5.handlers.w3x;

/**
 * Load task capturing the viewer and one String; the kind tag selects which MapViewerPrewarm
 * body receives them.
 */
public final class MapViewerPrewarmLabelTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer viewer;
	private final String label;
	private final byte kind;

	public MapViewerPrewarmLabelTask(final War3MapViewer viewer, final String label, final byte kind) {
		this.viewer = viewer;
		this.label = label;
		this.kind = kind;
	}

	@Override
	public void run() {
		// Kind 0 runs the $5 body. Every other byte, including negative values, falls through to
		// the $6 body.
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$prewarmMapEnvironmentExtras$5(viewer, label);
			break;
		default:
			MapViewerPrewarm.lambda$prewarmMapEnvironmentExtras$6(viewer, label);
			break;
		}
	}
}
