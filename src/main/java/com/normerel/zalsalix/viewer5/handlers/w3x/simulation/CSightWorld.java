package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * {@link CFogMaskSettings} plus the terrain reads used for sight checks.
 */
public interface CSightWorld extends CFogMaskSettings {
	int getTerrainHeight(float x, float y);

	/**
	 * True where the terrain at this position is flagged romp.
	 */
	boolean isTerrainRomp(float x, float y);

	/**
	 * Whether the cell at this position is covered by water.
	 */
	boolean isTerrainWater(float x, float y);
}
