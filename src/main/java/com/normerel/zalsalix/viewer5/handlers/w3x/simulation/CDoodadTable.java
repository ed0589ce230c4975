package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.w3x.doo.Doodad;
import com.normerel.zalsalix.util.War3ID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The map's shown doodads turned into simulation records.
 *
 * <p>Each entry carries its placement and the ground slope under it, computed once when the table is
 * built.
 */
public final class CDoodadTable {
	private static final int SHOWN_FLAG = 0x2;

	/**
	 * How far along the ground each side of the slope sample sits from the doodad's centre.
	 */
	private static final float SAMPLE_RADIUS = 4f;

	private final List<Entry> entries;

	private CDoodadTable(final List<Entry> entries) {
		this.entries = entries;
	}

	/**
	 * Builds the table from the map's doodads. Only shown doodads whose type has a footprint (maximum
	 * pitch and roll) are kept.
	 *
	 * @param footprintLookup gives the maximum pitch and roll for a doodad type, or null to skip it
	 * @param terrainData the ground to measure slopes on; null leaves every entry level
	 */
	public static CDoodadTable build(final List<Doodad> doodads, final Function<War3ID, float[]> footprintLookup,
			final CTerrainData terrainData) {
		final List<Entry> entries = new ArrayList<>();
		for (final Doodad doodad : doodads) {
			// Hidden doodads get no entry, so table indices count only kept doodads and need not
			// match their position in the map's list.
			if ((doodad.getFlags() & SHOWN_FLAG) == 0) {
				continue;
			}
			final float[] footprint = footprintLookup.apply(doodad.getId());
			if (footprint == null) {
				continue;
			}
			// The footprint array must hold at least two values: maximum pitch first, then maximum
			// roll.
			entries.add(new Entry(doodad, footprint[0], footprint[1], terrainData));
		}
		return new CDoodadTable(Collections.unmodifiableList(entries));
	}

	public static CDoodadTable empty() {
		return new CDoodadTable(Collections.emptyList());
	}

	public Entry get(final int index) {
		// An index outside the table yields null rather than throwing.
		if ((index < 0) || (index >= this.entries.size())) {
			return null;
		}
		return this.entries.get(index);
	}

	public int size() {
		return this.entries.size();
	}

	/**
	 * Immutable placement of one doodad, with the ground slope under it.
	 */
	public static final class Entry {
		public final War3ID typeId;
		public final int variation;
		public final float x;
		public final float y;
		public final float z;
		public final float scaleX;
		public final float scaleY;
		public final float scaleZ;
		public final float yaw;

		/**
		 * The ground slope along the doodad's facing, in radians, clamped to the type's maximum pitch.
		 */
		public final float pitch;

		/**
		 * The ground slope across the doodad's facing, in radians, clamped to the type's maximum roll.
		 */
		public final float roll;

		private Entry(final Doodad doodad, final float maxPitch, final float maxRoll, final CTerrainData terrainData) {
			final float[] location = doodad.getLocation();
			final float[] scale = doodad.getScale();
			this.typeId = doodad.getId();
			this.variation = doodad.getVariation();
			this.x = location[0];
			this.y = location[1];
			this.z = location[2];
			this.scaleX = scale[0];
			this.scaleY = scale[1];
			this.scaleZ = scale[2];
			this.yaw = doodad.getAngle();
			this.pitch = tilt(terrainData, this.x, this.y, this.yaw, maxPitch);
			// Turning the sample line a quarter turn from the facing measures the slope across it.
			this.roll = tilt(terrainData, this.x, this.y, this.yaw + (float) (Math.PI / 2), maxRoll);
		}

		private static float tilt(final CTerrainData terrainData, final float x, final float y,
				final float yaw, final float max) {
			// Without terrain there is no slope to measure.
			if (terrainData == null) {
				return 0f;
			}
			// StrictMath gives bit-identical results on every JVM, so every machine computes the
			// same tilt.
			final float offsetX = (float) StrictMath.cos(yaw) * SAMPLE_RADIUS;
			final float offsetY = (float) StrictMath.sin(yaw) * SAMPLE_RADIUS;
			final float rise = terrainData.getGroundZ(x + offsetX, y + offsetY)
					- terrainData.getGroundZ(x - offsetX, y - offsetY);
			// The slope spans both samples, 2 × SAMPLE_RADIUS = 8 units. A rise of 8 gives
			// atan2(8, 8) ≈ 0.785 rad, which a maximum of 0.5 clamps to 0.5; downhill clamps to
			// -0.5 likewise.
			return Math.max(-max, Math.min(max, (float) StrictMath.atan2(rise, SAMPLE_RADIUS * 2f)));
		}
	}
}
