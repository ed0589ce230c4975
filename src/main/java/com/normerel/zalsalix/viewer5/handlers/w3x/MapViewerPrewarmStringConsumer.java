package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.War3ID;

import java.util.function.Consumer;

/**
 * Consumer capturing the viewer; the kind tag selects which MapViewerPrewarm body receives the
 * accepted value (a War3ID for kind 1, a String otherwise).
 */
public final class MapViewerPrewarmStringConsumer implements Consumer {
	private final War3MapViewer viewer;
	private final byte kind;

	public MapViewerPrewarmStringConsumer(final War3MapViewer viewer, final byte kind) {
		this.viewer = viewer;
		this.kind = kind;
	}

	@Override
	public void accept(final Object value) {
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$prewarmMapSoundLabels$7(viewer, (String) value);
			break;
		case 1:
			MapViewerPrewarm.lambda$prewarmWithDefaultTeamColor$3(viewer, (War3ID) value);
			break;
		case 2:
			MapViewerPrewarm.lambda$prewarmEnumeratedModels$19(viewer, (String) value);
			break;
		default:
			MapViewerPrewarm.lambda$prewarmEnumeratedMdlModels$25(viewer, (String) value);
			break;
		}
	}
}
