/*
 * Reads one 16-byte terrain doodad entry from the doodad file: the id, a height that is read past,
 * then the cell's column and row as whole numbers. getLocation hands out the stored array itself.
 */
package com.normerel.zalsalix.parsers.w3x.doo;

import com.normerel.zalsalix.util.War3ID;

import java.nio.ByteBuffer;

/**
 * A doodad that is part of a map's terrain, placed on a cell of the terrain grid.
 */
public final class TerrainDoodad {
	private final War3ID id;
	private final int[] location = new int[2];

	TerrainDoodad(final ByteBuffer buffer) {
		this.id = War3MapDoo.readId(buffer);
		// its height, unused
		buffer.getInt();
		this.location[0] = buffer.getInt();
		this.location[1] = buffer.getInt();
	}

	public War3ID getId() {
		return this.id;
	}

	/** The column and row of the cell. */
	public int[] getLocation() {
		return this.location;
	}
}
