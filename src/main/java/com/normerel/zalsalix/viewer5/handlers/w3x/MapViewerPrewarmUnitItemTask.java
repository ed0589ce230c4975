package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitTypeData;

/**
 * Load task capturing the viewer, unit type data, item type data and an id; the kind tag selects
 * which MapViewerPrewarm body receives them.
 */
public final class MapViewerPrewarmUnitItemTask implements War3MapViewer.LoadMapTask {
	private final War3MapViewer viewer;
	private final RenderUnitTypeData unitData;
	private final RenderItemTypeData itemData;
	private final War3ID id;
	private final byte kind;

	public MapViewerPrewarmUnitItemTask(final War3MapViewer viewer, final RenderUnitTypeData unitData,
			final RenderItemTypeData itemData, final War3ID id, final byte kind) {
		this.viewer = viewer;
		this.unitData = unitData;
		this.itemData = itemData;
		this.id = id;
		this.kind = kind;
	}

	@Override
	public void run() {
		// Both bodies get the same four captured values in the same order. Only kind 0 reaches the
		// $2 body, every other byte the $3 body. No argument is checked for null here.
		switch (kind) {
		case 0:
			MapViewerPrewarm.lambda$prewarmUnitItems$2(viewer, unitData, itemData, id);
			break;
		default:
			MapViewerPrewarm.lambda$prewarmUnitItems$3(viewer, unitData, itemData, id);
			break;
		}
	}
}
