/*
 * Parses a map information file from a byte buffer, reading sections strictly in file order and
 * reading or skipping version-dependent parts by comparing the version against four thresholds.
 * Strings come from the shared string method, which Force and Player also call. Player slots and
 * forces are built by handing them the same buffer, then skipTables walks the remaining tables so
 * that a malformed tail is still reported. Counts pass through count, which refuses values the
 * remaining bytes cannot hold, and any overrun from get or skip becomes an IOException. Fields a
 * version lacks stay at zero or empty, and a few fog getters return fixed values.
 */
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
 * The information file of a map (war3map.w3i): its name and texts, playable size, flags, tileset,
 * loading screen, fog, player slots and forces, then its upgrade, tech and random unit and item
 * tables, which are read past. Versions 18 (classic), 25 (expansion), 28 (with the game version
 * and the script language) and 31 (with the graphics modes and the enemy priorities) are read;
 * another version is refused.
 */
public final class War3MapW3i {
	private static final int CLASSIC = 18;
	private static final int EXPANSION = 25;
	private static final int GAME_VERSION = 28;
	private static final int GRAPHICS_MODES = 31;
	/** A supported mode: the standard (classic) graphics. */
	public static final int MODE_STANDARD = 1;
	/** A supported mode: the high definition graphics. */
	public static final int MODE_HIGH_DEFINITION = 2;

	private final int version;
	/** The game version the map was saved with, major and minor; zero before version 28. */
	private final int[] gameVersion = new int[2];
	private final String name;
	private final String author;
	private final String description;
	private final String recommendedPlayers;
	private final int[] playableSize = new int[2];
	/** The bounds of the camera's target: the least x and y, then the greatest. */
	private final float[] cameraBounds = new float[4];
	private final int flags;
	private final char tileset;
	private final int campaignBackground;
	private final String loadingScreenModel;
	private final String loadingScreenText;
	private final String loadingScreenTitle;
	private final String loadingScreenSubtitle;
	/**
	 * Not final, because Java requires a final field to be assigned on every path and this one is
	 * only read from version 25 on; otherwise it stays 0.
	 */
	private int useTerrainFog;
	/** The graphics modes the map supports, from version 31: bit 1 standard, bit 2 high definition. */
	private int supportedModes;
	private final float[] fogHeight = new float[2];
	private float fogDensity;
	private final short[] fogColor = new short[4];
	private final List<Player> players;
	private final List<Force> forces;

	/**
	 * Parses the file.
	 *
	 * @param data the bytes of war3map.w3i
	 * @throws IOException when the version is unknown or the file ends early
	 */
	public War3MapW3i(final ByteBuffer data) throws IOException {
		final ByteBuffer buffer = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		try {
			this.version = buffer.getInt();
			// Any version from 18 to 31 passes, including ones between the named thresholds, which
			// are then read by the same comparisons.
			if (this.version < CLASSIC || this.version > GRAPHICS_MODES) {
				throw new IOException("Unknown map information version " + this.version);
			}
			// saves, editor version
			skip(buffer, 8);
			// Only the major and minor numbers are kept; the patch and build ints are skipped just
			// after.
			if (this.version >= GAME_VERSION) {
				// major, minor, patch, build
				this.gameVersion[0] = buffer.getInt();
				this.gameVersion[1] = buffer.getInt();
				skip(buffer, 8);
			}
			this.name = string(buffer);
			this.author = string(buffer);
			this.description = string(buffer);
			this.recommendedPlayers = string(buffer);
			// camera bounds: four corners of x and y; then their complements (4 ints)
			final float[] corners = new float[8];
			for (int i = 0; i < corners.length; i++) {
				corners[i] = buffer.getFloat();
			}
			// Each bound is the least or greatest of the four corner coordinates, even indices
			// being x and odd being y; corners at (-100, -50), (100, -50), (-100, 80) and (100,
			// 80) give bounds -100, -50, 100, 80.
			this.cameraBounds[0] = Math.min(Math.min(corners[0], corners[2]), Math.min(corners[4], corners[6]));
			this.cameraBounds[1] = Math.min(Math.min(corners[1], corners[3]), Math.min(corners[5], corners[7]));
			this.cameraBounds[2] = Math.max(Math.max(corners[0], corners[2]), Math.max(corners[4], corners[6]));
			this.cameraBounds[3] = Math.max(Math.max(corners[1], corners[3]), Math.max(corners[5], corners[7]));
			skip(buffer, 4 * 4);
			this.playableSize[0] = buffer.getInt();
			this.playableSize[1] = buffer.getInt();
			this.flags = buffer.getInt();
			this.tileset = (char) (buffer.get() & 0xFF);
			this.campaignBackground = buffer.getInt();
			// Classic files have no model string here, so reading one would shift every later
			// field.
			this.loadingScreenModel = this.version >= EXPANSION ? string(buffer) : "";
			this.loadingScreenText = string(buffer);
			this.loadingScreenTitle = string(buffer);
			this.loadingScreenSubtitle = string(buffer);
			// game data set (expansion) or loading screen number (classic)
			skip(buffer, 4);
			if (this.version >= EXPANSION) {
				// prologue model
				string(buffer);
			}
			// prologue text, title, subtitle
			for (int i = 0; i < 3; i++) {
				string(buffer);
			}
			if (this.version >= EXPANSION) {
				this.useTerrainFog = buffer.getInt();
				this.fogHeight[0] = buffer.getFloat();
				this.fogHeight[1] = buffer.getFloat();
				this.fogDensity = buffer.getFloat();
				for (int i = 0; i < 4; i++) {
					// The & 0xFF turns each signed byte into 0 to 255 before it is stored as a
					// short.
					this.fogColor[i] = (short) (buffer.get() & 0xFF);
				}
				// weather
				skip(buffer, 4);
				// sound environment
				string(buffer);
				// light environment tileset, water colour
				skip(buffer, 1 + 4);
			}
			if (this.version >= GAME_VERSION) {
				// script language
				skip(buffer, 4);
			}
			if (this.version >= GRAPHICS_MODES) {
				this.supportedModes = buffer.getInt();
				// game data version
				skip(buffer, 4);
			}
			final List<Player> readPlayers = new ArrayList<>();
			// Each player record is at least four bytes, so the count is checked against that
			// before looping; Player advances the buffer itself.
			for (int i = 0, count = count(buffer, 4); i < count; i++) {
				readPlayers.add(new Player(buffer, this.version));
			}
			this.players = Collections.unmodifiableList(readPlayers);
			final List<Force> readForces = new ArrayList<>();
			for (int i = 0, count = count(buffer, 4); i < count; i++) {
				readForces.add(new Force(buffer));
			}
			this.forces = Collections.unmodifiableList(readForces);
			// Nothing is kept from the tables, but reading past them means a count that overruns
			// the file still throws.
			skipTables(buffer);
		}
		catch (final BufferUnderflowException | IllegalArgumentException exception) {
			// skip moves the position through Buffer.position, which throws
			// IllegalArgumentException past the limit, so both kinds of overrun end up here.
			throw new IOException("Map information ends early", exception);
		}
	}

	/** Reads past the upgrade and tech availability and the random unit and item tables. */
	private void skipTables(final ByteBuffer buffer) throws IOException {
		// upgrades: players, id, level, availability
		skip(buffer, count(buffer, 16) * 16);
		// techs: players, id
		skip(buffer, count(buffer, 8) * 8);
		// Each random unit table is a number, a name, a counted list of position ints, and then
		// its counted lines.
		for (int table = 0, tables = count(buffer, 4); table < tables; table++) {
			// number, name
			skip(buffer, 4);
			string(buffer);
			// A table with 3 positions has lines of 4 + 3 * 4 = 16 bytes, so five lines skip 80
			// bytes. Checking the count against the line size keeps the product within the
			// remaining bytes, so the int multiplication cannot overflow.
			final int positions = count(buffer, 4);
			skip(buffer, positions * 4);
			// each line: a chance and one unit id for each position
			skip(buffer, count(buffer, 4 + (positions * 4)) * (4 + (positions * 4)));
		}
		// Random item tables are read only from version 25: each has a number, a name and a
		// counted list of sets, each set a counted list of eight-byte items.
		if (this.version >= EXPANSION) {
			for (int table = 0, tables = count(buffer, 4); table < tables; table++) {
				skip(buffer, 4);
				string(buffer);
				for (int set = 0, sets = count(buffer, 4); set < sets; set++) {
					// each item: a chance and an id
					skip(buffer, count(buffer, 8) * 8);
				}
			}
		}
	}

	/** A count of entries of at least the given size each, refused where the file cannot hold them. */
	private static int count(final ByteBuffer buffer, final int entryBytes) throws IOException {
		// The division avoids overflow: with 100 bytes left and 16-byte entries, counts up to 6
		// pass and 7 is refused, as is any negative count.
		final int count = buffer.getInt();
		if (count < 0 || count > buffer.remaining() / entryBytes) {
			throw new IOException("Bad count " + count + " in the map information");
		}
		return count;
	}

	/** Whether the map's flags hold every bit of the given flag (4 melee, 32 fixed player settings, 64 custom forces...). */
	public boolean hasFlag(final int flag) {
		// Requiring all bits lets a combined mask be asked for at once: hasFlag(4 | 64) is true
		// only when both bits are set.
		return (this.flags & flag) == flag;
	}

	/**
	 * The game version the map was saved with as major * 100 + minor (132 for 1.32), zero for
	 * files before version 28, which do not say.
	 */
	public int getGameVersion() {
		// Both parts stay 0 before version 28, so the result is 0 then; major 1 and minor 32 give
		// 132.
		return (this.gameVersion[0] * 100) + this.gameVersion[1];
	}

	public String getName() {
		return this.name;
	}

	public String getAuthor() {
		return this.author;
	}

	public String getDescription() {
		return this.description;
	}

	public String getRecommendedPlayers() {
		return this.recommendedPlayers;
	}

	/** The least x and y, then the greatest, that the camera's target may go to. */
	public float[] getCameraBounds() {
		return this.cameraBounds;
	}

	public int[] getPlayableSize() {
		return this.playableSize;
	}

	/** The tileset's letter. */
	public char getTileset() {
		return this.tileset;
	}

	/** The number of the campaign's loading screen background, -1 for none. */
	public int getCampaignBackground() {
		return this.campaignBackground;
	}

	/**
	 * The graphics modes the map supports as bit flags ({@link #MODE_STANDARD},
	 * {@link #MODE_HIGH_DEFINITION}); zero before version 31, which does not say.
	 */
	public int getSupportedModes() {
		return this.supportedModes;
	}

	/** The path of the custom loading screen model, empty for none (and before version 25). */
	public String getLoadingScreenModel() {
		return this.loadingScreenModel;
	}

	public String getLoadingScreenText() {
		return this.loadingScreenText;
	}

	public String getLoadingScreenTitle() {
		return this.loadingScreenTitle;
	}

	public String getLoadingScreenSubtitle() {
		return this.loadingScreenSubtitle;
	}

	/** The terrain fog style, 0 for none (always before version 25). */
	public int getUseTerrainFog() {
		return this.useTerrainFog;
	}

	/** The terrain fog's start and end heights. */
	public float[] getFogHeight() {
		return this.fogHeight;
	}

	public float getFogDensity() {
		return this.fogDensity;
	}

	/** The terrain fog's red, green, blue and alpha, 0 to 255 each. */
	public short[] getFogColor() {
		return this.fogColor;
	}

	/**
	 * The linear fog's start and end distances. The file holds none, so the range is empty and the
	 * fog heights stand.
	 */
	public float[] getFogLinearRange() {
		// A new array each call, so callers get zeros they may write into without affecting this
		// object.
		return new float[2];
	}

	/** The terrain fog's most opacity. The file holds none: 0, which stands for full. */
	public float getFogMaxOpacity() {
		return 0;
	}

	/** The heights between which the fog lies. The file holds none, so the range is empty. */
	public float[] getFogHeightRange() {
		return new float[2];
	}

	/** Whether the fog covers the sky. The file holds no such setting, so it does not. */
	public boolean isFogDrawOverSky() {
		return false;
	}

	/** The player slots that the map sets up. */
	public List<Player> getPlayers() {
		return this.players;
	}

	/** The map's forces, in order. */
	public List<Force> getForces() {
		return this.forces;
	}

	private static void skip(final ByteBuffer buffer, final int bytes) {
		// It has no bounds check of its own: Buffer.position throws IllegalArgumentException when
		// the new position is past the limit or negative.
		buffer.position(buffer.position() + bytes);
	}

	/** A NUL-terminated UTF-8 string. */
	static String string(final ByteBuffer buffer) {
		// The buffer ends just past the NUL; for "ab" starting at position 10, the loop stops at
		// 13 and 13 - 1 - 10 = 2 bytes are copied. A string with no NUL ends in
		// BufferUnderflowException.
		final int start = buffer.position();
		while (buffer.get() != 0) {
			// up to the terminator
		}
		final byte[] bytes = new byte[buffer.position() - 1 - start];
		// The copy reads through a duplicate, so the main buffer stays just after the terminator.
		buffer.duplicate().position(start).get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
