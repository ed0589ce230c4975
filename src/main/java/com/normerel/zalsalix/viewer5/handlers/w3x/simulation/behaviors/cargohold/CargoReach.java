package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid.MovementType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.Arrays;

/**
 * Terrain reachability queries shared by cargo abilities: a flood fill
 * answering "nearest cell this unit can stand on", and searches over the
 * unit's reachable cells that answer shoreline questions for transports.
 */
public final class CargoReach {
	private static final float CELL_SIZE = 32f;

	/** Half-width of each meeting search in cells, centered on the unit's
	 * cell. */
	public static final int MEETING_SEARCH_RADIUS_CELLS = 56;

	/** A shore spot found near the transport that lies farther than this from
	 * the unit may be replaced by one found near the unit. */
	private static final float WALK_OFF_DISTANCE = 512f;

	/** Maximum distance from the unit for that replacement spot. */
	private static final float NEAR_WATER_DISTANCE = 256f;

	/** Half-width in cells of the search used by {@link #reachableOnTheWay}. */
	private static final int DROP_SEARCH_RADIUS_CELLS = 96;

	/**
	 * The first four entries are orthogonal steps and the last four are diagonal. Diagonal steps
	 * do not check the two orthogonal cells beside them.
	 */
	private static final int[] DX = { 1, -1, 0, 0, 1, 1, -1, -1 };
	private static final int[] DY = { 0, 0, 1, -1, 1, -1, 1, -1 };

	private static boolean[] visited = new boolean[0];
	private static int[] queue = new int[0];
	private static boolean[] transportReach = new boolean[0];

	private CargoReach() {
	}

	/**
	 * Nearest cell to (x, y) the unit can stand on, as a center coordinate.
	 * Fliers, immobile units and units without a movement type get the
	 * requested point back unchanged. Falls back to the unit's own position
	 * when no closer reachable cell is found.
	 */
	public static float[] nearestReachable(final CSimulation simulation, final CUnit unit, final float x, final float y) {
		// With Integer.MAX_VALUE, the radius check never rejects a cell, so only the grid bounds
		// limit the search.
		return nearestReachable(simulation, unit, x, y, Integer.MAX_VALUE);
	}

	public static float[] nearestReachable(final CSimulation simulation, final CUnit unit, final float x, final float y,
			final int maxRadiusCells) {
		final MovementType movementType = unit.getMovementType();
		if ((movementType == null) || (movementType == MovementType.FLY) || (movementType == MovementType.DISABLED)) {
			return new float[] { x, y };
		}
		final float[] nearest = search(simulation, unit, x, y, null, maxRadiusCells, false);
		return nearest != null ? nearest : new float[] { unit.getX(), unit.getY() };
	}

	/**
	 * A cell the unit can reach from which some cell reachable by the
	 * transport lies within {@code shoreDistance}. Returns the unit's own
	 * position when it already stands in the transport's reachable area or
	 * when no such cell is found.
	 */
	public static float[] nearestShore(final CSimulation simulation, final CUnit unit, final CUnit transport,
			final float shoreDistance) {
		final MovementType movementType = unit.getMovementType();
		final MovementType transportMovementType = transport.getMovementType();
		if ((movementType == null) || (movementType == MovementType.FLY)
				|| (movementType == MovementType.DISABLED)
				|| (transportMovementType == null)
				|| (transportMovementType == MovementType.FLY)
				|| (transportMovementType == MovementType.DISABLED)) {
			// When either unit flies or cannot move, meet at the cell nearest the transport
			// instead of at a shoreline.
			return nearestReachable(simulation, unit, transport.getX(), transport.getY(), MEETING_SEARCH_RADIUS_CELLS);
		}

		final PathingGrid grid = simulation.getPathingGrid();
		if (!floodTransportReach(grid, transport)) {
			return new float[] { unit.getX(), unit.getY() };
		}
		final int width = grid.getWidth();
		final int height = grid.getHeight();
		final int cellX = grid.getCellX(unit.getX());
		final int cellY = grid.getCellY(unit.getY());
		// The unit already stands on a cell the transport can reach, so no walk is needed.
		if ((cellX >= 0) && (cellY >= 0) && (cellX < width) && (cellY < height)
				&& transportReach[(cellY * width) + cellX]) {
			return new float[] { unit.getX(), unit.getY() };
		}

		// For example, a shoreDistance of 100 gives ceil(3.125) = 4, so a 9 x 9 cell window is
		// sampled around each candidate.
		final int reach = (int) Math.ceil(shoreDistance / CELL_SIZE);
		final PointTest valid = (x, y) -> {
			final int centerX = grid.getCellX(x);
			final int centerY = grid.getCellY(y);
			for (int dy = -reach; dy <= reach; dy++) {
				for (int dx = -reach; dx <= reach; dx++) {
					final int sampleX = centerX + dx;
					final int sampleY = centerY + dy;
					if ((sampleX < 0) || (sampleY < 0) || (sampleX >= width) || (sampleY >= height)) {
						continue;
					}
					if (transportReach[(sampleY * width) + sampleX]
							&& (StrictMath.hypot(
									grid.getWorldX(sampleX) - x,
									grid.getWorldY(sampleY) - y) <= shoreDistance)) {
						return true;
					}
				}
			}
			return false;
		};
		// First, among the unit's reachable cells, find the valid spot nearest the transport. If
		// that spot is too far for the unit, search again for the spot nearest the unit.
		float[] shore = search(simulation, unit, transport.getX(), transport.getY(), valid, MEETING_SEARCH_RADIUS_CELLS, false);
		if ((shore == null)
				|| (StrictMath.hypot(shore[0] - unit.getX(), shore[1] - unit.getY()) > WALK_OFF_DISTANCE)) {
			final float[] nearWater = search(simulation, unit, unit.getX(), unit.getY(), valid, MEETING_SEARCH_RADIUS_CELLS, false);
			if ((nearWater != null) && (StrictMath.hypot(nearWater[0] - unit.getX(), nearWater[1] - unit.getY()) <= NEAR_WATER_DISTANCE)) {
				shore = nearWater;
			}
		}
		return shore != null ? shore : new float[] { unit.getX(), unit.getY() };
	}

	/**
	 * Among reachable cells within {@link #DROP_SEARCH_RADIUS_CELLS} where
	 * {@code test} holds, the one with the smallest sum of straight-line
	 * distance from the unit and distance to (targetX, targetY).
	 * {@code null} when no cell qualifies, including when the unit cannot
	 * move.
	 */
	public static float[] reachableOnTheWay(final CSimulation simulation, final CUnit unit, final float targetX,
			final float targetY,
			final PointTest test) {
		final MovementType movementType = unit.getMovementType();
		// Fliers are not excluded here. For them, search queues every in-bounds cell without
		// checking pathability.
		if ((movementType == null) || (movementType == MovementType.DISABLED)) {
			return null;
		}
		return search(simulation, unit, targetX, targetY, test, DROP_SEARCH_RADIUS_CELLS, true);
	}

	private static float[] search(final CSimulation simulation, final CUnit unit, final float targetX,
			final float targetY, final PointTest test, final int radiusCells, final boolean includeWalkingDistance) {
		final MovementType movementType = unit.getMovementType();
		final PathingGrid pathingGrid = simulation.getPathingGrid();
		final float collisionSize = unit.getUnitType().getCollisionSize();
		final int cellX = pathingGrid.getCellX(unit.getX());
		final int cellY = pathingGrid.getCellY(unit.getY());
		final int targetCellX = pathingGrid.getCellX(targetX);
		final int targetCellY = pathingGrid.getCellY(targetY);
		final boolean flies = movementType == MovementType.FLY;
		final int width = pathingGrid.getWidth();
		final int height = pathingGrid.getHeight();
		if ((cellX < 0) || (cellY < 0) || (cellX >= width) || (cellY >= height)) {
			return null;
		}
		// The three shared buffers are always resized together, here and in floodTransportReach.
		// After a flood, therefore, this branch only clears visited and leaves transportReach
		// intact for the shore test in nearestShore that reads it during this search.
		if ((visited.length != (width * height))) {
			visited = new boolean[width * height];
			queue = new int[width * height];
			transportReach = new boolean[width * height];
		} else {
			Arrays.fill(visited, false);
		}

		final int startIndex = (cellY * width) + cellX;
		visited[startIndex] = true;
		queue[0] = startIndex;
		// Searches without a test compare squared distances to the target.
		double bestDistance = distanceSquared(unit.getX(), unit.getY(), targetX, targetY);
		int bestCellX = cellX;
		int bestCellY = cellY;
		double bestMetric = Double.MAX_VALUE;
		boolean found = false;
		int head = 0;
		int tail = 1;
		while (head < tail) {
			final int index = queue[head++];
			// Indices are row-major, so index = y * width + x.
			final int x = index % width;
			final int y = index / width;
			if (test != null) {
				final float worldX = pathingGrid.getWorldX(x);
				final float worldY = pathingGrid.getWorldY(y);
				// Without walking distance, the metric is only the distance to the target.
				final double metric = (includeWalkingDistance
						? StrictMath.hypot(worldX - unit.getX(), worldY - unit.getY())
						: 0.0)
						+ StrictMath.hypot(targetX - worldX, targetY - worldY);
				// The test can scan a whole window of cells, so it runs only when the metric would
				// improve. On equal metrics, the cell dequeued first is kept.
				if ((metric < bestMetric) && test.test(worldX, worldY)) {
					found = true;
					bestMetric = metric;
					bestCellX = x;
					bestCellY = y;
				}
			} else {
				// Reaching the target's own cell returns the exact target point rather than the
				// cell center.
				if ((x == targetCellX) && (y == targetCellY)) {
					return new float[] { targetX, targetY };
				}
				final double distance = distanceSquared(pathingGrid.getWorldX(x), pathingGrid.getWorldY(y), targetX,
						targetY);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestCellX = x;
					bestCellY = y;
				}
			}

			for (int direction = 0; direction < DX.length; direction++) {
				final int nextX = x + DX[direction];
				final int nextY = y + DY[direction];
				// The radius is a square measured from the unit's cell, not from the target. With
				// radius 56, at most 113 x 113 cells are explored.
				if ((nextX < 0) || (nextY < 0) || (nextX >= width) || (nextY >= height)
						|| (Math.abs(nextX - cellX) > radiusCells) || (Math.abs(nextY - cellY) > radiusCells)) {
					continue;
				}
				final int nextIndex = (nextY * width) + nextX;
				// A cell is marked visited before its pathability check, so a blocked cell is
				// checked once and never queued. Each cell enters the queue at most once, so a
				// queue of width * height entries cannot overflow. The start cell is queued
				// without any pathability check.
				if (!visited[nextIndex]) {
					visited[nextIndex] = true;
					if (flies || pathingGrid.isCellPathable(nextX, nextY, movementType, collisionSize)) {
						queue[tail++] = nextIndex;
					}
				}
			}
		}
		if (test != null) {
			return found ? new float[] { pathingGrid.getWorldX(bestCellX), pathingGrid.getWorldY(bestCellY) }
					: null;
		}
		return (bestCellX == cellX) && (bestCellY == cellY)
				? null
				: new float[] {
						pathingGrid.getWorldX(bestCellX),
						pathingGrid.getWorldY(bestCellY) };
	}

	private static double distanceSquared(final float fromX, final float fromY, final float toX, final float toY) {
		final double dx = toX - fromX;
		final double dy = toY - fromY;
		return (dx * dx) + (dy * dy);
	}

	private static boolean floodTransportReach(final PathingGrid pathingGrid, final CUnit transport) {
		final int width = pathingGrid.getWidth();
		final int height = pathingGrid.getHeight();
		final int cellX = pathingGrid.getCellX(transport.getX());
		final int cellY = pathingGrid.getCellY(transport.getY());
		// If the transport is off the grid, the flood reports false, and nearestShore keeps the
		// unit where it is.
		if ((cellX < 0) || (cellY < 0) || (cellX >= width) || (cellY >= height)) {
			return false;
		}
		if ((transportReach.length != (width * height))) {
			transportReach = new boolean[width * height];
			queue = new int[width * height];
			visited = new boolean[width * height];
		} else {
			Arrays.fill(transportReach, false);
		}

		final MovementType movementType = transport.getMovementType();
		final float collisionSize = transport.getUnitType().getCollisionSize();
		final int startIndex = (cellY * width) + cellX;
		transportReach[startIndex] = true;
		queue[0] = startIndex;
		int head = 0;
		int tail = 1;
		while (head < tail) {
			final int index = queue[head++];
			final int x = index % width;
			final int y = index / width;
			for (int direction = 0; direction < DX.length; direction++) {
				final int nextX = x + DX[direction];
				final int nextY = y + DY[direction];
				if ((nextX < 0) || (nextY < 0) || (nextX >= width) || (nextY >= height)) {
					continue;
				}
				final int nextIndex = (nextY * width) + nextX;
				if (transportReach[nextIndex]
						|| !pathingGrid.isCellPathable(nextX, nextY, movementType, collisionSize)) {
					continue;
				}
				transportReach[nextIndex] = true;
				queue[tail++] = nextIndex;
			}
		}
		return true;
	}

	public interface PointTest {
		boolean test(float x, float y);
	}
}
