/*
 * Stores, per fog cell, one byte of fog state, one byte of detection bits and one int scan number,
 * in row-major arrays sized from the pathing grid. fogVisibleCells opens each update by turning
 * visible cells fogged and clearing detection; then units' sight and modifiers mark cells again. A
 * viewer's sight pass calls setViewerCell, then checkCardinalVision and checkDiagonalVision for
 * cells in order outward, then clearViewerCell. A cell is revealed only when its neighbour toward
 * the viewer was reached in the same scan and the terrain there does not block. Queries map world
 * points to cells through the pathing grid and treat points off the grid as masked or undetected.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision;

import java.util.Arrays;
import java.util.List;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSightWorld;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * What one player sees of the map: a grid of fog of war cells (one terrain tile, four by four
 * pathing cells, each), each masked until the player first sees it, then visible while one of the
 * player's sources of sight reaches it, and fogged after.
 */
public class CPlayerFogOfWar {
	/**
	 * World units across one fog cell, as getSightCells counts them.
	 */
	private static final float CELL_SIZE = 128f;
	private final int width;
	private final int height;
	private final byte[] fogOfWarData;
	/** Per cell, the levels of invisibility that the player's detectors see through, one bit each. */
	private final byte[] detectionData;
	/** Per cell, the sight scan that last reached it; a scan reaches on from the cells it reached. */
	private final int[] scanData;
	/**
	 * Number of the current sight scan. Bumping it makes every cell marked by an earlier scan
	 * count as not reached, without clearing scanData.
	 */
	private int scan;

	public CPlayerFogOfWar(final PathingGrid pathingGrid) {
		// Divides by four rounding up, so a partial block of pathing cells at the edge still gets
		// a fog cell: a pathing width of 130 gives (130 + 3) / 4 = 33.
		this.width = (pathingGrid.getWidth() + 3) / 4;
		this.height = (pathingGrid.getHeight() + 3) / 4;
		this.fogOfWarData = new byte[this.width * this.height];
		// Every cell starts masked until a source of sight or a modifier marks it.
		Arrays.fill(this.fogOfWarData, CFogState.MASKED.getMask());
		this.detectionData = new byte[this.width * this.height];
		this.scanData = new int[this.width * this.height];
	}

	/** Whether the cell at the offset from a viewer lies within the sight radius, in cells. */
	public static boolean isInSight(final int cellOffsetX, final int cellOffsetY, final int sightRadiusCells) {
		// Compares squared lengths, so no square root is needed. Offset (3, 4) with radius 5 gives
		// 9 + 16 = 25 <= 25, in sight; offset (4, 4) gives 32, out of sight.
		return ((cellOffsetX * cellOffsetX) + (cellOffsetY * cellOffsetY)) <= (sightRadiusCells * sightRadiusCells);
	}

	private int indexOf(final int indexX, final int indexY) {
		// Returns -1 for cells off the grid, and every caller checks for it. Points beyond the map
		// edge are therefore ignored rather than indexing into a wrong row.
		if ((indexX < 0) || (indexY < 0) || (indexX >= this.width) || (indexY >= this.height)) {
			return -1;
		}
		return (indexY * this.width) + indexX;
	}

	/**
	 * Whether the player sees the point and detects there the levels of invisibility given (one bit
	 * each).
	 */
	public boolean isDetecting(final CSimulation game, final PathingGrid pathingGrid, final float x, final float y,
			final byte invisLevels) {
		final int index = indexOf(pathingGrid.getFogOfWarIndexX(x), pathingGrid.getFogOfWarIndexY(y));
		// Needs both a VISIBLE cell and at least one shared bit. Detection bits 0b011 against
		// asked levels 0b100 give 0, so nothing is detected even though the cell is visible.
		return (index >= 0) && (this.fogOfWarData[index] == CFogState.VISIBLE.getMask())
				&& ((this.detectionData[index] & invisLevels) != 0);
	}

	/** Sets the cell to the state, and adds the levels of invisibility that are detected there. */
	public void setDetecting(final int indexX, final int indexY, final CFogState fogState, final byte detectors) {
		final int index = indexOf(indexX, indexY);
		if (index >= 0) {
			this.fogOfWarData[index] = fogState.getMask();
			// Bits are OR-ed in, so several detectors over one cell add up; only fogVisibleCells
			// clears them.
			this.detectionData[index] |= detectors;
		}
	}

	/** A sight scan begins at the viewer's cell, which it has reached. */
	public void setViewerCell(final int indexX, final int indexY) {
		// Each scan takes a fresh number before marking the viewer's cell, so cells reached by the
		// previous viewer do not count for this one. If the viewer's cell is off the grid, nothing
		// is reached and the scan reveals nothing.
		this.scan++;
		final int index = indexOf(indexX, indexY);
		if (index >= 0) {
			this.scanData[index] = this.scan;
		}
	}

	/** The sight scan is over. */
	public void clearViewerCell() {
		// Bumping the number ends the scan: no cell matches it until setViewerCell starts the next
		// scan, which bumps it again.
		this.scan++;
	}

	private boolean reached(final int indexX, final int indexY) {
		final int index = indexOf(indexX, indexY);
		// Off-grid cells are never reached, so sight cannot pass through a cell beyond the map
		// edge.
		return (index >= 0) && (this.scanData[index] == this.scan);
	}

	private void reveal(final int indexX, final int indexY, final byte detectors) {
		final int index = indexOf(indexX, indexY);
		if (index >= 0) {
			this.fogOfWarData[index] = CFogState.VISIBLE.getMask();
			this.detectionData[index] |= detectors;
			// Marking the cell reached lets cells further out be seen through it in the same scan.
			// A cell already visible from another viewer is revealed again and also takes this
			// viewer's detectors.
			this.scanData[index] = this.scan;
		}
	}

	/**
	 * Whether sight passes over the point between a cell and the one beyond it: ground higher than
	 * the viewer's blocks a viewer on the ground. A note, when given, keeps the answer for the next
	 * scan from the same place (1 open, 2 blocked).
	 */
	private static boolean passes(final CSightWorld world, final boolean isFlying, final float x, final float y,
			final int viewerTerrainZ, final byte[] notes, final int noteIndex) {
		// Flying viewers skip the terrain test and never write a note.
		if (isFlying) {
			return true;
		}
		// A note of 0 means not yet worked out, so a freshly zeroed notes array makes each point
		// get tested once and then remembered.
		if ((notes != null) && (notes[noteIndex] != 0)) {
			return notes[noteIndex] == 1;
		}
		// Equal height still passes; only strictly higher ground blocks the viewer.
		final boolean passes = world.getTerrainHeight(x, y) <= viewerTerrainZ;
		if (notes != null) {
			notes[noteIndex] = (byte) (passes ? 1 : 2);
		}
		return passes;
	}

	/**
	 * A cell in line with the viewer is seen when the scan reached the cell next to it on the
	 * viewer's side and sight passes over that cell.
	 */
	public void checkCardinalVision(final CSightWorld world, final PathingGrid pathingGrid, final byte detectors,
			final boolean isFlying, final int indexX, final int indexY, final int innerIndexX, final int innerIndexY,
			final float x, final float y, final float innerX, final float innerY, final int viewerTerrainZ) {
		// Same test without notes, so the terrain height is read on every call.
		checkCardinalVision(world, pathingGrid, detectors, isFlying, indexX, indexY, innerIndexX, innerIndexY, x, y,
				innerX, innerY, viewerTerrainZ, null, 0);
	}

	public void checkCardinalVision(final CSightWorld world, final PathingGrid pathingGrid, final byte detectors,
			final boolean isFlying, final int indexX, final int indexY, final int innerIndexX, final int innerIndexY,
			final float x, final float y, final float innerX, final float innerY, final int viewerTerrainZ,
			final byte[] notes, final int noteIndex) {
		// The reached check runs first, so terrain is read, and a note written, only for cells
		// whose inner neighbour the scan actually reached.
		if (reached(innerIndexX, innerIndexY)
				&& passes(world, isFlying, innerX, innerY, viewerTerrainZ, notes, noteIndex)) {
			reveal(indexX, indexY, detectors);
		}
	}

	/**
	 * A cell off the viewer's lines is seen through its neighbour toward the viewer: the one beside
	 * it along the longer offset, or the diagonal one when both offsets are the same.
	 */
	public void checkDiagonalVision(final CSightWorld world, final PathingGrid pathingGrid, final byte detectors,
			final boolean isFlying, final int cellOffsetX, final int cellOffsetY, final int indexX, final int indexY,
			final int innerIndexX, final int innerIndexY, final float x, final float y, final float innerX,
			final float innerY, final int viewerTerrainZ) {
		checkDiagonalVision(world, pathingGrid, detectors, isFlying, cellOffsetX, cellOffsetY, indexX, indexY,
				innerIndexX, innerIndexY, x, y, innerX, innerY, viewerTerrainZ, null, 0);
	}

	public void checkDiagonalVision(final CSightWorld world, final PathingGrid pathingGrid, final byte detectors,
			final boolean isFlying, final int cellOffsetX, final int cellOffsetY, final int indexX, final int indexY,
			final int innerIndexX, final int innerIndexY, final float x, final float y, final float innerX,
			final float innerY, final int viewerTerrainZ, final byte[] notes, final int noteIndex) {
		// Example: offset (3, 1) gives alongX only, so the cell is seen through (innerIndexX,
		// indexY) at point (innerX, y). Offset (2, 2) gives both, so it is seen through the
		// diagonal cell (innerIndexX, innerIndexY) at point (innerX, innerY).
		final boolean alongX = cellOffsetX >= cellOffsetY;
		final boolean alongY = cellOffsetY >= cellOffsetX;
		final int throughX = alongX ? innerIndexX : indexX;
		final int throughY = alongY ? innerIndexY : indexY;
		if (reached(throughX, throughY) && passes(world, isFlying, alongX ? innerX : x, alongY ? innerY : y,
				viewerTerrainZ, notes, noteIndex)) {
			reveal(indexX, indexY, detectors);
		}
	}

	/** The radius in fog cells that a sight radius reaches, rounded up. */
	public static int getSightCells(final float sightRadius) {
		// Example: a radius of 600 gives ceil(600 / 128) = ceil(4.6875) = 5 cells; a radius of 0
		// gives 0.
		return (int) Math.ceil(sightRadius / CELL_SIZE);
	}

	/** The state of the cell; a cell off the map is masked. */
	public CFogState getFogState(final CSimulation game, final int indexX, final int indexY) {
		if ((indexX < 0) || (indexY < 0) || (indexX >= this.width) || (indexY >= this.height)) {
			return CFogState.MASKED;
		}
		final byte mask = this.fogOfWarData[(indexY * this.width) + indexX];
		// Looks the stored byte up among CFogState.VALUES; a byte that matches no state is
		// reported as MASKED.
		for (final CFogState state : CFogState.VALUES) {
			if (state.getMask() == mask) {
				return state;
			}
		}
		return CFogState.MASKED;
	}

	/** The state of the cell that holds the point. */
	public CFogState getFogState(final CSimulation game, final PathingGrid pathingGrid, final float x,
			final float y) {
		return getFogState(game, pathingGrid.getFogOfWarIndexX(x), pathingGrid.getFogOfWarIndexY(y));
	}

	public boolean isVisible(final CSimulation game, final PathingGrid pathingGrid, final float x, final float y) {
		return getFogState(game, pathingGrid.getFogOfWarIndexX(x), pathingGrid.getFogOfWarIndexY(y))
				== CFogState.VISIBLE;
	}

	/** Sets the cells whose centre lies within the radius of the point to the state. */
	public void setFogStateRadius(final PathingGrid pathingGrid, final float x, final float y, final float radius,
			final CFogState fogState) {
		final int centerX = pathingGrid.getFogOfWarIndexX(x);
		final int centerY = pathingGrid.getFogOfWarIndexY(y);
		final int cells = getSightCells(radius);
		// Visits only the square of cells within getSightCells of the centre, clamped to the grid,
		// and keeps those whose sample point lies within the radius. A radius of 300 gives 3
		// cells, a square of at most 7 by 7.
		for (int indexY = Math.max(0, centerY - cells); indexY <= Math.min(this.height - 1, centerY + cells); indexY++) {
			for (int indexX = Math.max(0, centerX - cells); indexX <= Math.min(this.width - 1,
					centerX + cells); indexX++) {
				final float dx = pathingGrid.getFogOfWarSampleX(indexX) - x;
				final float dy = pathingGrid.getFogOfWarSampleY(indexY) - y;
				if (((dx * dx) + (dy * dy)) <= (radius * radius)) {
					// Writes the state outright and leaves detection bits and scan numbers
					// unchanged. A cell stamped VISIBLE therefore adds no detection and is not
					// reached by a later sight scan.
					this.fogOfWarData[(indexY * this.width) + indexX] = fogState.getMask();
				}
			}
		}
	}

	/** Sets the cells whose centre lies in the rectangle to the state. */
	public void setFogStateRect(final PathingGrid pathingGrid, final Rectangle rect, final CFogState fogState) {
		final int minX = Math.max(0, pathingGrid.getFogOfWarIndexX(rect.x));
		final int minY = Math.max(0, pathingGrid.getFogOfWarIndexY(rect.y));
		// The cells of the rectangle's two corners bound the loop; the contains test on each
		// sample point then decides each cell.
		final int maxX = Math.min(this.width - 1, pathingGrid.getFogOfWarIndexX(rect.x + rect.width));
		final int maxY = Math.min(this.height - 1, pathingGrid.getFogOfWarIndexY(rect.y + rect.height));
		for (int indexY = minY; indexY <= maxY; indexY++) {
			for (int indexX = minX; indexX <= maxX; indexX++) {
				if (rect.contains(pathingGrid.getFogOfWarSampleX(indexX), pathingGrid.getFogOfWarSampleY(indexY))) {
					this.fogOfWarData[(indexY * this.width) + indexX] = fogState.getMask();
				}
			}
		}
	}

		/** At the start of an update, what was visible turns fogged until a source of sight sees it again. */
	public void fogVisibleCells() {
		// Clears detection for every cell, not only visible ones, since detection counts only
		// where a cell is visible in the current update.
		Arrays.fill(this.detectionData, (byte) 0);
		for (int i = 0; i < this.fogOfWarData.length; i++) {
			// MASKED and FOGGED cells keep their state and only VISIBLE drops to FOGGED, so
			// explored ground stays fogged rather than masked.
			if (this.fogOfWarData[i] == CFogState.VISIBLE.getMask()) {
				this.fogOfWarData[i] = CFogState.FOGGED.getMask();
			}
		}
	}

	/** Every cell turns visible, as an observer sees the map. */
	public void revealAll() {
		// Detection bits are left as they are, so isDetecting still needs detectors after this.
		Arrays.fill(this.fogOfWarData, CFogState.VISIBLE.getMask());
	}

	/** Each cell takes the most visible state that one of the fogs of the same map has there. */
	public void showMostVisibleOf(final List<CPlayerFogOfWar> sources) {
		for (int i = 0; i < this.fogOfWarData.length; i++) {
			// Starts at MASKED and only raises. VISIBLE always wins, while FOGGED wins only over
			// MASKED. Sources MASKED, VISIBLE, FOGGED give VISIBLE; FOGGED, MASKED give FOGGED; no
			// sources leaves the cell masked.
			byte best = CFogState.MASKED.getMask();
			for (final CPlayerFogOfWar source : sources) {
				// Indexes each source with this fog's cell index, so every source must have the
				// same width and height. Detection bits are not merged.
				final byte state = source.fogOfWarData[i];
				if ((state == CFogState.VISIBLE.getMask())
						|| ((state == CFogState.FOGGED.getMask()) && (best == CFogState.MASKED.getMask()))) {
					best = state;
				}
			}
			this.fogOfWarData[i] = best;
		}
	}
}
