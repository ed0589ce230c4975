/*
 * Indexes regions by the 32-unit cells that their rectangles overlap, so a point lookup reads one
 * map entry instead of testing every region. Rectangles are added and removed cell by cell, and a
 * region is listed at most once per cell. A point query hands each covering region to a callback.
 * A unit's region events can be queued during a step and are run afterwards by dispatchLateUnits.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * The regions of the game by the pathing cells (32 by 32) that they cover, for finding those that
 * hold a point, and the dispatch of the units' enter and leave events.
 */
public class CRegionManager {
	private static final float CELL_SIZE = 32f;
	/** By cell key: the regions covering the cell, in order of addition. */
	private final Map<Long, List<CRegion>> cellToRegions = new HashMap<>();
	/** Units whose deferred region events run after the step, in order of queuing. */
	private final Set<CUnit> lateUnits = new LinkedHashSet<>();

	/**
	 * Packs the column into the high 32 bits and the row into the low 32. Masking the row keeps a
	 * negative row from filling the high half with ones, so (0, -1) and (-1, -1) get different
	 * keys.
	 */
	private static long cellKey(final int cellX, final int cellY) {
		return (((long) cellX) << 32) | (cellY & 0xFFFFFFFFL);
	}

	/**
	 * Uses floor rather than a cast so that negative coordinates fall into the cell below them:
	 * -10 gives cell -1, where a cast would give 0.
	 */
	private static int cellOf(final float coordinate) {
		return (int) Math.floor(coordinate / CELL_SIZE);
	}

	/**
	 * Lets the region cover each cell that the rectangle overlaps; a rectangle without width or
	 * height covers the cells of its edge.
	 */
	public void addRectangle(final CRegion region, final Rectangle rect) {
		final int minX = cellOf(rect.x);
		final int minY = cellOf(rect.y);
		// The last cell is the one just before the far edge, so a rectangle from x 0 to 64 covers
		// cells 0 and 1, since ceil(64 / 32) - 1 = 1. The max keeps a zero-width rectangle at x 64
		// on cell 2 instead of ending at cell 1, before it starts.
		final int maxX = Math.max(minX, (int) Math.ceil((rect.x + rect.width) / CELL_SIZE) - 1);
		final int maxY = Math.max(minY, (int) Math.ceil((rect.y + rect.height) / CELL_SIZE) - 1);
		for (int cellX = minX; cellX <= maxX; cellX++) {
			for (int cellY = minY; cellY <= maxY; cellY++) {
				final List<CRegion> regions = this.cellToRegions.computeIfAbsent(cellKey(cellX, cellY),
						key -> new ArrayList<>());
				// Keeps a region listed once per cell when its rectangles overlap, so a point
				// query calls the function once per region.
				if (!regions.contains(region)) {
					regions.add(region);
				}
			}
		}
	}

	/** The region no longer covers the cells that the rectangle overlaps. */
	public void removeRectangle(final CRegion region, final Rectangle rect) {
		final int minX = cellOf(rect.x);
		final int minY = cellOf(rect.y);
		// Uses the same cell range as addRectangle, so removing a rectangle that was added touches
		// the same cells.
		final int maxX = Math.max(minX, (int) Math.ceil((rect.x + rect.width) / CELL_SIZE) - 1);
		final int maxY = Math.max(minY, (int) Math.ceil((rect.y + rect.height) / CELL_SIZE) - 1);
		for (int cellX = minX; cellX <= maxX; cellX++) {
			for (int cellY = minY; cellY <= maxY; cellY++) {
				final List<CRegion> regions = this.cellToRegions.get(cellKey(cellX, cellY));
				// Cells that were never covered have no list, and lists emptied here stay in the
				// map.
				if (regions != null) {
					regions.remove(region);
				}
			}
		}
	}

	/** The region covers no cell any more. */
	public void removeRegion(final CRegion region) {
		// Walks every cell list, so the cost grows with all the cells ever covered rather than
		// with the region's own size.
		for (final List<CRegion> regions : this.cellToRegions.values()) {
			regions.remove(region);
		}
	}

	/**
	 * Calls the function for each region that covers the cell of the point, until it returns true.
	 */
	public void checkRegionsAt(final float x, final float y, final CRegionEnumFunction function) {
		// Only the cell of the point is read, so a region whose rectangle merely touches that cell
		// is still offered to the function.
		final List<CRegion> regions = this.cellToRegions.get(cellKey(cellOf(x), cellOf(y)));
		if (regions == null) {
			return;
		}
		// A copy, as the function may add rectangles.
		for (final CRegion region : new ArrayList<>(regions)) {
			if (function.call(region)) {
				return;
			}
		}
	}

	public void onUnitEnterRegion(final CUnit unit, final CRegion region) {
		// Forwards the event to the region; the manager adds nothing to it.
		region.onUnitEnterRegion(unit);
	}

	public void onUnitLeaveRegion(final CUnit unit, final CRegion region) {
		region.onUnitLeaveRegion(unit);
	}

	/** The unit's region events, held back, run once the step is over ({@link #dispatchLateUnits}). */
	public void queueLateUnit(final CUnit unit) {
		// Because lateUnits is a set, a unit queued twice before dispatch is dispatched once, at
		// its first place in the queue.
		this.lateUnits.add(unit);
	}

	/** Runs the region events held back for the queued units, each unit's in its order. */
	public void dispatchLateUnits() {
		if (this.lateUnits.isEmpty()) {
			return;
		}
		// The set is copied and cleared before dispatch, so units queued while dispatching wait
		// for the next call and do not change the set being walked.
		final List<CUnit> units = new ArrayList<>(this.lateUnits);
		this.lateUnits.clear();
		for (final CUnit unit : units) {
			unit.dispatchPendingRegionEvents(this);
		}
	}
}
