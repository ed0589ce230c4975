package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;

import java.io.IOException;

/**
 * Load task holding one captured value: kinds 0 and 1 pass it as the viewer to a MapViewerPrewarm
 * body, any other kind runs it as a runtime object data step.
 */
public final class MapViewerPrewarmValueTask implements War3MapViewer.LoadMapTask {
	private final Object value;
	private final byte kind;

	/**
	 * Kinds 0 and 1 need a War3MapViewer as value. Any other kind needs a
	 * Warcraft3MapRuntimeObjectData.Step, or run throws ClassCastException.
	 */
	public MapViewerPrewarmValueTask(final Object value, final byte kind) {
		this.value = value;
		this.kind = kind;
	}

	@Override
	public void run() throws IOException {
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$collectInventoryUseCueLabels$3((War3MapViewer) value);
			break;
		case 1:
			MapViewerPrewarm.lambda$collectWottoActivationCueLabels$5((War3MapViewer) value);
			break;
		default:
			((Warcraft3MapRuntimeObjectData.Step) value).run();
			break;
		}
	}
}
