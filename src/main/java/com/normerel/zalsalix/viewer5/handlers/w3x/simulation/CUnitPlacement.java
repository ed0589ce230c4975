package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegionEnumFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Spatial placement and collision for {@link CUnit} — footprint / pathing
 * blockers, reachability tests, point + region assignment, and nudging stuck
 * units.
 */
final class CUnitPlacement {
	/** How many random build-spot attempts to try before falling back. */
	private static final int STRUCTURE_PLACE_ATTEMPTS = 24;
	/** Minimum push distance (in world units) from a new structure's center. */
	private static final int STRUCTURE_PUSH_MIN_FROM_CENTER = 209;
	/** Random extra push distance above the minimum. */
	private static final int STRUCTURE_PUSH_SPREAD = 34;
	/**
	 * One shared instance for the whole class; reset rebinds its unit and manager on every
	 * checkRegionEvents call, so it only holds the latest call's unit.
	 */
	static RegionCheckerImpl regionCheckerImpl = new RegionCheckerImpl();

	private CUnitPlacement() {
	}

	/**
	 * Whether the unit's footprint at {@code (x, y)} intersects any unit OTHER
	 * than {@code unit}, as seen by a unit of {@code movementType}. Fliers are
	 * never blocked; foot-class units are checked by occupied pathing cells
	 * instead of a flat rectangle.
	 */
	public static boolean blockedByUnit(final CUnit unit, final float x, final float y,
			final CWorldCollision worldCollision, final PathingGrid pathingGrid,
			final float collisionSize, final PathingGrid.MovementType movementType) {
		if (movementType == PathingGrid.MovementType.FLY) {
			return false;
		}
		if (movementType == PathingGrid.MovementType.FOOT || movementType == PathingGrid.MovementType.HORSE
				|| movementType == PathingGrid.MovementType.HOVER || movementType == PathingGrid.MovementType.AMPHIBIOUS) {
			return worldCollision.intersectsFootprintOtherThan(pathingGrid, x, y,
					PathingGrid.getFootprintCells(collisionSize), unit, movementType);
		}
		// Non-foot, non-flying types test a rectangle, so callers must size the shared
		// CWidget.tempRect before calling; only its center is set here.
		final Rectangle r = CWidget.tempRect;
		r.setCenter(x, y);
		return worldCollision.intersectsAnythingOtherThan(r, unit, movementType, false);
	}

	/**
	 * Reach by plain distance, widened for buildings and destructables with a pathing map to reach
	 * any solid cell of that map.
	 */
	public static boolean canReach(final CUnit unit, final AbilityTarget target, final float range) {
		final double distance = unit.distance(target);
		boolean reached = false;
		if (target instanceof CUnit) {
			final CUnit targetUnit = (CUnit) target;
			final CUnitType unitType = targetUnit.getUnitType();
			if (targetUnit.isBuilding()) {
				if (unitType.getBuildingPathingPixelMap() != null) {
					final ArgbImage buildingPathingPixelMap = unitType.getBuildingPathingPixelMap();
					final float x = target.getX();
					final float y = target.getY();
					if (canReachToPathing(unit, range, targetUnit.getFacing(), buildingPathingPixelMap, x, y)) {
						reached = true;
					}
				}
			}
		} else if (target instanceof CDestructable) {
			final CDestructable cDestructable = (CDestructable) target;
			final CDestructableType destType = cDestructable.getDestType();
			ArgbImage destructablePathingPixelMap;
			if (cDestructable.isDead()) {
				destructablePathingPixelMap = destType.getPathingDeathPixelMap();
			} else {
				destructablePathingPixelMap = destType.getPathingPixelMap();
			}
			final float x = target.getX();
			final float y = target.getY();
			if (destructablePathingPixelMap != null) {
				if (canReachToPathing(unit, range, cDestructable.getPathingRotation(), destructablePathingPixelMap, x,
						y, Math.max(1, (range * range) / (32f * 32f)), range <= 0)) {
					reached = true;
				}
			}
		}
		// Applies to every target type, so a pathing map can only add reach, never remove it.
		if (distance <= range) {
			reached = true;
		}
		return reached;
	}

	/**
	 * Whether {@code unit}'s footprint is within {@code range} of a solid cell of
	 * the given pathing map placed at {@code (targetX, targetY)}.
	 */
	private static boolean canReachToPathing(final CUnit unit, final float range, final float rotationDegrees,
			final ArgbImage pathingPixelMap, final float targetX, final float targetY, final float distanceSquaredLimit,
			final boolean allowExactDiagonal) {
		if (pathingPixelMap == null) {
			return canReach(unit, targetX, targetY, range);
		}
		// Adds a quarter turn: facing 0 gives 90, facing 270 gives (270 + 450) % 360 = 0. Only 90,
		// 180 and 270 are rotated when sampling pixels.
		final int adjustedRotationInt = ((int) rotationDegrees + 450) % 360;
		final float deltaX = unit.getX() - targetX;
		final float deltaY = unit.getY() - targetY;
		final int nonAxisAlignedWidth;
		final int nonAxisAlignedHeight;
		// An odd quarter turn swaps the map's width and height.
		if ((adjustedRotationInt % 180) != 0) {
			nonAxisAlignedWidth = pathingPixelMap.getHeight();
		} else {
			nonAxisAlignedWidth = pathingPixelMap.getWidth();
		}
		if ((adjustedRotationInt % 180) != 0) {
			nonAxisAlignedHeight = pathingPixelMap.getWidth();
		} else {
			nonAxisAlignedHeight = pathingPixelMap.getHeight();
		}
		// Converts the unit's offset from the target into map cell indices, with cell 0 at the
		// map's corner. Example: deltaX -40 floors to -2 cells, plus width 4 / 2 gives cell 0.
		final int unitCenterX = (int) Math.floor(deltaX / 32f) + nonAxisAlignedWidth / 2;
		final int unitCenterY = (int) Math.floor(deltaY / 32f) + nonAxisAlignedHeight / 2;
		// Search margin in cells; range 100 gives 3 + 1 = 4.
		final int cells = (int) Math.floor(range / 32f) + 1;
		final int footprintCells = footprintCells(unit);
		final int unitMinX = unitCenterX - footprintCells / 2;
		final int unitMinY = unitCenterY - footprintCells / 2;
		final int unitMaxX = unitMinX + footprintCells - 1;
		final int unitMaxY = unitMinY + footprintCells - 1;
		final int minX = unitMinX - cells;
		final int minY = unitMinY - cells;
		final int maxX = unitMaxX + cells;
		final int maxY = unitMaxY + cells;
		// Skips the scan when the footprint box grown by the margin lies entirely off the map.
		if ((minX < nonAxisAlignedWidth) && (maxX >= 0)) {
			if ((minY < nonAxisAlignedHeight) && (maxY >= 0)) {
				int minExploredX = minX;
				if (minExploredX < 0) {
					minExploredX = 0;
				}
				int minExploredY = minY;
				if (minExploredY < 0) {
					minExploredY = 0;
				}
				int maxExploredX = maxX;
				if (maxExploredX > (nonAxisAlignedWidth - 1)) {
					maxExploredX = nonAxisAlignedWidth - 1;
				}
				int maxExploredY = maxY;
				if (maxExploredY > (nonAxisAlignedHeight - 1)) {
					maxExploredY = nonAxisAlignedHeight - 1;
				}
				int tileX = minExploredX;
				while (tileX <= maxExploredX) {
					int tileY = minExploredY;
					while (tileY <= maxExploredY) {
						final int structDistX = unitCenterX - tileX;
						final int structDistY = unitCenterY - tileY;
						final int gapX = Math.max(0, Math.max(unitMinX - tileX, tileX - unitMaxX));
						final int gapY = Math.max(0, Math.max(unitMinY - tileY, tileY - unitMaxY));
						// A cell qualifies if it is within the limit of the unit's center cell, or
						// if the gap from the footprint's edge is. The gap test is strict unless
						// allowExactDiagonal, e.g. limit 1 accepts a gap of (1,0) only when it is
						// set.
						if (((structDistX * structDistX) + (structDistY * structDistY)) <= distanceSquaredLimit
								|| (gapX * gapX + gapY * gapY) <= (allowExactDiagonal ? distanceSquaredLimit
										: distanceSquaredLimit - 1f)) {
							// Only cells whose red channel exceeds 127 count as solid.
							if (((getRGBFromPixelData(unit, pathingPixelMap, tileX, tileY, adjustedRotationInt)
									& 0x00FF0000) >>> 16) > 127) {
								return true;
							}
						}
						tileY++;
					}
					tileX++;
				}
			}
		}
		return false;
	}

	public static boolean canReachToPathingTouching(final CUnit unit, final float structureFacing,
			final ArgbImage structurePathingMap, final float structureX, final float structureY) {
		// Range 0 with limit 1 and the inclusive gap test: orthogonally adjacent cells qualify,
		// diagonal ones (gap² = 2) do not.
		return canReachToPathing(unit, 0, structureFacing, structurePathingMap, structureX, structureY, 1f, true);
	}

	public static void checkRegionEvents(final CUnit unit, final CRegionManager regionManager) {
		// Swaps the two sets rather than allocating: prior now holds last check's regions, and the
		// cleared set is refilled by the checker, which fires enter events.
		final Set<CRegion> temp = unit.containingRegions;
		final Set<CRegion> containingRegions = unit.priorContainingRegions;
		unit.priorContainingRegions = temp;
		unit.containingRegions = containingRegions;
		containingRegions.clear();
		regionManager.checkRegionsAt(unit.getX(), unit.getY(), regionCheckerImpl.reset(unit, regionManager));
		// Leaves are collected first so no event is dispatched while iterating
		// priorContainingRegions; they always fire after this check's enters.
		List<CRegion> exitedRegions = null;
		for (final CRegion exitedRegion : unit.priorContainingRegions) {
			if (!unit.containingRegions.contains(exitedRegion)) {
				if (exitedRegions == null) {
					exitedRegions = new ArrayList<>();
				}
				exitedRegions.add(exitedRegion);
			}
		}
		if (exitedRegions != null) {
			for (final CRegion exitedRegion : exitedRegions) {
				dispatchRegionEvent(unit, regionManager, exitedRegion, false);
			}
		}
	}

	/**
	 * Dispatches a region enter or leave event for a unit, either immediately or,
	 * when the unit's region events are deferred, by queueing it on the unit.
	 */
	public static void dispatchRegionEvent(CUnit unit, final CRegionManager regionManager, final CRegion region,
			final boolean entering) {
		if (!unit.regionEventsDeferred) {
			if (entering) {
				regionManager.onUnitEnterRegion(unit, region);
			} else {
				regionManager.onUnitLeaveRegion(unit, region);
			}
		} else {
			if (unit.pendingRegionEvents == null) {
				unit.pendingRegionEvents = new ArrayList<>();
			}
			if (unit.regionEventsLate) {
				regionManager.queueLateUnit(unit);
			}
			// Late enter events are pushed to the front of the queue; late and snapshot enters
			// copy the region's enter triggers as they are at queue time. Leave events never copy
			// triggers.
			if (unit.regionEventsLate && entering) {
				unit.pendingRegionEvents.add(0, new CUnit.PendingRegionEvent(region, true,
						new ArrayList<>(region.getEnterTriggers())));
			} else if (unit.regionEventsSnapshot && entering) {
				unit.pendingRegionEvents.add(new CUnit.PendingRegionEvent(region, true,
						new ArrayList<>(region.getEnterTriggers())));
			} else {
				unit.pendingRegionEvents.add(new CUnit.PendingRegionEvent(region, entering));
			}
		}
	}

	/**
	 * Finds a free placement near {@code (x, y)} for a unit's footprint. Buildings
	 * and pathing-disabled units keep the given point.
	 */
	public static float[] findFreePoint(final CUnit unit, final float x, final float y,
			final CSimulation simulation) {
		// The shared tempRect sized below is only read on the rectangle path of blockedByUnit.
		if (unit.movement.pathingDisabled || unit.isBuilding()) {
			return new float[] { x, y };
		}

		final Rectangle collisionRectangle = unit.placement.collisionRectangle;
		if (collisionRectangle != null) {
			CWidget.tempRect.set(collisionRectangle);
		}
		else {
			CWidget.tempRect.setSize(16, 16);
		}
		return findNearestFreeCell(unit, x, y, simulation.getWorldCollision(), simulation.getPathingGrid(),
				unit.unitType.getCollisionSize(), unit.getMovementType());
	}

	/**
	 * Spiral-searches cells around the tile containing {@code (goalX, goalY)} for
	 * a free spot; returns that cell's center, or the original point if none is
	 * found within the search box.
	 */
	public static float[] findNearestFreeCell(final CUnit unit, final float goalX, final float goalY,
			final CWorldCollision worldCollision, final PathingGrid pathingGrid, final float collisionSize,
			final PathingGrid.MovementType movementType) {
		// A game without a pathing grid has no cells to search: the point stays.
		if ((pathingGrid == null)
				|| fitsAt(unit, goalX, goalY, worldCollision, pathingGrid, collisionSize, movementType)) {
			return new float[] { goalX, goalY };
		}

		// Snaps the goal down to its 32-unit cell; candidates are then tested at cell centers
		// (+16).
		final float startX = (float) Math.floor(goalX / 32f) * 32f;
		final float startY = (float) Math.floor(goalY / 32f) * 32f;

		// Expanding square spiral of cell offsets: two legs per length, then the
		// length grows by one. Covers a 63 x 63 cell box.
		final int[] dirX = new int[] { 0, 1, 0, -1 };
		// First step is toward negative y. Leg lengths run 1, 1, 2, 2, 3, 3 … turning after each
		// leg.
		final int[] dirY = new int[] { -1, 0, 1, 0 };
		int steps = 1;
		int checked = 0;
		int dx = 0;
		int dy = 0;
		int direction = 0;
		// 3969 = 63 × 63 candidate cells; after that the goal is returned unchanged even though it
		// does not fit.
		while (checked < 3969) {
			for (int leg = 0; leg < 2; leg++) {
				for (int step = 0; step < steps && checked < 3969; step++) {
					checked++;
					final float cx = dx * 32f + startX;
					final float cy = dy * 32f + startY;
					final float centerX = cx + 16f;
					final float centerY = cy + 16f;
					// Unit overlap is tested at the cell center, terrain at the cell's corner.
					if (!blockedByUnit(unit, centerX, centerY, worldCollision, pathingGrid, collisionSize, movementType)
							&& pathingGrid.isPathable(cx, cy, movementType, collisionSize)) {
						return new float[] { centerX, centerY };
					}
					dx += dirX[direction];
					dy += dirY[direction];
				}
				direction = (direction + 1) % 4;
			}
			steps++;
		}
		return new float[] { goalX, goalY };
	}

	/**
	 * Whether the footprint fits free of other units and of terrain it can't path
	 * over.
	 */
	public static boolean fitsAt(final CUnit unit, final float x, final float y,
			final CWorldCollision worldCollision, final PathingGrid pathingGrid, final float collisionSize,
			final PathingGrid.MovementType movementType) {
		return !blockedByUnit(unit, x, y, worldCollision, pathingGrid, collisionSize, movementType)
				&& pathingGrid.isPathable(x, y, movementType, collisionSize);
	}

	private static int footprintCells(CUnit unit) {
		// Fliers occupy a single cell.
		if (unit.getMovementType() == PathingGrid.MovementType.FLY) {
			return 1;
		}
		return PathingGrid.getFootprintCells(unit.getUnitType().getCollisionSize());
	}

	public static int getRGBFromPixelData(final CUnit unit, final ArgbImage pathingPixelMap, int tileX, int tileY,
			final int rotation) {
		int x = tileX;
		int y = tileY;
		// Maps a tile of the rotated map back to a source pixel. Any rotation other than 90, 180
		// or 270 reads unrotated.
		switch (rotation) {
		case 270:
			x = (pathingPixelMap.getWidth() - 1) - y;
			y = tileX;

			break;
		case 180:
			x = (pathingPixelMap.getWidth() - 1) - tileX;
			y = (pathingPixelMap.getHeight() - 1) - tileY;

			break;
		case 90:
			x = tileY;
			y = (pathingPixelMap.getHeight() - 1) - tileX;

			break;
		default:
			break;
		}
		// Flips rows so tile y counts up from the image's bottom row.
		y = (pathingPixelMap.getHeight() - 1) - y;
		return pathingPixelMap.getRGB(x, y);
	}

	public static void innerUpdateNoCollisionMovementType(CUnit unit, final CWorldCollision worldCollision) {
		final CUnitMovementState movement = unit.movement;
		// The unit is removed and re-added around the override change so collision is re-indexed
		// under the new movement type; units without a collision rectangle are not in it.
		if (movement.movementOverride != movement.nextMovementOverride) {
			final boolean hadCollision = unit.getCollisionRectangle() != null;
			if (hadCollision) {
				worldCollision.removeUnit(unit);
			}
			movement.movementOverride = movement.nextMovementOverride;
			if (hadCollision) {
				worldCollision.addUnit(unit);
			}
		}
	}

	/**
	 * Whether {@code unit}'s footprint lies beside the pathing map of the building
	 * {@code structure}.
	 */
	public static boolean isBesideBuilding(final CUnit unit, final CUnit structure) {
		final ArgbImage buildingPathingPixelMap = structure.getUnitType().getBuildingPathingPixelMap();
		if (buildingPathingPixelMap == null) {
			return false;
		}
		// Limit 3 with range 0: a diagonal gap of (1,1) gives 2 and qualifies, so touching at a
		// corner counts as beside.
		return canReachToPathing(unit, 0.0F, structure.getFacing(), buildingPathingPixelMap, structure.getX(),
				structure.getY(), 3.0F);
	}

	/**
	 * Whether {@code unit} currently lies in {@code region}: the region is among
	 * its containing set, or a region lookup at the unit's current position finds
	 * it.
	 */
	public static boolean isInRegion(final CUnit unit, final CRegion region, final CRegionManager regionManager) {
		if (unit.containingRegions.contains(region)) {
			return true;
		}
		final RegionMatchImpl footprintFunction = new RegionMatchImpl(region);
		regionManager.checkRegionsAt(unit.getX(), unit.getY(), footprintFunction);
		return footprintFunction.found;
	}

	/**
	 * Moves {@code unit} to {@code target}'s position and then onto the nearest
	 * free spot.
	 */
	public static void nudgeAround(final CUnit unit, final CSimulation simulation, final CUnit target) {
		setPointAndCheckUnstuck(unit, target.getX(), target.getY(), simulation);
	}

	/**
	 * Places a unit on a free cell within the structure's footprint area, falling
	 * back to the nearest free cell around the structure.
	 */
	public static void placeAroundStructure(final CUnit unit, final CSimulation simulation, final CUnit structure) {
		final CWorldCollision worldCollision = simulation.getWorldCollision();
		final PathingGrid pathingGrid = simulation.getPathingGrid();
		final float collisionSize = unit.unitType.getCollisionSize();
		final PathingGrid.MovementType movementType = unit.getMovementType();
		final Rectangle collisionRectangle = unit.placement.collisionRectangle;
		if (collisionRectangle != null) {
			CWidget.tempRect.set(collisionRectangle);
		}
		else {
			CWidget.tempRect.setSize(16, 16);
		}
		final ArgbImage buildingPathingPixelMap = structure.getUnitType().getBuildingPathingPixelMap();
		final int footprintWidth;
		final int footprintHeight;
		if (buildingPathingPixelMap == null) {
			// Without a pathing map the area defaults to 4 × 4 cells.
			footprintWidth = 4;
			footprintHeight = 4;
		}
		else {
			footprintWidth = Math.max(1, buildingPathingPixelMap.getWidth());
			footprintHeight = Math.max(1, buildingPathingPixelMap.getHeight());
		}

		final float cell = 32f;
		// Start from the cell at the corner of the structure's footprint.
		final float startX = (float) Math.floor((structure.getX() - (footprintWidth * cell / 2f)) / cell) * cell;
		final float startY = (float) Math.floor((structure.getY() - (footprintHeight * cell / 2f)) / cell) * cell;
		final Random random = simulation.getSeededRandom();
		for (int attempt = 0; attempt < STRUCTURE_PLACE_ATTEMPTS; attempt++) {
			// Try random cells of the footprint area before falling back to the
			// nearest-cell scan.
			final float cx = startX + random.nextInt(footprintWidth) * cell;
			final float cy = startY + random.nextInt(footprintHeight) * cell;
			final float centerX = cx + cell / 2f;
			final float centerY = cy + cell / 2f;
			if (!blockedByUnit(unit, centerX, centerY, worldCollision, pathingGrid, collisionSize, movementType)
					&& pathingGrid.isPathable(cx, cy, movementType, collisionSize)) {
				setPoint(unit, centerX, centerY, worldCollision, simulation.getRegionManager());
				simulation.unitRepositioned(unit);
				return;
			}
		}
		final float[] free = findNearestFreeCell(unit, structure.getX(), structure.getY(), worldCollision, pathingGrid,
				collisionSize, movementType);
		setPoint(unit, free[0], free[1], worldCollision, simulation.getRegionManager());
		simulation.unitRepositioned(unit);
	}

	/**
	 * Leaves the unit in place if a foot unit fits there; otherwise places it on
	 * free ground near {@code (goalX, goalY)} (see {@link #findNearestFreeCell}).
	 */
	public static void placeOnGround(final CUnit unit, final CSimulation simulation, final float goalX, final float goalY) {
		final CWorldCollision worldCollision = simulation.getWorldCollision();
		final PathingGrid pathingGrid = simulation.getPathingGrid();
		final float collisionSize = unit.unitType.getCollisionSize();
		// At least 64 units square, or twice the collision size. The fit tests below use FOOT
		// whatever the unit's own movement type.
		final float size = Math.max(64f, 2f * collisionSize);
		CWidget.tempRect.setSize(size, size);

		// Tests the unit's current position, not the goal; only a misfit there moves it.
		if (fitsAt(unit, unit.getX(), unit.getY(), worldCollision, pathingGrid, collisionSize, PathingGrid.MovementType.FOOT)) {
			return;
		}

		final float[] free = findNearestFreeCell(unit, goalX, goalY, worldCollision, pathingGrid, collisionSize,
				PathingGrid.MovementType.FOOT);
		setPoint(unit, free[0], free[1], worldCollision, simulation.getRegionManager());
		simulation.unitRepositioned(unit);
	}

	/**
	 * Pushes a unit out of a newly placed structure along the axis on which it is
	 * farther from the structure's center. Randomized in
	 * [STRUCTURE_PUSH_MIN_FROM_CENTER, STRUCTURE_PUSH_MIN_FROM_CENTER +
	 * STRUCTURE_PUSH_SPREAD)
	 *
	 * @param unit       The unit to push out.
	 * @param simulation The simulation
	 * @param structure  The new structure near the unit.
	 */
	public static void pushOutOfNewStructure(CUnit unit, CSimulation simulation, CUnit structure) {
		final float unitDiffX = unit.getX() - structure.getX();
		final float unitDiffY = unit.getY() - structure.getY();
		// Equal distances on both axes push vertically.
		final boolean moveAlongHorizontal = Math.abs(unitDiffX) > Math.abs(unitDiffY);
		final Random random = simulation.getSeededRandom();
		// Push distance lies in 209 to 242; the 0 to 31 sideways bonus is always positive. Two
		// draws, always in this order.
		final float moveAmount = random.nextInt(STRUCTURE_PUSH_SPREAD) + STRUCTURE_PUSH_MIN_FROM_CENTER;
		final float bonusMoveAmount = random.nextInt(32);
		if (moveAlongHorizontal) {
			final float horizontalMove = (unitDiffX < 0) ? -moveAmount : (moveAmount);
			setPointAndCheckUnstuck(unit, structure.getX() + horizontalMove, unit.getY() + bonusMoveAmount,
					simulation);
		} else {
			final float verticalMove = (unitDiffY < 0) ? -moveAmount : (moveAmount);
			setPointAndCheckUnstuck(unit, unit.getX() + bonusMoveAmount, structure.getY() + verticalMove,
					simulation);
		}
	}

	/**
	 * Snaps the unit to the 64-unit grid (offset by 32 for textures with an odd
	 * half-size) and blits its removable pathing texture there.
	 */
	public static void regeneratePathingInstance(final CUnit unit, final CSimulation simulation,
			final ArgbImage pathingTexture) {
		final float centerPointX = unit.getX();
		final float centerPointY = unit.getY();
		float adjustedCenterPointX = (float) Math.floor(centerPointX / 64f) * 64f;
		float adjustedCenterPointY = (float) Math.floor(centerPointY / 64f) * 64f;
		// A half-size that is an odd number of cells shifts by 32: width 6 has half 3 and shifts;
		// width 8 has half 4 and stays on the 64 grid.
		if (((pathingTexture.getWidth() / 2) % 2) == 1) {
			adjustedCenterPointX += 32f;
		}
		if (((pathingTexture.getHeight() / 2) % 2) == 1) {
			adjustedCenterPointY += 32f;
		}
		unit.placement.pathingInstance = simulation.getPathingGrid().blitRemovablePathingOverlayTexture(
				adjustedCenterPointX, adjustedCenterPointY, 270, pathingTexture);
		unit.setX(adjustedCenterPointX);
		unit.setY(adjustedCenterPointY);
	}

	/**
	 * If a living, visible, non-flying mover overlaps something, moves it to the
	 * nearest free spot found by {@link #findFreePoint}. No-op for buildings,
	 * fliers and pathing-disabled units.
	 */
	public static void separateFromOverlapping(final CUnit unit, final CSimulation simulation) {
		if (unit.removedFromGame || unit.isDead() || unit.isHidden() || unit.isBuilding()
				|| unit.movement.pathingDisabled
				|| unit.getMovementType() == PathingGrid.MovementType.FLY) {
			return;
		}
		final float[] free = findFreePoint(unit, unit.getX(), unit.getY(), simulation);
		// Exact comparison works because findNearestFreeCell returns the given point untouched
		// when it fits.
		if (free[0] != unit.getX() || free[1] != unit.getY()) {
			setPointAndCheckUnstuck(unit, free[0], free[1], simulation);
		}
	}

	public static void setPoint(CUnit unit, float x, float y, CWorldCollision worldCollision, CRegionManager regionManager) {
		final float priorX = unit.getX();
		final float priorY = unit.getY();
		unit.setX(x);
		unit.setY(y);
		// Collision moves by the delta, so the prior position must be read before setX/setY.
		worldCollision.translate(unit, x - priorX, y - priorY);
		checkRegionEvents(unit, regionManager);
	}

	public static void setPointAndCheckUnstuck(final CUnit unit, final float x, final float y,
			final CSimulation simulation) {
		if (unit.removedFromGame) {
			return;
		}
		final CWorldCollision worldCollision = simulation.getWorldCollision();
		final PathingGrid pathingGrid = simulation.getPathingGrid();

		if (unit.movement.pathingDisabled) {
			setPoint(unit, x, y, worldCollision, simulation.getRegionManager());
			simulation.unitRepositioned(unit);
			return;
		}

		final float collisionSize;
		if ((unit.isBuilding()) && (unit.unitType.getBuildingPathingPixelMap() != null)) {
			final Rectangle r = CWidget.tempRect;
			// Pixel cells to world units (<< 5 is × 32); a 4-cell-wide map gives 128 wide and
			// collision size 64.
			r.setSize(unit.unitType.getBuildingPathingPixelMap().getWidth() << 5,
					unit.unitType.getBuildingPathingPixelMap().getHeight() << 5);
			collisionSize = r.getWidth() / 2f;
		} else {
			final Rectangle collisionRectangle = unit.placement.collisionRectangle;
			if (collisionRectangle != null) {
				CWidget.tempRect.set(collisionRectangle);
				collisionSize = unit.unitType.getCollisionSize();
			} else {
				CWidget.tempRect.setSize(16, 16);
				collisionSize = unit.unitType.getCollisionSize();
			}
		}

		if (!unit.isBuilding()) {
			// Non-building units move to the nearest free cell.
			final float[] free = findNearestFreeCell(unit, x, y, worldCollision, pathingGrid,
					collisionSize, unit.getMovementType());
			setPoint(unit, free[0], free[1], worldCollision, simulation.getRegionManager());
			simulation.unitRepositioned(unit);
			return;
		}

		float unitGridX = x;
		float unitGridY = y;
		int offsetX = 0;
		int offsetY = 0;
		boolean foundCollisionFree = false;
		// Up to 300 probes in 64-unit steps. The direction comes from floor(sqrt(4s + 1)) % 4: s =
		// 0 gives 1 (offsetY − 1), s = 1 gives 2 (offsetX + 1).
		for (int spiral = 0; spiral < 300; spiral++) {
			unitGridX = (offsetX << 6) + x;
			unitGridY = y + (offsetY << 6);
			final Rectangle r = CWidget.tempRect;
			r.setCenter(unitGridX, unitGridY);
			if (worldCollision.intersectsAnythingOtherThan(r, unit, unit.getMovementType(), false)
					|| !pathingGrid.isPathable(unitGridX, unitGridY, unit.getMovementType(), collisionSize)) {
				final double i = Math.sqrt((spiral << 2) + 1);
				final int imod4 = ((int) Math.floor(i) % 4);
				final double rot = (imod4) * Math.PI / 2.0;
				// The (int) casts turn cos/sin of quarter turns into exactly −1, 0 or 1; the
				// ~6e-17 at 90° truncates to 0.
				offsetX -= (int) StrictMath.cos(rot);
				offsetY -= (int) StrictMath.sin(rot);
			} else {
				foundCollisionFree = true;
				break;
			}
		}

		// With no free spot the building is placed at the requested point as is.
		if (!foundCollisionFree) {
			unitGridX = x;
			unitGridY = y;
		}
		setPoint(unit, unitGridX, unitGridY, worldCollision, simulation.getRegionManager());
		simulation.unitRepositioned(unit);
	}

	public static boolean canReach(final CUnit unit, final float x, final float y, final float range) {
		final double distance = unit.distance(x, y);
		if (distance <= range) {
			return true;
		}
		return false;
	}

	public static boolean canReachToPathing(final CUnit unit, final float range, final float rotation,
			final ArgbImage pathingPixelMap, final float x, final float y, final float distanceSquared) {
		return canReachToPathing(unit, range, rotation, pathingPixelMap, x, y, distanceSquared, false);
	}

	public static boolean canReachToPathing(final CUnit unit, final float range, final float rotation,
			final ArgbImage pathingPixelMap, final float x, final float y) {
		// Range in pathing cells, plus one
		int cells = (int) Math.floor(range / 32f) + 1;
		return canReachToPathing(unit, range, rotation, pathingPixelMap, x, y, cells * cells);
	}

	private static final class RegionMatchImpl implements CRegionEnumFunction {
		private boolean found;
		private final CRegion target;

		private RegionMatchImpl(final CRegion target) {
			this.target = target;
		}

		@Override
		public boolean call(final CRegion region) {
			if (region == this.target) {
				this.found = true;
			}
			return this.found;
		}
	}

	static final class RegionCheckerImpl implements CRegionEnumFunction {
		CUnit unit;
		CRegionManager regionManager;

		@Override
		public boolean call(final CRegion region) {
			// add returns false for a region reported twice, so it enters only once; regions
			// already held before fire no enter event.
			if (this.unit.containingRegions.add(region)) {
				if (!this.unit.priorContainingRegions.contains(region)) {
					this.unit.dispatchRegionEvent(this.regionManager, region, true);
				}
			}
			return false;
		}

		public RegionCheckerImpl reset(CUnit unit, CRegionManager regionManager) {
			this.unit = unit;
			this.regionManager = regionManager;
			return this;
		}
	}
}
