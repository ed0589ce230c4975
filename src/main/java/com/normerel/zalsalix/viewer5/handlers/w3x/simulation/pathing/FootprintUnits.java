package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWorldCollision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// grid-bucketed unit spatial index for the footprint occupancy test. Candidates come from a stamp
// filtered bucket lookup, and filtering then repeats the exact scan's AABB and footprint-overlap
// tests. Positions outside the bucket grid fall back to the exact global query.
final class FootprintUnits {
	// bucket size in world units
	private static final float BUCKET = 256.0F;
	// safety margin beyond the index radius, absorbing float rounding in collision rectangles
	private static final float MARGIN = 2.0F;
	// equivalence self-check against the global query; enable with -Dzalsalix.footprintUnitsCheck=true
	private static final boolean CHECK = Boolean.getBoolean("zalsalix.footprintUnitsCheck");

	/**
	 * Contents are current only while stamp equals the owner's stamp.
	 */
	private static final class Bucket {
		private int stamp;
		private int count;
		// unit AABBs flattened x, y, width, height and footprint cells flattened x, y, size;
		// the arrays grow on demand.
		private CUnit[] units = new CUnit[8];
		private float[] squares = new float[32];
		private int[] cells = new int[24];
	}

	private final List<CUnit> found = new ArrayList<>();
	private final Rectangle gatherArea = new Rectangle();

	private CWorldCollision collision;
	private PathingGrid grid;
	private int tick;
	private int footprintCells;
	private PathingGrid.MovementType movementType;
	private int epoch;
	private int stamp;
	// change counter of the unit store that the buckets were built from
	private int unitChanges;

	private int columns;
	private int rows;
	private Bucket[] buckets = new Bucket[0];
	private float originX;
	private float originY;

	private float reach;

	public FootprintUnits() {
		// -1 keeps a first prepare with epoch 0 from matching the unset state.
		this.epoch = -1;
	}

	// refreshes the index when anything it was built from has changed: the unit store (tracked),
	// the epoch, the tick, footprint size or movement type, or the grid itself
	public void prepare(final PathingGrid grid, final CWorldCollision collision, final int epoch, final int tick,
			final int footprintCells, final PathingGrid.MovementType movementType) {
		final int unitChanges = collision.getUnitChanges();
		// With every input unchanged, the buckets keep their stamps and stay valid.
		if ((grid == this.grid) && (collision == this.collision) && (epoch == this.epoch) && (tick == this.tick)
				&& (footprintCells == this.footprintCells) && (movementType == this.movementType)
				&& (unitChanges == this.unitChanges)) {
			return;
		}
		// The arrays are rebuilt only for a new grid, or on first use. Otherwise they are reused
		// and only re-stamped.
		if ((grid != this.grid) || (this.buckets.length == 0)) {
			// cover the full grid plus one bucket on every side, so an in grid footprint's whole
			// candidate window stays inside the arrays
			this.columns = ((grid.getWidth() << 5) / (int) BUCKET) + 2;
			this.rows = ((grid.getHeight() << 5) / (int) BUCKET) + 2;
			this.buckets = new Bucket[this.columns * this.rows];
			this.originX = grid.getWorldX(0) - 16.0F;
			this.originY = grid.getWorldY(0) - 16.0F;
			// fresh buckets start unstamped, so the counter can safely restart with the array
			this.stamp = 0;
		}
		this.grid = grid;
		this.collision = collision;
		this.epoch = epoch;
		this.tick = tick;
		this.footprintCells = footprintCells;
		this.movementType = movementType;
		this.unitChanges = unitChanges;
		this.reach = collision.footprintCandidateReach(footprintCells);
		// Bumping the stamp marks every bucket stale at once. Each bucket is refilled lazily by
		// the first lookup that lands in it.
		this.stamp++;
	}

	/**
	 * Reports whether a unit other than the two ignored ones occupies the footprint centred at
	 * this point. prepare must have run first.
	 */
	public boolean intersects(final float centerX, final float centerY, final CUnit ignoredA, final CUnit ignoredB) {
		final boolean lookUp = this.lookUp(centerX, centerY, ignoredA, ignoredB);
		// In check mode every answer is also computed by the global scan, and any disagreement
		// throws.
		if (CHECK && (this.collision.intersectsFootprintOtherThan(this.grid, centerX, centerY, this.footprintCells,
				ignoredA, ignoredB, this.movementType, this.tick) != lookUp)) {
			throw new IllegalStateException(
					"footprint units differ at " + centerX + ", " + centerY + ": " + lookUp);
		}
		return lookUp;
	}

	private boolean lookUp(final float centerX, final float centerY, final CUnit ignoredA, final CUnit ignoredB) {
		final float column = (centerX - this.originX) / BUCKET;
		final float row = (centerY - this.originY) / BUCKET;
		// The negated comparisons also send NaN coordinates to the exact global query, because
		// every comparison with NaN is false.
		if (!(column >= 0) || !(row >= 0) || (column >= this.columns) || (row >= this.rows)) {
			return this.collision.intersectsFootprintOtherThan(this.grid, centerX, centerY, this.footprintCells,
					ignoredA, ignoredB, this.movementType, this.tick);
		}
		// Truncation equals floor here because both values were checked to be non-negative.
		final int bucketColumn = (int) column;
		final int bucketRow = (int) row;
		Bucket bucket = this.buckets[(bucketRow * this.columns) + bucketColumn];
		if (bucket == null) {
			bucket = new Bucket();
			this.buckets[(bucketRow * this.columns) + bucketColumn] = bucket;
		}
		if (bucket.stamp != this.stamp) {
			this.fill(bucket, bucketColumn, bucketRow);
		}

		final int footprintCells = this.footprintCells;
		final int minCellX = this.grid.getFootprintCellX(centerX, footprintCells);
		final int minCellY = this.grid.getFootprintCellY(centerY, footprintCells);
		final float searchX = centerX - this.reach;
		final float searchY = centerY - this.reach;
		final float searchSize = this.reach + this.reach;
		final float[] squares = bucket.squares;
		final int[] cells = bucket.cells;
		final CUnit[] units = bucket.units;
		final int n = bucket.count;
		for (int i = 0; i < n; i++) {
			final int square = i << 2;
			final float squareX = squares[square];
			final float squareY = squares[square + 1];
			// Strict comparisons mean a rectangle that only touches the search square's edge is
			// skipped.
			if ((squareX >= searchX + searchSize) || (squareX + squares[square + 2] <= searchX) || (squareY >= searchY + searchSize) || (squareY + squares[square + 3] <= searchY)) {
				continue;
			}
			final int cellSquare = i * 3;
			final int minCellXOther = cells[cellSquare];
			final int minCellYOther = cells[cellSquare + 1];
			final int otherCells = cells[cellSquare + 2];
			// Cell ranges are half-open. A 4-cell footprint at 10 covers 10 to 13, so another
			// starting at 14 does not overlap.
			if ((minCellXOther >= minCellX + footprintCells) || (minCellX >= minCellXOther + otherCells) || (minCellYOther >= minCellY + footprintCells) || (minCellY >= minCellYOther + otherCells)) {
				continue;
			}
			final CUnit candidate = units[i];
			if ((candidate == ignoredA) || (candidate == ignoredB)) {
				continue;
			}
			return true;
		}
		return false;
	}

	private void fill(final Bucket bucket, final int bucketColumn, final int bucketRow) {
		final float radius = this.reach + MARGIN;
		// The gather area is the bucket expanded by the radius on every side. With reach 48, the
		// radius is 50 and the square side is 356, so every unit whose rectangle can meet a search
		// square centred in this bucket is collected.
		this.gatherArea.set(bucketColumn * BUCKET + this.originX - radius,
				bucketRow * BUCKET + this.originY - radius, radius * 2 + BUCKET, radius * 2 + BUCKET);
		this.found.clear();
		this.collision.collectFootprintCandidates(this.gatherArea,
				this.movementType == PathingGrid.MovementType.AMPHIBIOUS, this.tick, this.found);
		bucket.stamp = this.stamp;
		bucket.count = 0;
		for (int i = 0, n = this.found.size(); i < n; i++) {
			final CUnit unit = this.found.get(i);
			// units without a footprint drop out
			final float collisionSize = unit.getUnitType().getCollisionSize();
			if (collisionSize <= 0) {
				continue;
			}
			// the store may return one unit several times; only one record is kept per unit
			boolean alreadyStored = false;
			// Linear search keeps the bucket free of duplicates, at a quadratic cost in its unit
			// count.
			for (int stored = 0; stored < bucket.count; stored++) {
				if (bucket.units[stored] == unit) {
					alreadyStored = true;
					break;
				}
			}
			if (alreadyStored) {
				continue;
			}
			final int count = bucket.count++;
			if (count == bucket.units.length) {
				// Arrays double together, keeping four floats and three ints per unit. For
				// example, at count 8 they grow to 16 units, 64 floats and 48 ints.
				bucket.units = Arrays.copyOf(bucket.units, count << 1);
				bucket.squares = Arrays.copyOf(bucket.squares, count << 3);
				bucket.cells = Arrays.copyOf(bucket.cells, count * 6);
			}
			final Rectangle square = unit.getCollisionRectangle();
			final int cells = PathingGrid.getFootprintCells(collisionSize);
			bucket.units[count] = unit;
			bucket.squares[count << 2] = square.x;
			bucket.squares[(count << 2) + 1] = square.y;
			bucket.squares[(count << 2) + 2] = square.width;
			bucket.squares[(count << 2) + 3] = square.height;
			bucket.cells[count * 3] = this.grid.getFootprintCellX(unit.getX(), cells);
			bucket.cells[(count * 3) + 1] = this.grid.getFootprintCellY(unit.getY(), cells);
			bucket.cells[(count * 3) + 2] = cells;
		}
		// the scratch list is reused; do not keep stale unit references in it
		this.found.clear();
	}
}
