/*
 * Every branch calls a static method that takes no arguments, so instances differ only by their
 * tag. Tags 0 to 5 call MapViewerPrewarm, and any other value calls SimulationClassPrewarm.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

/**
 * Load task without captures; the kind tag selects which no-argument prewarm body runs.
 */
public final class MapViewerPrewarmSimpleTask implements War3MapViewer.LoadMapTask {
	private final byte kind;

	public MapViewerPrewarmSimpleTask(final byte kind) {
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$prewarmSentinels$18();
			break;
		case 1:
			MapViewerPrewarm.lambda$prewarmSentinels$20();
			break;
		case 2:
			MapViewerPrewarm.lambda$run$21();
			break;
		case 3:
			MapViewerPrewarm.lambda$run$22();
			break;
		case 4:
			MapViewerPrewarm.lambda$run$23();
			break;
		case 5:
			MapViewerPrewarm.lambda$run$24();
			break;
		// Catches negative tags as well as those above 5.
		default:
			SimulationClassPrewarm.lambda$buildPrewarmTasks$25();
			break;
		}
	}
}
