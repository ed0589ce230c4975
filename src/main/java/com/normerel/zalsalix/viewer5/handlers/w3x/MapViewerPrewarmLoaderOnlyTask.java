/*
 * Wraps a single loader so that one of fifteen no-argument steps can be queued as a load task.
 * Kind 0 calls a static MapViewerPrewarm body with the loader; kinds 1 to 13 and the default call
 * instance methods on the loader itself.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.io.IOException;

/**
 * Load task capturing only the {@link War3MapViewer.MapLoader}; kind 0 runs a MapViewerPrewarm
 * body, every other kind a step of the loader itself.
 */
public final class MapViewerPrewarmLoaderOnlyTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer.MapLoader loader;
	private final byte kind;

	public MapViewerPrewarmLoaderOnlyTask(final War3MapViewer.MapLoader loader, final byte kind) {
		this.loader = loader;
		this.kind = kind;
	}

	@Override
	public void run() throws IOException {
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$buildPrewarmTasks$4(loader);
			break;
		case 1:
			loader.lambda$load$8();
			break;
		case 2:
			loader.lambda$setLoadMapTasks$2();
			break;
		case 3:
			loader.runLoadStep();
			break;
		case 4:
			loader.lambda$prewarmExtendedWarLocations$7();
			break;
		case 5:
			loader.lambda$prewarmExtendedWarmOne$6();
			break;
		case 6:
			loader.lambda$prewarmPoolScab$8();
			break;
		case 7:
			loader.lambda$prewarmAuriVariants$9();
			break;
		case 8:
			loader.lambda$prewarmXiMeshRefs$10();
			break;
		case 9:
			loader.lambda$prewarmAnimalOverrides$11();
			break;
		case 10:
			loader.lambda$prewarmEnchantedGround$12();
			break;
		case 11:
			loader.lambda$prewarmEffectPotholes$13();
			break;
		case 12:
			loader.lambda$prewarmNorthernResearch$14();
			break;
		case 13:
			loader.lambda$prewarmLichTriers$15();
			break;
		// Every tag outside 0 to 13, including negative byte values, lands here, so an unknown tag
		// runs the sentinels step instead of failing.
		default:
			loader.lambda$prewarmSentinels$16();
			break;
		}
	}
}
