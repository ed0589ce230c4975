package com.normerel.zalsalix.parsers.w3x.w3i;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The information file of a map (war3map.w3i): read so far up to its player slots. Versions 18
 * (classic), 25 (expansion), 28 (with the game version and the script language) and 31 (with the
 * graphics modes and the enemy priorities) are read; another version is refused.
 */
public final class War3MapW3i {
	private static final int CLASSIC = 18;
	private static final int EXPANSION = 25;
	private static final int GAME_VERSION = 28;
	private static final int GRAPHICS_MODES = 31;

	private final List<Player> players;

	/**
	 * Parses the file.
	 *
	 * @param data the bytes of war3map.w3i
	 * @throws IOException when the version is unknown or the file ends early
	 */
	public War3MapW3i(final ByteBuffer data) throws IOException {
		final ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		try {
			final int version = buffer.getInt();
			if (version < CLASSIC || version > GRAPHICS_MODES) {
				throw new IOException("Unknown map information version " + version);
			}
			// saves, editor version
			skip(buffer, 8);
			if (version >= GAME_VERSION) {
				skip(buffer, 16);
			}
			// name, author, description, recommended players
			for (int i = 0; i < 4; i++) {
				string(buffer);
			}
			// camera bounds (8 floats), their complements (4 ints), playable size, flags, tileset
			skip(buffer, (8 * 4) + (4 * 4) + 8 + 4 + 1);
			if (version >= EXPANSION) {
				// loading screen number and model
				skip(buffer, 4);
				string(buffer);
			}
			else {
				// campaign background
				skip(buffer, 4);
			}
			// loading screen text, title, subtitle
			for (int i = 0; i < 3; i++) {
				string(buffer);
			}
			// game data set (expansion) or loading screen number (classic)
			skip(buffer, 4);
			if (version >= EXPANSION) {
				// prologue model
				string(buffer);
			}
			// prologue text, title, subtitle
			for (int i = 0; i < 3; i++) {
				string(buffer);
			}
			if (version >= EXPANSION) {
				// fog style, start, end, density, colour, weather
				skip(buffer, 4 + 4 + 4 + 4 + 4 + 4);
				// sound environment
				string(buffer);
				// light environment tileset, water colour
				skip(buffer, 1 + 4);
			}
			if (version >= GAME_VERSION) {
				// script language
				skip(buffer, 4);
			}
			if (version >= GRAPHICS_MODES) {
				// graphics modes, game data version
				skip(buffer, 8);
			}
			final int count = buffer.getInt();
			if (count < 0 || count > buffer.remaining()) {
				throw new IOException("Bad player count " + count);
			}
			final List<Player> read = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				read.add(new Player(buffer, version));
			}
			this.players = Collections.unmodifiableList(read);
		}
		catch (final BufferUnderflowException | IllegalArgumentException exception) {
			throw new IOException("Map information ends early", exception);
		}
	}

	/** The player slots that the map sets up. */
	public List<Player> getPlayers() {
		return this.players;
	}

	private static void skip(final ByteBuffer buffer, final int bytes) {
		buffer.position(buffer.position() + bytes);
	}

	/** A NUL-terminated UTF-8 string. */
	static String string(final ByteBuffer buffer) {
		final int start = buffer.position();
		while (buffer.get() != 0) {
			// up to the terminator
		}
		final byte[] bytes = new byte[buffer.position() - 1 - start];
		buffer.duplicate().position(start).get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
