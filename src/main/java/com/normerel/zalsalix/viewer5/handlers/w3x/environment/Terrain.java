package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainData;

/**
 * The map's terrain as the world viewer places things on it. Only its ground height is here so
 * far, read from the map's terrain data (with the deformations that scripts make); the drawing of
 * the ground, cliffs, water and splats is left to the terrain renderer, which is not in the build.
 */
public class Terrain {
	private final CTerrainData terrainData;

	public Terrain(final CTerrainData terrainData) {
		this.terrainData = terrainData;
	}

	/** The height of the ground, without water, at the world point; 0 off the map. */
	public float getGroundHeight(final float x, final float y) {
		return this.terrainData.getGroundZ(x, y);
	}
}
