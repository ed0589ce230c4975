/*
 * Parses war3map.doo in one pass over a little-endian copy of the bytes: a header check, the
 * placed doodads, then the terrain doodads, each list preceded by a checked count. The entry
 * constructors read from the same buffer in turn, so each must consume exactly its entry's bytes.
 * Any read past the end becomes IOException.
 */
package com.normerel.zalsalix.parsers.w3x.doo;

import com.normerel.zalsalix.util.War3ID;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The doodad file of a map (war3map.doo): the trees, props and destructables placed on it,
 * versions 7 (classic) and 8 (expansion), then the doodads that are part of the terrain.
 */
public final class War3MapDoo {
	/**
	 * The bytes 'W', '3', 'd', 'o' in file order, read as one little-endian int.
	 */
	private static final int MAGIC = ('W') | ('3' << 8) | ('d' << 16) | ('o' << 24);
	private static final int CLASSIC = 7;
	private static final int EXPANSION = 8;
	/** Maps saved by this game version (1.32) and later give each entry a skin. */
	static final int SKINS = 132;

	private final List<Doodad> doodads;
	private final List<TerrainDoodad> terrainDoodads;

	/**
	 * Parses the file.
	 *
	 * @param data the bytes of war3map.doo
	 * @param gameVersion the game version the map was saved with, as its information file gives it
	 * @throws IOException when the file is no doodad file, of another version, or ends early
	 */
	public War3MapDoo(final ByteBuffer data, final int gameVersion) throws IOException {
		// The duplicate leaves the caller's position and byte order untouched.
		final ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (buffer.getInt() != MAGIC) {
				throw new IOException("Not a doodad file");
			}
			final int version = buffer.getInt();
			if (version != CLASSIC && version != EXPANSION) {
				throw new IOException("Unknown doodad version " + version);
			}
			// subversion
			buffer.getInt();
			final List<Doodad> read = new ArrayList<>();
			for (int i = 0, count = count(buffer); i < count; i++) {
				// The doodad file's version decides the dropped-item part, while the game version
				// from the information file decides the skin field.
				read.add(new Doodad(buffer, version >= EXPANSION, gameVersion >= SKINS));
			}
			this.doodads = Collections.unmodifiableList(read);
			// the version of the terrain doodads
			buffer.getInt();
			final List<TerrainDoodad> terrain = new ArrayList<>();
			for (int i = 0, count = count(buffer); i < count; i++) {
				terrain.add(new TerrainDoodad(buffer));
			}
			this.terrainDoodads = Collections.unmodifiableList(terrain);
		}
		catch (final BufferUnderflowException | IllegalArgumentException exception) {
			// Underflow comes from short reads, and IllegalArgumentException from a skip that sets
			// the position beyond the limit.
			throw new IOException("Doodads end early", exception);
		}
	}

	/** A count of entries, refused where the rest of the file could not hold that many. */
	static int count(final ByteBuffer buffer) throws IOException {
		final int count = buffer.getInt();
		// Every entry takes at least one byte, so a count above the bytes left cannot be right;
		// with 10 bytes left, a count of 50 is refused before any entry is read.
		if (count < 0 || count > buffer.remaining()) {
			throw new IOException("Bad count " + count);
		}
		return count;
	}

	/** A four-character id, stored in its reading order. */
	static War3ID readId(final ByteBuffer buffer) {
		// The int is read little-endian, so reversing it puts the id's first character in the
		// highest byte.
		return new War3ID(Integer.reverseBytes(buffer.getInt()));
	}

	public List<Doodad> getDoodads() {
		return this.doodads;
	}

	/** The doodads that are part of the terrain, such as cliff props. */
	public List<TerrainDoodad> getTerrainDoodads() {
		return this.terrainDoodads;
	}
}
