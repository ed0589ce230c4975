/*
 * Places a model instance for a terrain doodad at its cell: the cell indices times 128, plus the
 * terrain's centre offset, give x and y, and the ground height there gives z. When no model is
 * passed, the model is loaded by path, and if that fails the instance stays null. The table row
 * and pathing image are only held for callers.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;

/**
 * A terrain doodad of the map (a cliff or bridge model of its own) as the world shows it: its
 * model at its cell of the terrain, which takes the place of the ground that its pathing image
 * covers.
 */
public class TerrainDoodad {
	/** The doodad's model instance; null when its model does not load. */
	public final MdxComplexInstance instance;
	private final GameObject row;
	private final ArgbImage pathingMap;

	public TerrainDoodad(final War3MapViewer viewer, final MdxModel model, final String modelPath,
			final GameObject row, final com.normerel.zalsalix.parsers.w3x.doo.TerrainDoodad doodad,
			final ArgbImage pathingMap) {
		this.row = row;
		this.pathingMap = pathingMap;
		// A model passed in takes precedence; the path is used only when model is null.
		final MdxModel shown = model != null ? model : viewer.loadWaitingModelMdx(modelPath);
		final int[] cell = doodad.getLocation();
		if (shown != null) {
			this.instance = (MdxComplexInstance) shown.addInstance();
			// Example: cell (3, 5) with centre offset (-512, -512) lands at (-128, 128).
			this.instance.setLocation((cell[0] * 128f) + viewer.terrain.centerOffset[0],
					(cell[1] * 128f) + viewer.terrain.centerOffset[1],
					viewer.terrain.getGroundHeight((cell[0] * 128f) + viewer.terrain.centerOffset[0],
							(cell[1] * 128f) + viewer.terrain.centerOffset[1]));
			// Without a world scene the instance is still created but is not added to any scene.
			if (viewer.worldScene != null) {
				this.instance.setScene(viewer.worldScene);
			}
		}
		else {
			this.instance = null;
		}
	}

	public GameObject getRow() {
		return this.row;
	}

	/** The image of the ground that the doodad takes the place of; null for none. */
	public ArgbImage getPathingMap() {
		return this.pathingMap;
	}
}
