/*
 * Builds the render and simulation objects for a map's doodads, destructables and terrain doodads,
 * and answers later run-time queries on them. queueDoodadsAndDestructibles drives loading through
 * the loader in three chained stages: first each flagged map doodad, then each terrain doodad,
 * then a finish task that builds the doodad table and flyer heights and sets the ready flags.
 * createDestructableOrDoodad picks, per type id, between createDoodad and createNewDestructable,
 * which register their results in the viewer's shared lists, pathing grid, shadows and walkable
 * tree. The remaining helpers compute facings, pathing rotations, rotated bounds and grid-snapped
 * placement, or visit placed doodads by area or radius.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.normerel.zalsalix.parsers.w3x.doo.Doodad;
import com.normerel.zalsalix.parsers.w3x.doo.War3MapDoo;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.tga.TgaFile;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.BuildingShadow;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDoodadTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Doodad and destructable creation, flyer-height map construction and the
 * doodad load stage of a map.
 */
final class MapViewerDoodads {
	// Number of destructable-flagged map doodads at or above which doodads are
	// created lazily.
	private static final int LAZY_DOODADS_FROM = 8000;

	private MapViewerDoodads() {
	}

	/**
	 * Reads the fixedRot tag as degrees; a value of 0 or more overrides the given angle, so "270"
	 * returns about 4.712 radians. A missing, empty, negative or unparsable tag returns
	 * orientationSkewAmount unchanged, which callers pass in radians.
	 */
	public static float getDestructableFacing(final GameObject unit, final float orientationSkewAmount) {
		final String fixedRotText = unit.readSLKTag("fixedRot");
		if ((fixedRotText != null) && !fixedRotText.isEmpty()) {
			try {
				final float fixedRotAngle = Float.parseFloat(fixedRotText.trim());
				if (fixedRotAngle >= 0f) {
					return (float) Math.toRadians(fixedRotAngle);
				}
			}
			catch (final NumberFormatException e) {
				// ignore
			}
		}
		return orientationSkewAmount;
	}

	/**
	 * Collects one rectangle with a fly height per living, non-doodad destructable type that has a
	 * positive flyH and a pathing map, then hands them to the terrain.
	 */
	private static void buildFlyerHeights(final War3MapViewer viewer, final Warcraft3MapRuntimeObjectData objectData,
			final List<Doodad> destructables) {
		final List<float[]> flyerHeightArguments = new ArrayList<>();
		for (final Doodad destructable : destructables) {
			// Dead destructables add no flyer height. A type id found in the doodad table is also
			// skipped, matching createDestructableOrDoodad, where the doodad table wins.
			if (destructable.getLife() <= 0) {
				continue;
			}
			final War3ID destructableId = destructable.getId();
			if (objectData.getDoodads().get(destructableId) != null) {
				continue;
			}
			final GameObject destructableUnit = objectData.getDestructibles().get(destructableId);
			if (destructableUnit == null) {
				continue;
			}
			final float flyHeight = destructableUnit.readSLKTagFloat("flyH");
			final ArgbImage pathMap = flyHeight > 0 ? viewer.getDestructablePathingPixelMap(destructableUnit) : null;
			if (pathMap == null) {
				continue;
			}
			final float facing = getDestructableFacing(destructableUnit, destructable.getAngle());
			final int pathingRotation = getPathingRotation(facing);
			// At 90 or 270 degrees the pathing map lies on its side, so its width and height swap.
			final boolean transpose = pathingRotation == 90 || pathingRotation == 270;
			// Each pathing pixel is 32 world units, so the pixel count times 16 is half the
			// extent. For example, a 4x2 map turned 90 degrees gives a half width of 32 and a half
			// height of 64.
			final float halfWidth = (transpose ? pathMap.getHeight() : pathMap.getWidth()) * 16;
			final float halfHeight = (transpose ? pathMap.getWidth() : pathMap.getHeight()) * 16;
			final float[] xy = destructable.getLocation();
			final float x = xy[0];
			final float y = xy[1];
			final float x0 = x - halfWidth;
			final float y0 = y - halfHeight;
			final float x1 = x + halfWidth;
			final float y1 = y + halfHeight;
			flyerHeightArguments.add(new float[] { x0, y0, x1, y1, flyHeight });
		}
		// The defaults of 6 and 3 apply only when the misc data holds no FlyerMap entry. If the
		// entry exists, both of its fields replace the defaults.
		int maximizeRadius = 6;
		int smoothLevels = 3;
		final HashedGameObject flyerMap = viewer.miscData.get("FlyerMap");
		if (flyerMap != null) {
			maximizeRadius = flyerMap.getFieldValue("MaximizeRadius");
			smoothLevels = flyerMap.getFieldValue("SmoothLevels");
		}
		viewer.terrain.buildFlyerHeights(maximizeRadius, smoothLevels, flyerHeightArguments);
	}

	/**
	 * Recreates a destructable from a saved record at its stored z. The last entry of
	 * viewer.createdDestructables is then swapped for the saved record, so that list holds the
	 * saved values rather than whatever the render controller stored.
	 */
	public static CDestructable createDestructableForSavedGame(final War3MapViewer viewer,
			final War3MapViewer.CreatedDestructable createdDestructable) {
		final CDestructable simulationDestructable = viewer.simulation.getSimulationRenderController()
				.createDestructableZ(new War3ID(createdDestructable.typeId), createdDestructable.x,
						createdDestructable.y, createdDestructable.z, createdDestructable.facing,
						createdDestructable.scale, createdDestructable.variation);
		viewer.createdDestructables.remove(viewer.createdDestructables.size() - 1);
		viewer.createdDestructables.add(createdDestructable);
		return simulationDestructable;
	}

	/**
	 * A type id present in the doodad table always becomes a doodad, even if it is also a
	 * destructible. An id in neither table creates nothing and reports nothing.
	 */
	public static void createDestructableOrDoodad(final War3MapViewer viewer, final War3ID destructableId,
			final Warcraft3MapRuntimeObjectData objectData, final int variation, final float[] location, final float angle,
			final short life, final float[] scale) {
		final GameObject doodadObject = objectData.getDoodads().get(destructableId);
		if (doodadObject == null) {
			final GameObject destructibleObject = objectData.getDestructibles().get(destructableId);
			if (destructibleObject != null) {
				createNewDestructable(viewer, destructableId, destructibleObject, variation, location, angle, life,
						scale);
			}
		}
		else {
			createDoodad(viewer, doodadObject, variation, location, angle, scale);
		}
	}

	/**
	 * Builds one doodad, lazily when the map was flagged as large. Only eagerly built doodads also
	 * go to pendingDoodads, while every doodad joins the doodads and decals lists.
	 */
	public static void createDoodad(final War3MapViewer viewer, final GameObject unit, final int variation,
			final float[] location, final float angle, final float[] scale) {
		final MdxModel model = getDoodadModel(viewer, variation, unit);
		final float maxPitch = unit.readSLKTagFloat("maxPitch");
		final float maxRoll = unit.readSLKTagFloat("maxRoll");
		final float defScale = unit.readSLKTagFloat("defScale");
		final RenderDoodad doodad;
		if (viewer.lazyDoodads) {
			// Large map: create the doodad lazily.
			doodad = RenderDoodad.createLazy(viewer, model, unit, location, scale, angle, maxPitch, maxRoll, defScale,
					variation);
		}
		else {
			doodad = new RenderDoodad(viewer, model, unit, location, scale, angle, maxPitch, maxRoll, defScale,
					variation);
		}
		// The type's defScale is applied on top of the placed scale after construction.
		doodad.instance.uniformScale(defScale);
		doodad.enableLazyClock();
		viewer.doodads.add(doodad);
		if (!viewer.lazyDoodads) {
			viewer.pendingDoodads.add(doodad);
		}
		viewer.decals.add(doodad);
	}

	/**
	 * Creates the simulation destructable first, then its render peer, and wires up the model,
	 * shadow, both pathing overlays and, for walkable types, the walkable-objects tree.
	 */
	public static RenderDestructable createNewDestructable(final War3MapViewer viewer,
			final War3ID typeId, final GameObject row, final int variation, final float[] location,
			final float angle, final short life, final float[] scale) {
		final float facing = getDestructableFacing(row, angle);
		final boolean walkable = row.readSLKTagBoolean("walkable");
		final MdxModel model;
		if (row.readSLKTagBoolean("noRender") && !walkable) {
			// Unrendered, non-walkable destructables get no model.
			model = viewer.emptyModel();
		}
		else {
			// Non-walkable destructables may have their model load deferred in game, while
			// walkable ones load without deferral; their model bounds are read further down. The
			// finally block restores the previous flag even if loading throws.
			final boolean oldDeferModelLoadsInGameState = viewer.setDeferModelLoadsInGame(!walkable);
			try {
				model = getDoodadModel(viewer, variation, row);
			}
			finally {
				viewer.setDeferModelLoadsInGame(oldDeferModelLoadsInGameState);
			}
		}
		final MdxModel portraitModel = viewer.loadWaitingModelMdx(row.readSLKTag("portraitmodel"));
		final boolean pending = model.isPending();
		final float maxPitch = row.readSLKTagFloat("maxPitch");
		final float maxRoll = row.readSLKTagFloat("maxRoll");
		final String shadowPath = row.readSLKTag("shadow");
		final String baseShadowPath;
		final BuildingShadow shadow;
		// A null, empty, "_" or "none" (any case) shadow path means no shadow.
		if ((shadowPath != null) && (shadowPath.length() > 0) && !"_".equals(shadowPath)
				&& !"none".equalsIgnoreCase(shadowPath)) {
			// While the model is still pending, the path is handed to RenderDestructable as
			// baseShadowPath instead of being placed now.
			if (pending) {
				// the shadow is added once the model has loaded
				shadow = null;
				baseShadowPath = shadowPath;
			}
			else {
				baseShadowPath = null;
				// The shared shadow projection is forced for walkable types and for models that
				// cast no scene shadow at this z scale.
				final boolean forceSharedProjection = walkable
						|| !viewer.dynamicShadowManager.castsSceneShadow(model, scale[2]);
				shadow = viewer.terrain.addShadow(shadowPath, location[0], location[1], forceSharedProjection);
			}
		}
		else {
			baseShadowPath = null;
			shadow = null;
		}
		// Both the living and the death pathing overlays are created up front, and only the one
		// matching the initial life is added. The simulation object receives both, so it can
		// switch between them.
		final ArgbImage pathmap = viewer.getDestructablePathingPixelMap(row);
		final PathingGrid.RemovablePathingMapInstance pathingInstance;
		if (pathmap != null) {
			pathingInstance = viewer.terrain.pathingGrid.createRemovablePathingOverlayTexture(location[0], location[1],
					getPathingRotation(facing), pathmap);
			if (life > 0) {
				pathingInstance.add();
			}
		}
		else {
			pathingInstance = null;
		}
		final ArgbImage pathmapdeath = viewer.getDestructablePathingDeathPixelMap(row);
		final PathingGrid.RemovablePathingMapInstance deathPathingInstance;
		if (pathmapdeath != null) {
			deathPathingInstance = viewer.terrain.pathingGrid.createRemovablePathingOverlayTexture(location[0],
					location[1], getPathingRotation(facing), pathmapdeath);
			if (life <= 0) {
				deathPathingInstance.add();
			}
		}
		else {
			deathPathingInstance = null;
		}
		CDestructable createdDestructable = viewer.simulation.internalCreateDestructable(
				War3ID.fromString(row.getId()), location[0], location[1], pathingInstance, deathPathingInstance);
		// Map life is a percentage of the type's full life; for example, 50 with a full life of
		// 500 sets 250.
		createdDestructable.setLife(viewer.simulation, (life / 100.0f) * createdDestructable.getLife());
		final RenderDestructable destructable = new RenderDestructable(viewer, model, portraitModel, row, location,
				scale, facing, 1.0f, maxPitch, maxRoll, (float) life, shadow, baseShadowPath, pending, true,
				createdDestructable, variation);
		// Walkable destructables are indexed by their rotated footprint. A model without bounds
		// falls back to a 20 by 20 box centred on the origin.
		if (walkable) {
			final BoundingBox boundingBox = model.bounds.getBoundingBox();
			final BoundingBox localBounds = boundingBox == null
					? new BoundingBox(new Vector3(-10, -10, 0), new Vector3(10, 10, 0))
					: boundingBox;
			final Rectangle destructableRect = getRotatedBoundingBox(viewer, location[0], location[1], facing,
					localBounds);
			viewer.walkableObjectsTree.add(destructable.instance, destructableRect);
			destructable.walkableBounds = destructableRect;
		}
		viewer.widgets.add(destructable);
		viewer.decals.add(destructable);
		viewer.destructableToRenderPeer.put(createdDestructable, destructable);
		return destructable;
	}

	/**
	 * When r is given, every doodad of the type inside it is visited, and radius and once are
	 * ignored. Otherwise doodads within radius are visited, or with once only the nearest one.
	 * Distances are compared squared to avoid a square root.
	 */
	private static void forDoodads(final War3MapViewer viewer, final String id, final Rectangle r, final float x,
			final float y, final float radius, final boolean once, final Consumer<RenderDoodad> cancellableVisitor) {
		RenderDoodad last = null;
		float lastDist = Float.MAX_VALUE;
		for (final RenderDoodad doodad : viewer.doodads) {
			if (doodad.isOfType(id)) {
				final float locX = doodad.getX() - x;
				final float locY = doodad.getY() - y;
				final float dist = (locX * locX) + (locY * locY);
				if (r != null) {
					if (r.contains(doodad.getX(), doodad.getY())) {
						cancellableVisitor.accept(doodad);
					}
				}
				else if (dist <= (radius * radius)) {
					if (once) {
						if (dist < lastDist) {
							lastDist = dist;
							last = doodad;
						}
						// In once mode a match is only remembered here; the single nearest is
						// visited after the loop, and last stays null in rectangle mode.
						continue;
					}
					cancellableVisitor.accept(doodad);
				}
			}
		}
		if (last != null) {
			cancellableVisitor.accept(last);
		}
	}

	/**
	 * Builds the model path from the file tag, with a numeric variation suffix when numVar is
	 * above 1. The variation is clamped to numVar - 1, so variation 5 with numVar 3 gives
	 * "…2.mdx".
	 */
	public static MdxModel getDoodadModel(final War3MapViewer viewer, final int variation, final GameObject unit) {
		String modelPath = unit.readSLKTag("file");
		final int variations = unit.readSLKTagInt("numVar");
		MdxModel model;
		if ((modelPath == null) || MapViewerEffects.isNoModelPath(modelPath)) {
			model = viewer.emptyModel();
		}
		else {
			// Only a lowercase .mdx or .mdl extension is stripped, because endsWith is case
			// sensitive.
			if (modelPath.endsWith(".mdx") || modelPath.endsWith(".mdl")) {
				modelPath = modelPath.substring(0, modelPath.length() - 4);
			}
			String variationPath = variations > 1 ? modelPath + Math.min(variation, variations - 1) : modelPath;
			modelPath = modelPath + ".mdx";
			variationPath = variationPath + ".mdx";
			// A variation file inside the map archive wins; if neither candidate is in the
			// archive, the variation path is loaded through the path solver.
			if (viewer.mapMpq.has(variationPath)) {
				modelPath = variationPath;
			}
			if (viewer.mapMpq.has(modelPath)) {
				model = (MdxModel) viewer.load(modelPath, viewer.mapPathSolver, viewer.solverParams);
			}
			else {
				model = (MdxModel) viewer.load(variationPath, viewer.mapPathSolver, viewer.solverParams);
			}
		}
		return model;
	}

	/**
	 * Snaps a facing in radians to the nearest multiple of 90 degrees in [0, 360).
	 */
	public static int getPathingRotation(final float facingRadians) {
		// Degrees are rounded to whole quarter turns, and the remainder is then made non-negative.
		// For example, -1.6 radians is -91.67 degrees, which rounds to -1 quarter turn, or -90,
		// which becomes 270.
		final int snappedQuarterTurns = Math.round((float) Math.toDegrees(facingRadians) / 90f);
		final int snappedDegrees = (snappedQuarterTurns * 90) % 360;
		return ((snappedDegrees + 360) % 360);
	}

	/**
	 * Rotates the four corners of the local box about the origin by facing, using their angle and
	 * distance, and takes the axis-aligned envelope of the results. That envelope is moved to (x,
	 * y), and each side is padded to at least 1 unit around its centre. For example, a ±10 box at
	 * 45 degrees becomes about ±14.14. Z is ignored.
	 */
	public static Rectangle getRotatedBoundingBox(final War3MapViewer viewer, final float x, final float y,
			final float facing, final BoundingBox localBounds) {
		final float minX = localBounds.min.x;
		final float minY = localBounds.min.y;
		// The bounding box's max corner is rebuilt as min plus its width and height.
		final float maxX = localBounds.min.x + localBounds.getWidth();
		final float maxYCoord = localBounds.min.y + localBounds.getHeight();

		// minX,minY  : minX,maxYCoord
		// maxX,minY  : maxX,maxYCoord

		final float angleMinXMinY = (float) StrictMath.atan2(minY, minX) + facing;
		final float distanceMinXMinY = (float) StrictMath.sqrt((minY * minY + minX * minX));

		final float angleMaxXMinY = (float) StrictMath.atan2(minY, maxX) + facing;
		final float distanceMaxXMinY = (float) StrictMath.sqrt((minY * minY + maxX * maxX));

		final float angleMaxXMaxY = (float) StrictMath.atan2(maxYCoord, maxX) + facing;
		final float distanceMaxXMaxY = (float) StrictMath.sqrt((maxYCoord * maxYCoord + maxX * maxX));

		final float angleMinXMaxY = (float) StrictMath.atan2(maxYCoord, minX) + facing;
		final float distanceMinXMaxY = (float) StrictMath.sqrt((maxYCoord * maxYCoord + minX * minX));

		final double rotatedX1 = StrictMath.cos(angleMinXMinY) * distanceMinXMinY;
		final double rotatedX2 = StrictMath.cos(angleMaxXMinY) * distanceMaxXMinY;
		final double rotatedX3 = StrictMath.cos(angleMaxXMaxY) * distanceMaxXMaxY;
		final double rotatedX4 = StrictMath.cos(angleMinXMaxY) * distanceMinXMaxY;

		final double rotatedY1 = StrictMath.sin(angleMinXMinY) * distanceMinXMinY;
		final double rotatedY2 = StrictMath.sin(angleMaxXMinY) * distanceMaxXMinY;
		final double rotatedY3 = StrictMath.sin(angleMaxXMaxY) * distanceMaxXMaxY;
		final double rotatedY4 = StrictMath.sin(angleMinXMaxY) * distanceMinXMaxY;

		final float newBoundsMinX = (float) StrictMath
				.min(StrictMath.min(rotatedX1, rotatedX2), StrictMath.min(rotatedX3, rotatedX4));
		final float newBoundsMinY = (float) StrictMath
				.min(StrictMath.min(rotatedY1, rotatedY2), StrictMath.min(rotatedY3, rotatedY4));
		final float newBoundsMaxX = (float) StrictMath
				.max(StrictMath.max(rotatedX1, rotatedX2), StrictMath.max(rotatedX3, rotatedX4));
		final float newBoundsMaxY = (float) StrictMath
				.max(StrictMath.max(rotatedY1, rotatedY2), StrictMath.max(rotatedY3, rotatedY4));
		final float width = newBoundsMaxX - newBoundsMinX;
		final float paddedWidth = StrictMath.max(width, 1);
		final float loweredX = newBoundsMinX + x - ((paddedWidth - width) / 2);
		final float height = newBoundsMaxY - newBoundsMinY;
		final float paddedHeight = StrictMath.max(height, 1);
		final float loweredY = newBoundsMinY + y - ((paddedHeight - height) / 2);
		return new Rectangle(loweredX, loweredY, paddedWidth, paddedHeight);
	}

	/**
	 * Number of pathing cells of a destructable along the x axis (horizontal) or
	 * the y axis, taking its snapped facing in degrees into account.
	 */
	public static int getRotatedPathingCells(final War3MapViewer viewer, final GameObject destructableData,
			final float facing, final boolean horizontal) {
		// Types without a pathing map report 0 cells, which snapRunTimeDestructableCoordinate
		// treats as even.
		final ArgbImage pathMap = viewer.getDestructablePathingPixelMap(destructableData);
		if (pathMap == null) {
			return 0;
		}
		// The facing arrives in degrees and is converted here. fixedRot may still override it
		// before it is snapped; 90 or 270 counts as rotated, which swaps which image side is
		// returned.
		final boolean rotated = (getPathingRotation(
				getDestructableFacing(destructableData, (float) Math.toRadians(facing))) % 180) != 0;
		if (horizontal != rotated) {
			return pathMap.getWidth();
		}
		return pathMap.getHeight();
	}

	/**
	 * Snaps a run-time destructable coordinate to the 64-unit grid, shifted by half
	 * a grid step when half the pathing cell count is odd.
	 */
	public static float snapRunTimeDestructableCoordinate(final float xy, final int pathingCells) {
		// The cast truncates toward zero, so 100 gives a base of 64 and -100 gives -64. With 6
		// cells, 6/2 = 3 is odd, giving 96 or -96; with 4 cells the base is kept.
		final float xyBase = (int) (xy / 64) * 64;
		return pathingCells / 2 % 2 == 1 ? xyBase + (xy < 0 ? -32 : 32) : xyBase;
	}

	public static float snapRunTimeDestructableX(final War3MapViewer viewer, final GameObject destructableData,
			final float x, final float facing) {
		final int width = getRotatedPathingCells(viewer, destructableData, facing, true);
		return snapRunTimeDestructableCoordinate(x, width);
	}

	public static float snapRunTimeDestructableY(final War3MapViewer viewer, final GameObject destructableData,
			final float y, final float facing) {
		final int height = getRotatedPathingCells(viewer, destructableData, facing, false);
		return snapRunTimeDestructableCoordinate(y, height);
	}

	/**
	 * Loads one terrain doodad, which cuts a hole in the terrain the size of its pathing texture
	 * and keeps a model path for later loading.
	 */
	private static void loadTerrainDoodad(final War3MapViewer viewer, final Warcraft3MapRuntimeObjectData objectData,
			final com.normerel.zalsalix.parsers.w3x.doo.TerrainDoodad doodad) {
		final GameObject unit = objectData.getDoodads().get(doodad.getId());
		ArgbImage pathingMap = null;
		String modelPath = unit.readSLKTag("file");

		MdxModel model;
		if ((modelPath == null) || MapViewerEffects.isNoModelPath(modelPath)) {
			model = viewer.emptyModel();
		}
		else {
			// The model is left null here and only the path is normalised: a .mdl ending in any
			// case is removed, and .mdx is appended if missing.
			model = null;
			if (modelPath.toLowerCase(Locale.ROOT).endsWith(".mdl")) {
				modelPath = modelPath.substring(0, modelPath.length() - 4);
			}
			if (!modelPath.toLowerCase(Locale.ROOT).endsWith(".mdx")) {
				modelPath = modelPath + ".mdx";
			}
		}

		// read pathing map

		final String pathingTex = unit.readSLKTag("pathTex");
		if ((pathingTex != null) && (pathingTex.length() > 0) && !"_".equals(pathingTex)) {
			// Pathing images are cached by their lowercase path, so each texture is read from the
			// map archive at most once. A read failure is logged and leaves the doodad without
			// pathing.
			pathingMap = viewer.filePathToPathingMap.get(pathingTex.toLowerCase(Locale.ROOT));
			if ((pathingMap == null) && viewer.mapMpq.has(pathingTex)) {
				try {
					final ArgbImage image = TgaFile
							.readTGAPixels(pathingTex, viewer.mapMpq.getResourceAsStream(pathingTex));
					pathingMap = image;
					viewer.filePathToPathingMap.put(pathingTex.toLowerCase(Locale.ROOT), pathingMap);
				}
				catch (final Exception e) {
					Log.error(e);
				}
			}
		}

		if (pathingMap != null) {
			// Four pathing pixels make one terrain tile. For example, an 8x12 image at tile (10,
			// 20) removes tiles x 10–11 and y 20–22.
			final int widthInTiles = pathingMap.getWidth() / 4;
			final int heightInTiles = pathingMap.getHeight() / 4;
			final int minX = doodad.getLocation()[0];
			final int minY = doodad.getLocation()[1];
			final int maxX = widthInTiles + minX - 1;
			final int maxY = heightInTiles + minY - 1;
			for (int y = minY; y <= maxY; y++) {
				for (int x = minX; x <= maxX; x++) {
					viewer.terrain.removeTerrainCellWithoutFlush(x, y);
					viewer.simulation.getTerrainData().hideCell(x, y);
				}
			}
			// Cells are removed without flushing inside the loop, and each store is flushed once
			// afterwards.
			viewer.terrain.flushRemovedTerrainCells();
			viewer.simulation.getTerrainData().flushHiddenCells();
		}

		Log.info("Loading terrain doodad: " + modelPath);
		viewer.terrainDoodads.add(new TerrainDoodad(viewer, model, modelPath, unit, doodad, pathingMap));
	}

	public static void queueDoodadsAndDestructibles(final War3MapViewer viewer,
			final Warcraft3MapRuntimeObjectData objectData, final War3MapW3i war3MapW3i, final War3MapViewer.MapLoader loader)
			throws IOException {
		// Only map doodads with flag bit 0x2 are created from this file; the rest reach the game
		// only through the doodad table built in finish.
		final War3MapDoo doodadsDoo = viewer.mapMpq.readDoodads(war3MapW3i);

		final List<Doodad> destructables = new ArrayList<>();

		for (final Doodad d : doodadsDoo.getDoodads()) {
			if ((d.getFlags() & 0x2) != 0) {
				destructables.add(d);
			}
		}

		// Large maps create their doodads lazily.
		viewer.lazyDoodads = destructables.size() >= LAZY_DOODADS_FROM;

		// Runs after every terrain doodad has been processed, so flyer heights and the table see
		// the full load. Setting doodadsReady and anyReady last marks the stage as done.
		final War3MapViewer.LoadMapTask finish = () -> {
			// max pitch and roll of doodad types; destructables have none
			viewer.doodadTable = CDoodadTable.build(doodadsDoo.getDoodads(), doodadId -> {
				final GameObject doodadObject = objectData.getDoodads().get(doodadId);
				if (doodadObject == null) {
					return null;
				}
				return new float[] { doodadObject.readSLKTagFloat("maxPitch"),
						doodadObject.readSLKTagFloat("maxRoll") };
			}, viewer.simulation.getTerrainData());

			buildFlyerHeights(viewer, objectData, destructables);

			viewer.doodadsReady = true;
			viewer.anyReady = true;
		};

		// Queued as the follow-up of the first slice stage, so terrain doodads load only after all
		// flagged doodads exist.
		final War3MapViewer.LoadMapTask finishTerrainDoodads = () -> loader.addSlices(doodadsDoo.getTerrainDoodads(),
				terrainDoodad -> loadTerrainDoodad(viewer, objectData, terrainDoodad), finish);

		loader.addSlices(destructables, doo -> {
			final float[] location = doo.getLocation();
			final War3ID doodadId = doo.getId();
			// Create the entire doodad
			createDestructableOrDoodad(viewer, doodadId, objectData, doo.getVariation(), location, doo.getAngle(),
					doo.getLife(), doo.getScale());
		}, () -> true, finishTerrainDoodads, ((1 + doodadsDoo.getTerrainDoodads().size())));
	}

	/**
	 * Plays the named animation on the doodads that forDoodads selects by area, radius or nearest
	 * match.
	 */
	public static void setDoodadAnimation(final War3MapViewer viewer, final String doodadId, final Rectangle targetArea,
			final float x, final float y, final float radius, final boolean closest, final String animationName) {
		forDoodads(viewer, doodadId, targetArea, x, y, radius, closest, doodad -> doodad.playAnimation(animationName));
	}

	/**
	 * Sets the player colour on the doodads that forDoodads selects by area, radius or nearest
	 * match.
	 */
	public static void setDoodadColor(final War3MapViewer viewer, final String doodadId, final Rectangle targetArea,
			final float x, final float y, final float radius, final boolean closest, final int playerColor) {
		forDoodads(viewer, doodadId, targetArea, x, y, radius, closest, doodad -> doodad.setPlayerColor(playerColor));
	}
}
