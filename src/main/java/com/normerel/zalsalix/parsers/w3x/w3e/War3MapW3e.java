/*
 * Parses a version-11 terrain file from a byte buffer into the tileset letter, two lists of tile
 * ids, the grid size, its world offset and a grid of Corner objects. The constructor reads the
 * header, then the two tile lists through tiles and readId, then the size and offset. Finally it
 * hands the same little-endian buffer to one Corner per grid point, row by row. Counts and sizes
 * are checked against the bytes left before anything is allocated, and any early end of data
 * surfaces as an IOException. The getters return the stored arrays and lists themselves.
 */
package com.normerel.zalsalix.parsers.w3x.w3e;

import com.normerel.zalsalix.util.War3ID;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The terrain file of a map (war3map.w3e), version 11: the tileset, the ground and cliff tiles in
 * use, and the grid of corners with its offset in the world.
 */
public final class War3MapW3e {
	/**
	 * The four characters W3E! packed so that a little-endian getInt of the file's first four
	 * bytes equals it.
	 */
	private static final int MAGIC = ('W') | ('3' << 8) | ('E' << 16) | ('!' << 24);
	private static final int VERSION = 11;
	/** The bytes of one corner. */
	private static final int CORNER_BYTES = 7;

	private final char tileset;
	private final List<War3ID> groundTiles;
	private final List<War3ID> cliffTiles;
	private final int[] mapSize = new int[2];
	private final float[] centerOffset = new float[2];
	/** Indexed [row][column], the bottom row first. */
	private final Corner[][] corners;

	/**
	 * Parses the file.
	 *
	 * @param data the bytes of war3map.w3e
	 * @throws IOException when the file is no terrain file, of another version, or ends early
	 */
	public War3MapW3e(final ByteBuffer data) throws IOException {
		// Working on a duplicate leaves the caller's buffer position and byte order untouched.
		final ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (buffer.getInt() != MAGIC) {
				throw new IOException("Not a terrain file");
			}
			final int version = buffer.getInt();
			if (version != VERSION) {
				throw new IOException("Unknown terrain version " + version);
			}
			this.tileset = (char) (buffer.get() & 0xFF);
			// whether the map uses custom tilesets
			buffer.getInt();
			this.groundTiles = tiles(buffer);
			this.cliffTiles = tiles(buffer);
			this.mapSize[0] = buffer.getInt();
			this.mapSize[1] = buffer.getInt();
			this.centerOffset[0] = buffer.getFloat();
			this.centerOffset[1] = buffer.getFloat();
			// The long product keeps a huge width times height from overflowing int; a 257 by 257
			// grid needs 257 * 257 * 7 = 462343 bytes left.
			if (this.mapSize[0] < 0 || this.mapSize[1] < 0
					|| (long) this.mapSize[0] * this.mapSize[1] * CORNER_BYTES > buffer.remaining()) {
				throw new IOException("Bad terrain size " + this.mapSize[0] + " x " + this.mapSize[1]);
			}
			// Rows come first in the array, so the grid is mapSize[1] rows of mapSize[0] corners
			// each.
			this.corners = new Corner[this.mapSize[1]][this.mapSize[0]];
			for (int row = 0; row < this.mapSize[1]; row++) {
				for (int column = 0; column < this.mapSize[0]; column++) {
					this.corners[row][column] = new Corner(buffer);
				}
			}
		}
		catch (final BufferUnderflowException exception) {
			// Any read past the end, whether in the header, the tile lists or a Corner, is turned
			// into the checked exception here.
			throw new IOException("Terrain ends early", exception);
		}
	}

	private static List<War3ID> tiles(final ByteBuffer buffer) throws IOException {
		final int count = buffer.getInt();
		// Each id takes four bytes, so a count larger than a quarter of what remains cannot fit
		// and is refused before the list is sized by it.
		if (count < 0 || count > buffer.remaining() / 4) {
			throw new IOException("Bad tile count " + count);
		}
		final List<War3ID> tiles = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			tiles.add(readId(buffer));
		}
		return Collections.unmodifiableList(tiles);
	}

	/** A four-character id, stored in its reading order. */
	private static War3ID readId(final ByteBuffer buffer) {
		// The buffer reads little-endian, so the bytes are reversed to put the file's first byte
		// into the int's high byte.
		return new War3ID(Integer.reverseBytes(buffer.getInt()));
	}

	/** The tileset's letter. */
	public char getTileset() {
		return this.tileset;
	}

	/** The ground tiles that corners name by index. */
	public List<War3ID> getGroundTiles() {
		return this.groundTiles;
	}

	/** The cliff tiles that corners name by index. */
	public List<War3ID> getCliffTiles() {
		return this.cliffTiles;
	}

	/** The number of corners across and up. */
	public int[] getMapSize() {
		return this.mapSize;
	}

	/** The world position of the bottom left corner. */
	public float[] getCenterOffset() {
		return this.centerOffset;
	}

	/** The corners, indexed [row][column], the bottom row first. */
	public Corner[][] getCorners() {
		return this.corners;
	}
}
