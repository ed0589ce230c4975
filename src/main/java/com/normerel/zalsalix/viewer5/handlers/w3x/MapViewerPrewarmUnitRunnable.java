/*
 * Holds one untyped slot that run casts according to the tag. The first constructor expects tags 0
 * to 2, since the default branch casts the slot to Map.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitTypeData;

import java.util.Map;

/**
 * Runnable capturing the viewer, an id and either unit type data (kinds 0 to 2) or a map
 * (kind 3); the kind tag selects which MapViewerPrewarm body receives them.
 */
public final class MapViewerPrewarmUnitRunnable implements Runnable {
	private final byte kind;
	private final War3MapViewer viewer;
	private final War3ID id;
	private final Object value;

	public MapViewerPrewarmUnitRunnable(final War3MapViewer viewer, final RenderUnitTypeData unitData, final War3ID id,
			final byte kind) {
		this.viewer = viewer;
		this.id = id;
		this.value = unitData;
		this.kind = kind;
	}

	/**
	 * The only path that stores a Map in the slot, and it always pairs that Map with tag 3.
	 */
	public MapViewerPrewarmUnitRunnable(final War3MapViewer viewer, final War3ID id, final Map value) {
		// Fixed at 3, although any value outside 0 to 2 would reach the same default branch.
		this.kind = 3;
		this.viewer = viewer;
		this.id = id;
		this.value = value;
	}

	@Override
	public void run() {
		switch (kind) {
		case 0:
			// Tags 0 and 1 send the same viewer, unit data and id to two different
			// prewarmUnitItems bodies.
			MapViewerPrewarm.lambda$prewarmUnitItems$4(viewer, (RenderUnitTypeData) value, id);
			break;
		case 1:
			MapViewerPrewarm.lambda$prewarmUnitItems$5(viewer, (RenderUnitTypeData) value, id);
			break;
		case 2:
			MapViewerPrewarm.lambda$prewarmUnitAbilityItems$6(viewer, (RenderUnitTypeData) value, id);
			break;
		default:
			// Unlike the unit-data branches, which pass the data before the id, this call passes
			// the id before the map.
			MapViewerPrewarm.lambda$prewarmUnitAbilityItems$7(viewer, id, (Map) value);
			break;
		}
	}
}
