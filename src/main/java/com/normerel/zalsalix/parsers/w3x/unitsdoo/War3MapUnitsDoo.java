/*
 * Parses war3mapUnits.doo in one pass over a little-endian copy of the bytes. It checks the
 * header, reads a checked count, then lets the Unit constructor read each entry from the shared
 * buffer in turn. Short reads and skips past the end both come out as IOException, and the list is
 * unmodifiable once built.
 */
package com.normerel.zalsalix.parsers.w3x.unitsdoo;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The placed units file of a map (war3mapUnits.doo): its units, items and start locations,
 * versions 7 (classic) and 8 (expansion).
 */
public final class War3MapUnitsDoo {
	/**
	 * Same header bytes as the doodad file: 'W', '3', 'd', 'o' in file order.
	 */
	private static final int MAGIC = ('W') | ('3' << 8) | ('d' << 16) | ('o' << 24);
	private static final int CLASSIC = 7;
	private static final int EXPANSION = 8;
	/** Maps saved by this game version (1.32) and later give each entry a skin. */
	private static final int SKINS = 132;

	private final List<Unit> units;

	/**
	 * Parses the file.
	 *
	 * @param data the bytes of war3mapUnits.doo
	 * @param gameVersion the game version the map was saved with, as its information file gives it
	 * @throws IOException when the file is no units file, of another version, or ends early
	 */
	public War3MapUnitsDoo(final ByteBuffer data, final int gameVersion) throws IOException {
		final ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		try {
			if (buffer.getInt() != MAGIC) {
				throw new IOException("Not a units file");
			}
			final int version = buffer.getInt();
			if (version != CLASSIC && version != EXPANSION) {
				throw new IOException("Unknown units version " + version);
			}
			// subversion
			buffer.getInt();
			final List<Unit> read = new ArrayList<>();
			for (int i = 0, count = count(buffer); i < count; i++) {
				// Expansion entries add the item table and hero attributes, and the game version
				// from the information file decides the skin field.
				read.add(new Unit(buffer, version >= EXPANSION, gameVersion >= SKINS));
			}
			this.units = Collections.unmodifiableList(read);
		}
		catch (final BufferUnderflowException | IllegalArgumentException exception) {
			throw new IOException("Units end early", exception);
		}
	}

	/** A count of entries, refused where the rest of the file could not hold that many. */
	static int count(final ByteBuffer buffer) throws IOException {
		final int count = buffer.getInt();
		// Every entry or element takes at least one byte, so a larger count or a negative one is
		// refused. Unit also uses it for the counts inside an entry.
		if (count < 0 || count > buffer.remaining()) {
			throw new IOException("Bad count " + count);
		}
		return count;
	}

	public List<Unit> getUnits() {
		return this.units;
	}
}
