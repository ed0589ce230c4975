/*
 * Labels every land cell of the pathing grid with the id of its 4-connected area, using a
 * breadth-first flood fill that runs once in the constructor. of() keeps one instance on the
 * controller and rebuilds it only when the simulation's grid object differs. massNear maps a world
 * point to the mass of the closest land cell within a radius, so two points share land when their
 * ids match.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;

import java.util.Arrays;

/**
 * Land masses of the map as 4-connected areas of pathing cells, so "can this
 * worker reach there" becomes two array lookups.
 */
final class AILand {
	private static final int NONE = -1;

	private final PathingGrid grid;
	private final int width;
	private final int height;
	/**
	 * One entry per cell in row-major order (index = y * width + x), holding a mass id counted
	 * from 0 or NONE for cells that are not land.
	 */
	private final int[] masses;

	private AILand(final PathingGrid grid) {
		this.grid = grid;
		this.width = grid.getWidth();
		this.height = grid.getHeight();
		this.masses = new int[this.width * this.height];
		Arrays.fill(this.masses, NONE);
		// Sized to the cell count, which is enough because a cell is marked before it is queued
		// and so enters at most once.
		final int[] queue = new int[this.masses.length];
		int massCount = 0;
		for (int start = 0; start < this.masses.length; start++) {
			if (this.masses[start] != NONE || !isLand(start)) {
				continue;
			}
			this.masses[start] = massCount;
			int head = 0;
			int tail = 0;
			queue[tail++] = start;
			while (head < tail) {
				final int cell = queue[head++];
				final int cx = cell % this.width;
				final int cy = cell / this.width;
				for (int d = 0; d < 4; d++) {
					// d = 0..3 give the offsets (+1,0), (-1,0), (0,+1), (0,-1); diagonal cells
					// never join a mass.
					final int nx = cx + (d == 0 ? 1 : d == 1 ? -1 : 0);
					final int ny = cy + (d == 2 ? 1 : d == 3 ? -1 : 0);
					if ((nx >= 0) && (ny >= 0) && (nx < this.width) && (ny < this.height)) {
						final int neighbor = (ny * this.width) + nx;
						if ((this.masses[neighbor] == NONE) && isLand(neighbor)) {
							this.masses[neighbor] = massCount;
							queue[tail++] = neighbor;
						}
					}
				}
			}
			massCount++;
		}
	}

	/** land cell: terrain pathing flag 2 clear and flag 64 set */
	private boolean isLand(final int cell) {
		final short pathing = this.grid.getTerrainPathing(
				this.grid.getWorldX(cell % this.width), this.grid.getWorldY(cell / this.width));
		return !PathingGrid.PathingFlags.isPathingFlag(pathing, 2)
				&& PathingGrid.PathingFlags.isPathingFlag(pathing, 64);
	}

	/** lazily (re)computed whenever the pathing grid changes */
	public static AILand of(final AIController ai) {
		if ((ai.land == null) || (ai.land.grid != ai.simulation.getPathingGrid())) {
			ai.land = new AILand(ai.simulation.getPathingGrid());
		}
		return ai.land;
	}

	public int massNear(final float x, final float y, final float radiusWorld) {
		final int cx0 = this.grid.getCellX(x);
		final int cy0 = this.grid.getCellY(y);
		// Converts world units to cells at 32 per cell, e.g. 100 gives ceil(3.125) = 4.
		final int radius = (int) Math.ceil(radiusWorld / 32f);
		// mass of the nearest land cell within a circular radius
		int bestDist = Integer.MAX_VALUE;
		int mass = NONE;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				final int cx = cx0 + dx;
				final int cy = cy0 + dy;
				final int dist = (dx * dx) + (dy * dy);
				// Skipping dist >= bestDist keeps the first cell found on ties, scanning rows from
				// the top, left to right; NONE is returned if no land cell lies in range.
				if ((cx < 0) || (cy < 0) || (cx >= this.width) || (cy >= this.height) || (dist >= bestDist)) {
					continue;
				}
				if (dist <= (radius * radius)) {
					final int m = this.masses[(cy * this.width) + cx];
					if (m != NONE) {
						mass = m;
						bestDist = dist;
					}
				}
			}
		}
		return mass;
	}
}
