/*
 * Builds, in memory and on disk, the game data and a small unpacked map that the map screen tests
 * load. The Bytes builder writes little-endian ints, floats, single bytes, NUL-terminated strings
 * and raw ids, and the map file builders chain its calls in the field order each file needs.
 * write() turns the game's backslash paths into folders under a root. gameData() fills that root
 * with the tables, scripts and interface files that a map's start reads, and map() adds Maps\Test
 * beside them. A test can then overwrite any single file before the map is loaded.
 */
package com.normerel.zalsalix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The small game data and map files that the tests make: little-endian bytes as the map files hold
 * them, an information file, terrain, pathing, doodads and placed units, SLK tables, and a data
 * folder with the tables and scripts that a map's start reads.
 */
public final class TestMaps {
	private TestMaps() {
	}

	/** Little-endian bytes as the map files hold them. */
	public static final class Bytes {
		/**
		 * Every value is appended in call order, so the order of calls is the file's layout;
		 * bytes() copies out all that has been written so far.
		 */
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * Each int takes four bytes, low byte first: 1 becomes 01 00 00 00. A fresh buffer per
		 * value keeps values from sharing state.
		 */
		public Bytes i(final int... values) {
			for (final int value : values) {
				this.out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
			}
			return this;
		}

		/**
		 * A float is written as its IEEE 754 bit pattern through i(), so it gets the same
		 * little-endian order as an int.
		 */
		public Bytes f(final float... values) {
			for (final float value : values) {
				i(Float.floatToIntBits(value));
			}
			return this;
		}

		/**
		 * ByteArrayOutputStream.write keeps only the low eight bits. So 255 is one byte, a char
		 * such as 'L' is its code, and 256 would be written as 0.
		 */
		public Bytes b(final int... values) {
			for (final int value : values) {
				this.out.write(value);
			}
			return this;
		}

		/** NUL-terminated strings. */
		public Bytes s(final String... values) {
			// An empty string writes only the terminating zero byte, one byte in all.
			for (final String value : values) {
				this.out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
				b(0);
			}
			return this;
		}

		/** A four-character id, as written. */
		public Bytes id(final String id) {
			// No length or terminator is added, so the caller passes exactly four characters to
			// keep the following fields aligned.
			this.out.writeBytes(id.getBytes(StandardCharsets.US_ASCII));
			return this;
		}

		public byte[] bytes() {
			return this.out.toByteArray();
		}
	}

	/**
	 * An information file laid out as version 31 saved by game version 1.32, with its flags, two
	 * players (slots 0 and 3, a human and an orc) in two forces.
	 */
	public static Bytes information(final int version, final String name, final int flags) {
		// The fields are written strictly in order, and every count written must be followed by
		// exactly that many records.
		final Bytes w3i = new Bytes().i(version, 1, 6072, 1, 32, 10, 18000);
		w3i.s(name, "Me", "TRIGSTR_002", "2 players").f(new float[8]).i(0, 0, 0, 0);
		w3i.i(60, 40, flags).b('L').i(-1).s("", "text", "title", "subtitle").i(0).s("", "", "", "");
		w3i.i(1).f(100, 3000, 0.5f).b(10, 20, 30, 255).i(0).s("").b(0, 1, 2, 3, 4).i(0, 0, 1);
		w3i.i(2);
		// Each player record starts with its slot number, 0 here and 3 below, and ends with its
		// start position written as two floats.
		w3i.i(0, 1, 1, 0).s("Red").f(-64, 64).i(0, 0, 0, 0);
		w3i.i(3, 2, 4, 0).s("Teal").f(64, 64).i(0, 0, 0, 0);
		// Two forces follow, each holding a player mask: 1 << 0 puts slot 0 in the first force and
		// 1 << 3 puts slot 3 in the second.
		w3i.i(2).i(1, 1 << 0).s("Left").i(1, 1 << 3).s("Right");
		// no upgrades, techs, random unit or item tables
		return w3i.i(0, 0, 0, 0);
	}

	/** A flat terrain of the corners given, its lower left corner at the point. */
	public static byte[] terrain(final int columns, final int rows, final float left, final float bottom) {
		// The header is followed by the corner count in each direction and the position of the
		// lower left corner.
		final Bytes w3e = new Bytes().id("W3E!").i(11).b('L').i(0).i(1).id("Ldrt").i(1).id("CLdi");
		w3e.i(columns, rows).f(left, bottom);
		// One seven-byte record per corner: map() asks for 17 by 17, so 289 corners give 2023
		// bytes after the header.
		for (int i = 0; i < (columns * rows); i++) {
			// ground at height zero, water below it, tile 0, layer 2
			w3e.b(0x00, 0x20, 0x00, 0x10, 0, 0, 0x02);
		}
		return w3e.bytes();
	}

	/** Pathing of the cells given, every one walkable. */
	public static byte[] pathing(final int width, final int height) {
		// A zero byte per cell is a cell without pathing flags. map() uses 64 by 64 cells,
		// matching its 16 tiles of four cells each.
		final Bytes wpm = new Bytes().id("MP3W").i(0, width, height);
		for (int i = 0; i < (width * height); i++) {
			wpm.b(0);
		}
		return wpm.bytes();
	}

	/** A placed unit of war3mapUnits.doo (expansion, with skins) of the player, at the point. */
	public static void unit(final Bytes units, final String id, final int player, final float x, final float y,
			final int gold) {
		// The type id is written a second time further into the entry. The gold argument is stored
		// in the entry, which is how a placed gold mine gets its 12500.
		units.id(id).i(0).f(x, y, 0, 0, 1, 1, 1).id(id).b(2).i(player).b(0, 0).i(-1, -1, -1).i(0).i(gold).f(-1);
		// Every call appends exactly one entry, so the number of calls must equal the count passed
		// to doo().
		units.i(1, 0, 0, 0).i(0).i(0).i(0).i(0).i(-1).i(-1, 0);
	}

	/** The rows of an SLK table: the first row names the fields, the first column is each row's id. */
	public static String slk(final String[]... rows) {
		// Rows and columns are numbered from 1 and every value is written as a quoted string,
		// numbers included. slk(new String[] { "Name" }) gives the ID line, one cell
		// C;X1;Y1;K"Name", and E: a table of field names with no rows.
		final StringBuilder slk = new StringBuilder("ID;PWXL;N;E\n");
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length; x++) {
				slk.append("C;X").append(x + 1).append(";Y").append(y + 1).append(";K\"").append(rows[y][x])
						.append("\"\n");
			}
		}
		return slk.append("E\n").toString();
	}

	/** Writes the file under the folder, making its folders; a string is written as UTF-8. */
	public static void write(final Path folder, final String path, final Object contents) throws IOException {
		// Backslashes become slashes so that UI\MiscData.txt lands in a UI folder on every
		// platform.
		final Path file = folder.resolve(path.replace('\\', '/'));
		Files.createDirectories(file.getParent());
		// Contents other than a String or a byte[] fail the cast with a ClassCastException.
		Files.write(file, contents instanceof String ? ((String) contents).getBytes(StandardCharsets.UTF_8)
				: (byte[]) contents);
	}

	/**
	 * The game's data that a map's start reads, made small: the misc data, the sound, lightning and
	 * terrain tables, units (a footman, a grunt, a farm with a 4 by 4 pathing image, a gold mine), a
	 * tree destructable, and the common and Blizzard scripts with the config and unit natives.
	 */
	public static void gameData(final Path data) throws IOException {
		write(data, "UI\\MiscData.txt", "[Misc]\nDayHours=24\n[Light]\nDirection=0,0,-1\n[SelectionCircle]\n"
				+ "NumSizes=1\nSize00=64\nTexture00=SelectionCircle.blp\nTextureDotted00=Dotted.blp\nScaleFactor=1\n"
				+ "ColorFriend=255,0,255,0\nColorNeutral=255,255,255,0\nColorEnemy=255,255,0,0\n"
				+ "[FontHeights]\nWorldFrameMessage=0.015\nWorldFrameChatMessage=0.013\nWorldFrameUnitMessage=0.015\n");
		// These text files hold only an empty [Misc] section, so each can be read while giving no
		// values.
		for (final String txt : new String[] { "Units\\MiscData.txt", "Units\\MiscGame.txt", "UI\\MiscUI.txt",
				"UI\\SoundInfo\\MiscData.txt" }) {
			write(data, txt, "[Misc]\n");
		}
		write(data, "Units\\UnitGlobalStrings.txt", "[Categories]\n");
		// A header row alone, so each table listed below is present and holds no rows.
		final String empty = slk(new String[] { "Name" });
		for (final String table : new String[] { "Splats\\LightningData.slk", "UI\\SoundInfo\\UnitAckSounds.slk",
				"UI\\SoundInfo\\UnitCombatSounds.slk",
				"UI\\SoundInfo\\AmbienceSounds.slk", "UI\\SoundInfo\\AbilitySounds.slk",
				"TerrainArt\\CliffTypes.slk", "TerrainArt\\Water.slk" }) {
			write(data, table, empty);
		}
		// The interface's sounds, without files: they play nothing.
		write(data, "UI\\SoundInfo\\UISounds.slk", slk(new String[] { "Name" }, new String[] { "InterfaceClick" },
				new String[] { "InterfaceError" },
				new String[] { "ItemDrop" }, new String[] { "ItemGet" }, new String[] { "MapPing" },
				new String[] { "PlaceBuildingDefault" }, new String[] { "RallyPointPlace" },
				new String[] { "SubGroupSelectionChange" }));
		// One tile, Ldrt, which is the tile type that terrain() writes into the terrain header.
		write(data, "TerrainArt\\Terrain.slk", slk(new String[] { "tileID" }, new String[] { "Ldrt" }));
		// HP values such as 420 and 700 become the units' life in the tests. Only hhou has a
		// pathing image, the TGA written just below.
		write(data, "Units\\UnitData.slk", slk(
				new String[] { "unitID", "HP", "spd", "collision", "movetp", "isbldg", "pathTex", "race" },
				new String[] { "hfoo", "420", "270", "16", "foot", "0", "", "human" },
				new String[] { "ogru", "700", "270", "16", "foot", "0", "", "orc" },
				new String[] { "hhou", "500", "0", "72", "", "1", "PathTextures\\4x4Default.tga", "human" },
				new String[] { "ngol", "12500", "0", "96", "", "1", "", "creeps" }));
		write(data, "Units\\DestructableData.slk", slk(new String[] { "DestructableID", "HP", "targType" },
				new String[] { "LTlt", "50", "tree" }));
		// Written under the name that hhou's pathTex gives, so the farm's footprint is 4 by 4
		// magenta cells.
		write(data, "PathTextures\\4x4Default.tga", tga(4, 4));
		write(data, "Scripts\\common.j", String.join("\n", "type agent extends handle",
				"type ability extends agent", "type buff extends ability",
				"type widget extends agent", "type unit extends widget", "type player extends agent",
				"type location extends agent", "type race extends handle", "type racepreference extends handle",
				"type mapcontrol extends handle", "type playerslotstate extends handle",
				"type startlocprio extends handle", "type gametype extends handle", "type placement extends handle",
				"type gamespeed extends handle", "type gamedifficulty extends handle", "type mapdensity extends handle",
				"type playercolor extends handle", "type mapflag extends handle",
				"constant native ConvertRacePref takes integer i returns racepreference",
				"constant native ConvertMapControl takes integer i returns mapcontrol",
				"native SetPlayers takes integer playercount returns nothing",
				"native SetTeams takes integer teamcount returns nothing",
				"native DefineStartLocation takes integer whichStartLoc, real x, real y returns nothing",
				"native SetPlayerStartLocation takes player whichPlayer, integer startLocIndex returns nothing",
				"native SetPlayerRacePreference takes player whichPlayer, racepreference whichRacePreference returns nothing",
				"native SetPlayerController takes player whichPlayer, mapcontrol controlType returns nothing",
				"native Player takes integer number returns player",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"globals", "    constant racepreference RACE_PREF_HUMAN = ConvertRacePref(1)",
				"    constant racepreference RACE_PREF_ORC = ConvertRacePref(2)",
				"    constant mapcontrol MAP_CONTROL_USER = ConvertMapControl(0)", "endglobals", ""));
		write(data, "Scripts\\Blizzard.j", "globals\n    integer bj_MAX_PLAYERS = 24\nendglobals\n");
		// The interface files come last, after the tables they sit beside.
		gameInterface(data);
	}

	/** A model of nothing. */
	public static byte[] emptyModel() {
		// The saved model is copied from the buffer's current position to its limit, so the bytes
		// are exactly the saved file.
		final java.nio.ByteBuffer saved = new com.zalribex.rms.parsers.mdlx.MdlxModel().saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		return bytes;
	}

	/** The frame definition files of the in-game interface, as the table of contents lists them. */
	public static final String GAME_FRAME_FILES = "UI\\FrameDef\\Game.fdf\nUI\\FrameDef\\EscMenu.fdf\n"
			+ "UI\\FrameDef\\Dialogs.fdf\n";

	/** The skin's fields of the in-game interface. */
	public static final String SKIN = "[Default]\nRallyIndicatorDst=UI\\Feedback\\RallyPoint\\RallyPoint.mdx\n";

	/**
	 * The in-game interface's frame definitions, made small: the console and its panels in the
	 * game's templates (UI\\FrameDef\\Game.fdf), and the engine's own templates (SmashUI) as the
	 * engine's resources hold them.
	 */
	public static void gameInterface(final Path data) throws IOException {
		// SKIN names the rally model file that is written on the next line.
		write(data, "UI\\war3skins.txt", SKIN);
		write(data, "UI\\Feedback\\RallyPoint\\RallyPoint.mdx", emptyModel());
		write(data, "UI\\Feedback\\Confirmation\\Confirmation.mdx", emptyModel());
		// The TOC lists three files: EscMenu.fdf comes from GlueTestData, and the other two are
		// copied from the test classpath below.
		write(data, "UI\\FrameDef\\FrameDef.toc", GAME_FRAME_FILES);
		write(data, "UI\\FrameDef\\EscMenu.fdf", GlueTestData.escMenuPanels());
		for (final String file : new String[] { "Game.fdf", "Dialogs.fdf" }) {
			try (java.io.InputStream frames = TestMaps.class.getResourceAsStream("/ingame/" + file)) {
				// getResourceAsStream returns null when /ingame/Game.fdf or /ingame/Dialogs.fdf is
				// missing from the classpath, and readAllBytes then throws a NullPointerException.
				write(data, "UI\\FrameDef\\" + file, frames.readAllBytes());
			}
		}
		engineFrames(data);
	}

	/** The engine's own frame definitions (SmashUI), as the engine's resources hold them. */
	public static void engineFrames(final Path data) throws IOException {
		// A relative path resolves against the working directory, so the tests must run from the
		// project folder that holds src/main/assets.
		final Path engine = Path.of("src", "main", "assets", "engineResources", "UI", "FrameDef");
		write(data, "UI\\FrameDef\\SmashUI.toc", Files.readAllBytes(engine.resolve("SmashUI.toc")));
		try (java.util.stream.Stream<Path> files = Files.list(engine.resolve("SmashUI"))) {
			// Every file in the SmashUI folder is copied flat under the same name; a subfolder
			// there would make readAllBytes fail.
			for (final Path file : (Iterable<Path>) files::iterator) {
				write(data, "UI\\FrameDef\\SmashUI\\" + file.getFileName(), Files.readAllBytes(file));
			}
		}
	}

	/**
	 * An unpacked map Maps\Test in the data folder, 16 by 16 tiles around the origin, walkable
	 * everywhere: its information file, terrain, pathing, placed doodads and units, and script.
	 */
	public static void map(final Path data, final Bytes units, final Bytes doodads, final String... script)
			throws IOException {
		// Flags 0 and the name "Test" go into a version 31 information file.
		write(data, "Maps\\Test\\war3map.w3i", information(31, "Test", 0).bytes());
		// 17 corners span 16 tiles, and a lower left corner at -1024 centres them on the origin,
		// from -1024 to 1024 each way.
		write(data, "Maps\\Test\\war3map.w3e", terrain(17, 17, -1024, -1024));
		write(data, "Maps\\Test\\war3map.wpm", pathing(64, 64));
		write(data, "Maps\\Test\\war3map.doo", doodads.bytes());
		write(data, "Maps\\Test\\war3mapUnits.doo", units.bytes());
		// The lines are joined with newlines and end with one more, so the script's last line is
		// terminated.
		write(data, "Maps\\Test\\war3map.j", String.join("\n", script) + "\n");
	}

	/** The header of war3mapUnits.doo or war3map.doo for that many entries. */
	public static Bytes doo(final int entries) {
		// The count written here must match the number of entries appended after it.
		return new Bytes().id("W3do").i(8, 11, entries);
	}

	/** An uncompressed 32-bit TGA of the size, every pixel magenta: a cell not walkable nor buildable. */
	public static byte[] tga(final int width, final int height) {
		// The header is 18 bytes: image type 2 is uncompressed true-colour, and width and height
		// are split into low and high bytes. 32 bits per pixel, with descriptor 8 giving eight
		// alpha bits.
		final Bytes tga = new Bytes().b(0, 0, 2).b(0, 0, 0, 0, 0).b(0, 0, 0, 0).b(width, width >> 8, height,
				height >> 8, 32, 8);
		// TGA stores pixels as blue, green, red, alpha, so 255, 0, 255, 255 is opaque magenta. A 4
		// by 4 image is 18 + 64 = 82 bytes.
		for (int i = 0; i < (width * height); i++) {
			tga.b(255, 0, 255, 255);
		}
		return tga.bytes();
	}
}
