/*
 * Static helpers that build and tear down the render peers of a War3MapViewer's units and items,
 * keeping the simulation objects, the viewer's peer maps, its widget and unit lists and the
 * terrain's splats and shadows in step. On map load, loadUnitsAndItems clears unitsReady, creates
 * each placed unit or item through createNewUnit, then loads the terrain splats and sets
 * unitsReady again. While unitsReady is false, uber splats are queued on the terrain instead of
 * being added, and each unit gets its mover through a callback once the splats load. On a saved
 * game, clearRenderPeersForSavedGame is called first to drop the old peers, and
 * finishLoadingSavedGame then rebuilds peers from the restored simulation state and sets up fog
 * again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;
import com.normerel.zalsalix.parsers.w3x.unitsdoo.Unit;
import com.normerel.zalsalix.parsers.w3x.unitsdoo.War3MapUnitsDoo;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.DataErrors;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel.SplatMover;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.BuildingShadow;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.Terrain.Splat;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderFogGhost;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderShadowType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.PlayerSlotLayout;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

/**
 * Creates and removes the render peers of map units and items.
 */
final class MapViewerUnits {
	/**
	 * Blob shadow opacity under the classic interface; the package interface uses 0.5 instead.
	 */
	private static final float CLASSIC_BLOB_OPACITY = 0.65f;

	private MapViewerUnits() {
	}

	/**
	 * Removes unit peers through the simulation's render controller, then fog ghosts, then item
	 * peers, leaving the viewer's peer maps empty for the saved game's objects.
	 */
	public static void clearRenderPeersForSavedGame(War3MapViewer viewer) {
		final CSimulation simulation = viewer.simulation;
		final SimulationRenderController simulationRenderController = simulation.getSimulationRenderController();
		// The loop runs over a copy of the unit collection, so any change removeUnit makes to that
		// collection does not disturb the iteration.
		final ArrayList<CUnit> allUnits = new ArrayList<>(simulation.getUnits());
		for (final CUnit unit : allUnits) {
			simulationRenderController.removeUnit(unit);
		}
		for (final RenderFogGhost ghost : viewer.fogGhosts) {
			ghost.remove(viewer);
		}
		viewer.fogGhosts.clear();
		// Items are copied out of the map before it is cleared at the end, and each is taken out
		// of the widgets and the world scene by hand.
		final ArrayList<RenderItem> allItems = new ArrayList<>(viewer.itemToRenderPeer.values());
		for (final RenderItem item : allItems) {
			viewer.widgets.remove(item);
			// An item peer may have no scene instance, and then there is nothing to remove from
			// the scene.
			if (item.instance != null) {
				viewer.worldScene.removeInstance(item.instance);
			}
			item.onRemove(viewer);
		}
		viewer.itemToRenderPeer.clear();
	}

	/**
	 * Places the shadow texture with its corner at the position minus the shadow type's origin;
	 * for x 100, origin X 20 and width 64, it spans 80 to 144. Returns null when there is no
	 * shadow type.
	 */
	public static SplatMover createBlobShadow(final War3MapViewer viewer, final RenderShadowType shadowType,
			final float x, final float y) {
		if (shadowType != null) {
			final float offsetX = x - shadowType.getX();
			final float offsetY = y - shadowType.getY();
			return viewer.terrain.addUnitShadowSplat(shadowType.getTexture(), offsetX, offsetY,
					shadowType.getWidth() + offsetX, shadowType.getHeight() + offsetY, 3,
					viewer.isPackageInterface() ? 0.5f : CLASSIC_BLOB_OPACITY, false);
		}
		return null;
	}

	/**
	 * Picks one of four outcomes by id: a start-location marker stores the position for the player
	 * and returns null, a unit type creates a CUnit with its peer, an item type creates a CItem
	 * with its peer, and any other id is reported and yields null.
	 */
	public static CWidget createNewUnit(final War3MapViewer viewer, final Warcraft3MapRuntimeObjectData dirtyObjects,
			final War3ID id, final float row, final float column, final int player, final int customTeamColor,
			final float facing, final int lifePercent, final int mana) {
		if (War3MapViewer.sloc.equals(id)) {
			viewer.startLocations[player] = new Vector2(row, column);
		}
		else {
			final RenderUnitType unitType = viewer.renderUnitTypeData.get(id);
			if (unitType != null) {
				final ArgbImage buildingPathingPixels = unitType.getBuildingPathingPixelMap();
				// Facing arrives in radians; the simulation is given degrees.
				final float rotationRadians = facing;
				final CUnit unit = viewer.simulation.internalCreateUnit(id, player, row, column,
						(float) Math.toDegrees(rotationRadians), buildingPathingPixels, lifePercent, mana);
				// The peer is placed at the position the simulation stored for the unit, not at
				// the requested row and column.
				final float adjustedRow = unit.getX();
				final float adjustedColumn = unit.getY();

				final int unitCustomTeamColor;
				// A custom color is used only when the type allows it and it is not -1, and it is
				// stored as an override only when it differs from the owning player's color.
				if (unitType.isAllowCustomTeamColor() && customTeamColor != -1) {
					unitCustomTeamColor = customTeamColor;
					if (customTeamColor != viewer.simulation.getPlayer(player).getColor()) {
						unit.setTeamColorOverride(customTeamColor);
					}
				}
				else {
					// Otherwise the type's own color is used, and -1 there falls back to the
					// player's color.
					int renderedColor = unitType.getTeamColor();
					if (renderedColor == -1) {
						renderedColor = viewer.simulation.getPlayer(player).getColor();
					}
					unitCustomTeamColor = renderedColor;
				}
				// The unit stands on whichever is higher, the walkable surface or the ground, and
				// its fly height is added on top.
				final float walkHeight = Math.max(viewer.getWalkableRenderHeight(adjustedRow, adjustedColumn),
						viewer.terrain.getGroundHeight(adjustedRow, adjustedColumn));
				final float renderUberSplatProvidedZ = walkHeight + unit.getFlyHeight();
				final RenderUnit renderUnit;
				final String uberSplatModelPath = unitType.getUberSplat();
				final float uberSplatScale = unitType.getUberSplatScaleValue();
				final SplatMover uberSplat;
				final Splat ingameListedSplat;
				if (uberSplatModelPath != null) {
					// Once units are ready the splat is added at once; during a map load it is
					// queued instead.
					if (viewer.unitsReady) {
						uberSplat = MapViewerUnits.addUberSplatIngame(viewer, adjustedRow, adjustedColumn,
								uberSplatModelPath, uberSplatScale);
						ingameListedSplat = null;
					}
					else {
						// before the splats are loaded, queue the location and hand the mover over later
						if (!viewer.terrain.splats.containsKey(uberSplatModelPath)) {
							viewer.terrain.splats.put(uberSplatModelPath, new Splat());
						}
						final Splat splat = viewer.terrain.splats.get(uberSplatModelPath);
						// Queues a square centred on the unit with half-size equal to the scale;
						// row 512 and scale 128 give 384 to 640.
						splat.locations.add(new float[] { adjustedRow - uberSplatScale, adjustedColumn - uberSplatScale,
								adjustedRow + uberSplatScale, adjustedColumn + uberSplatScale, 1 });
						ingameListedSplat = splat;
						uberSplat = null;
					}
				}
				else {
					ingameListedSplat = null;
					uberSplat = null;
				}
				final BuildingShadow buildingShadow;
				if (unitType.getBuildingShadow() != null) {
					buildingShadow = viewer.terrain.addShadow(unitType.getBuildingShadow(), adjustedRow, adjustedColumn);
				}
				else {
					buildingShadow = null;
				}
				renderUnit = new RenderUnit(viewer, adjustedRow, adjustedColumn, renderUberSplatProvidedZ,
						unitCustomTeamColor, unit, unitType, buildingShadow, viewer.selectionCircleScaleFactor,
						unitType.getAnimationWalkSpeed(), unitType.getAnimationRunSpeed(),
						unitType.getScalingValue());
				viewer.unitToRenderPeer.put(unit, renderUnit);
				viewer.widgets.add(renderUnit);
				viewer.units.add(renderUnit);

				// Blob shadows are skipped when model shadows are in use; see createUnitShadow.
				renderUnit.shadow = createUnitShadow(viewer, unitType.getRenderShadowType(), adjustedRow, adjustedColumn);

				// The queued splat calls this back with its mover once the splats are built, so
				// the peer gets its uber splat later.
				if (ingameListedSplat != null) {
					ingameListedSplat.unitMapping.add(new Consumer<SplatMover>() {
						@Override
						public void accept(final SplatMover t) {
							renderUnit.uberSplat = t;
						}
					});
				}
				if (uberSplat != null) {
					renderUnit.uberSplat = uberSplat;
				}
				return unit;
			}
			else {
				final RenderItemType itemType = viewer.renderItemTypeData.get(id);
				if (itemType != null) {
					// Items, unlike units, are rendered at the requested row and column, and the
					// player and team color are not used.
					final CItem item = viewer.simulation.internalCreateItem(id, row, column);

					final float walkHeight = Math.max(viewer.getWalkableRenderHeight(row, column),
							viewer.terrain.getGroundHeight(row, column));
					final RenderItem renderItem = new RenderItem(viewer, itemType, row, column, walkHeight, facing,
							item);
					viewer.widgets.add(renderItem);
					viewer.itemToRenderPeer.put(item, renderItem);

					renderItem.shadow = createBlobShadow(viewer, itemType.getRenderShadowType(), row, column);
					return item;
				}
				else {
					// After the report the method falls through and returns null.
					DataErrors.report("unknown id", "unit " + id, "Unknown unit ID: " + id);
				}
			}
		}
		return null;
	}

	public static SplatMover addUberSplatIngame(final War3MapViewer viewer, final float row, final float column,
			final String model, final float scale) {
		return viewer.terrain.addUberSplat(model, row, column, 1.0f, scale, false, false, false, false);
	}

	/**
	 * Leaves life percent and mana at -1.
	 */
	public static CWidget createNewUnit(final War3MapViewer viewer, final Warcraft3MapRuntimeObjectData dirtyObjects,
			final War3ID id, final float row, final float column, final int player, final int customTeamColor,
			final float facing) {
		return createNewUnit(viewer, dirtyObjects, id, row, column, player, customTeamColor, facing, -1, -1);
	}

	/**
	 * Rebuilds an item's peer from its saved position with facing 0; an item whose type is unknown
	 * gets no peer.
	 */
	public static void createRenderItemForSavedGame(final War3MapViewer viewer, final CItem item) {
		final RenderItemType itemType = viewer.renderItemTypeData.get(item.getTypeId());
		if (itemType != null) {
			final float row = item.getX();
			final float column = item.getY();
			final float walkHeight = Math.max(viewer.getWalkableRenderHeight(row, column),
					viewer.terrain.getGroundHeight(row, column));
			final RenderItem renderItem = new RenderItem(viewer, itemType, row, column, walkHeight, 0f, item);
			viewer.widgets.add(renderItem);
			viewer.itemToRenderPeer.put(item, renderItem);

			renderItem.shadow = createBlobShadow(viewer, itemType.getRenderShadowType(), row, column);
		}
	}

	/**
	 * Rebuilds a unit's peer from simulation state, so colors come from the saved override first,
	 * then the type's color, then the player's color. A unit whose type is unknown gets no peer.
	 */
	public static void createRenderUnitForSavedGame(final War3MapViewer viewer, final CUnit unit) {
		final RenderUnitType unitType = viewer.renderUnitTypeData.get(unit.getTypeId());
		final float adjustedRow;
		final float adjustedColumn;

		if (unitType != null) {

			adjustedRow = unit.getX();
			adjustedColumn = unit.getY();
			int unitCustomTeamColor;

			if (unit.getTeamColorOverride() != -1) {
				unitCustomTeamColor = unit.getTeamColorOverride();
			}
			else {
				unitCustomTeamColor = unitType.getTeamColor();
				if (unitCustomTeamColor == -1) {
					unitCustomTeamColor = viewer.simulation.getPlayer(unit.getPlayerIndex()).getColor();
				}
			}
			final float walkHeight = Math.max(viewer.getWalkableRenderHeight(adjustedRow, adjustedColumn),
					viewer.terrain.getGroundHeight(adjustedRow, adjustedColumn));
			final float renderUberSplatProvidedZ = walkHeight + unit.getFlyHeight();
			final RenderUnit renderUnit;
			final BuildingShadow buildingShadow;
			if (unitType.getBuildingShadow() != null) {
				buildingShadow = viewer.terrain.addShadow(unitType.getBuildingShadow(), adjustedRow, adjustedColumn);
			}
			else {
				buildingShadow = null;
			}
			renderUnit = new RenderUnit(viewer, adjustedRow, adjustedColumn, renderUberSplatProvidedZ,
					unitCustomTeamColor, unit, unitType, buildingShadow, viewer.selectionCircleScaleFactor,
					unitType.getAnimationWalkSpeed(), unitType.getAnimationRunSpeed(), unitType.getScalingValue());
			viewer.unitToRenderPeer.put(unit, renderUnit);
			viewer.widgets.add(renderUnit);
			viewer.units.add(renderUnit);
			// The saved vertex coloring is applied only after the peer exists and is registered.
			final float[] vertexColor = unit.getVertexColor();
			if (vertexColor != null) {
				renderUnit.setVertexColoring(viewer, vertexColor[0], vertexColor[1], vertexColor[2], vertexColor[3]);
			}

			renderUnit.shadow = createUnitShadow(viewer, unitType.getRenderShadowType(), adjustedRow, adjustedColumn);
			// Here the uber splat is added at once, not queued.
			if (unitType.getUberSplat() != null) {
				renderUnit.uberSplat = addUberSplatIngame(viewer, adjustedRow, adjustedColumn, unitType.getUberSplat(),
						unitType.getUberSplatScaleValue());
			}
		}
	}

	/**
	 * Returns null whenever the dynamic shadow manager draws model shadows, so a unit never gets
	 * both a model shadow and a blob.
	 */
	public static SplatMover createUnitShadow(final War3MapViewer viewer, final RenderShadowType shadowType,
			final float row, final float column) {
		if (viewer.dynamicShadowManager.isModelShadows()) {
			return null;
		}
		else {
			return createBlobShadow(viewer, shadowType, row, column);
		}
	}

	/**
	 * Runs after the simulation is restored: removes stale destructable peers, builds unit and
	 * item peers, then sets up fog and wakes destructables.
	 */
	public static void finishLoadingSavedGame(final War3MapViewer viewer, final Collection<CDestructable> toRemove) {
		// A hash set makes each membership check below constant time.
		final HashSet<CDestructable> savedDestructables = new HashSet<>(viewer.simulation.getDestructables());
		for (final CDestructable destructable : toRemove) {
			// A destructable that is still in the saved simulation and not removed from the game
			// keeps its peer.
			if (savedDestructables.contains(destructable) && !destructable.isRemovedFromGame()) {
				continue;
			}
			final RenderDestructable renderPeer = viewer.destructableToRenderPeer.get(destructable);
			if (renderPeer != null) {
				viewer.widgets.remove(renderPeer);
				viewer.decals.remove(renderPeer);
				viewer.simulation.getSimulationRenderController().removeDestructable(destructable);
			}
		}
		for (final CUnit unit : viewer.simulation.getUnits()) {
			createRenderUnitForSavedGame(viewer, unit);
		}
		for (final CItem item : viewer.simulation.getItems()) {
			createRenderItemForSavedGame(viewer, item);
		}
		viewer.terrain.setFogOfWarData(viewer.simulation,
				viewer.simulation.getPlayer(viewer.localPlayerIndex).getFogOfWar());
		viewer.worldScene.fogFilter = viewer.viewerFogFilter;
		viewer.settleFogShading();
		viewer.widgets.wakeAllDestructables();
	}

	/**
	 * Order matters: unitsReady stays false while units are created, so their uber splats are
	 * queued, and loadSplats runs only after every unit is in place.
	 */
	public static void loadUnitsAndItems(final War3MapViewer viewer,
			final Warcraft3MapRuntimeObjectData renderUnitTypeDataObjects, final War3MapW3i war3MapW3i)
			throws IOException {
		final War3Map mapMpq = viewer.mapMpq;
		viewer.unitsReady = false;
		// Unit type data is rebuilt only when a different object-data instance is passed, compared
		// by reference; item type data is rebuilt every time.
		if (viewer.renderUnitTypeDataObjects != renderUnitTypeDataObjects) {
			viewer.renderUnitTypeData = new RenderUnitTypeData(renderUnitTypeDataObjects.getUnits(), mapMpq, viewer,
					viewer.unitAckSoundsTable, viewer.terrain.uberSplatTable);
			viewer.renderUnitTypeDataObjects = renderUnitTypeDataObjects;
			viewer.renderUnitTypeData.warmModelLookups();
		}
		viewer.renderItemTypeData = new RenderItemTypeData(renderUnitTypeDataObjects.getItems(), mapMpq, viewer,
				viewer.miscData);

		// Placed units are read only when the map has a units file and the game data asks for
		// world-edit units.
		if (viewer.dataSource.has("war3mapUnits.doo") && viewer.getGameData().isLoadUnitsFromWorldEditData()) {
			final War3MapUnitsDoo doo = mapMpq.readUnits(war3MapW3i);
			final boolean legacy = PlayerSlotLayout.isLegacy(war3MapW3i);
			for (final Unit unit : doo.getUnits()) {
				final War3ID id = unit.getId();
				final float x = unit.getLocation()[0];
				final float y = unit.getLocation()[1];
				final float z = unit.getLocation()[2];

				// The player number in the file is mapped to a slot, and whether the legacy layout
				// applies depends on the map's info.
				final CWidget simUnit = MapViewerUnits.createNewUnit(viewer, renderUnitTypeDataObjects, id, x, y,
						PlayerSlotLayout.toSlot(legacy, viewer.getGameData().getMaxPlayers(), unit.getPlayer()),
						unit.getCustomTeamColor(), unit.getAngle(), unit.getHitpoints(), unit.getMana());
				if (simUnit instanceof CUnit) {
					final CUnit simUnit2 = (CUnit) simUnit;
					// Gold is set only when the file gives a nonzero amount.
					if (unit.getGoldAmount() != 0) {
						simUnit2.setGold(unit.getGoldAmount());
					}
				}
			}
		}

		// The simulation is told the units are loaded before the queued splats are built.
		viewer.simulation.unitsLoaded();
		viewer.terrain.loadSplats();
		// With no world scene the fog data and filter are not set.
		if (viewer.worldScene != null) {
			// The world shows what the local player's fog of war lets it see.
			viewer.terrain.setFogOfWarData(viewer.simulation,
					viewer.simulation.getPlayer(viewer.localPlayerIndex).getFogOfWar());
			viewer.worldScene.fogFilter = viewer.viewerFogFilter;
		}
		// From here on createNewUnit adds uber splats directly rather than queueing them.
		viewer.unitsReady = true;
		viewer.setDeferModelTextures(true);
		viewer.anyReady = true;
	}
}
