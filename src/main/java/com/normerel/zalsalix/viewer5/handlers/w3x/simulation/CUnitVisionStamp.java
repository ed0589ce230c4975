/*
 * Keeps two byte buffers of vision notes for one unit and resets them when its cell, sight range
 * in cells, height, flying state or blocker version changes. The getters return the live arrays,
 * not copies.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.Arrays;

final class CUnitVisionStamp {
	static final int MAX_SIGHT_CELLS = 32;

	/**
	 * A sightCells of -1 makes the first match with any non-negative range allocate real arrays in
	 * place of the empty ones.
	 */
	private int cellX, cellY, sightCells = -1, height, blockerVersion;
	private boolean flying;
	private byte[] cardinal = new byte[0];
	private byte[] diagonal = new byte[0];

	public CUnitVisionStamp() {
	}

	public byte[] cardinalNotes() {
		return this.cardinal;
	}

	public byte[] diagonalNotes() {
		return this.diagonal;
	}

	// Reallocates or clears the notes whenever any vision input differs from the last call.
	public void match(final int cellX, final int cellY, final int sightCells, final int height, final boolean flying,
			final int blockerVersion) {
		final int currentSightCells = this.sightCells;

		if (currentSightCells == sightCells && this.cellX == cellX && this.cellY == cellY && this.height == height
				&& this.flying == flying && this.blockerVersion == blockerVersion) {
			return;
		}

		if (currentSightCells != sightCells) {
			// Cardinal gets four bytes per sight cell and diagonal four per cell of the square;
			// for example, 3 cells gives 12 and 36 bytes.
			this.cardinal = new byte[sightCells << 2];
			this.diagonal = new byte[sightCells * sightCells << 2];
		}
		else {
			// With the same range the arrays are kept and zeroed, so references already handed out
			// stay valid.
			Arrays.fill(this.cardinal, (byte) 0);
			Arrays.fill(this.diagonal, (byte) 0);
		}

		this.cellX = cellX;
		this.cellY = cellY;
		this.sightCells = sightCells;
		this.height = height;
		this.flying = flying;
		this.blockerVersion = blockerVersion;
	}
}
