package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GraphicsSet;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.launcher.MapFiles;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.CampaignMaps;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ChecksumSteps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksum;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayException;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Recording, loading and validation of game replays.
 */
public final class GameReplays {
	private GameReplays() {
	}

	public static final String FOLDER = "Replay";
	public static final String LAST_REPLAY = "LastReplay";
	public static final String TEMP_REPLAY = "TempReplay";
	public static final String EXTENSION = ".wsr";

	public static final String RECORD_PROPERTY = "zalsalix.replay.record";
	public static final String SKIP_TO_PROPERTY = "zalsalix.replay.skipto";
	public static final String REPORT_PROPERTY = "zalsalix.replay.report";
	public static final String VERSION_PROPERTY = "zalsalix.version";
	public static final String PAUSE_PROPERTY = "zalsalix.replay.pause";
	// "x,y" - the point returned by lookAt
	public static final String LOOK_PROPERTY = "zalsalix.replay.look";
	// comma-separated numbers returned by selectAtMoment
	public static final String SELECT_PROPERTY = "zalsalix.replay.select";
	// exits the application after a report
	public static final String EXIT_PROPERTY = "zalsalix.replay.exit";
	public static final String FORCE_PROPERTY = "zalsalix.replay.force";

	/**
	 * Every new recording's header stores this as its checksum interval.
	 */
	public static final int CHECKSUM_INTERVAL = 60;

	/** Game data files covered by the data checksum, in checksum order. */
	private static final String[] DATA_FILES = new String[] { "Scripts\\common.j", "Scripts\\Blizzard.j", "Scripts\\common.ai", "Units\\UnitAbilities.slk",
			"Units\\UnitBalance.slk", "Units\\UnitData.slk", "Units\\UnitUI.slk", "Units\\UnitWeapons.slk", "Units\\ItemData.slk", "Units\\DestructableData.slk",
			"Doodads\\Doodads.slk", "Units\\AbilityData.slk", "Units\\AbilityBuffData.slk", "Units\\UpgradeData.slk", "Units\\CampaignUnitFunc.txt",
			"Units\\HumanUnitFunc.txt", "Units\\NeutralUnitFunc.txt", "Units\\NightElfUnitFunc.txt", "Units\\OrcUnitFunc.txt", "Units\\UndeadUnitFunc.txt",
			"Units\\UnitWeaponsFunc.txt", "Units\\UnitSkin.txt", "Units\\UnitWeaponsSkin.txt", "Units\\ItemFunc.txt", "Units\\ItemSkin.txt",
			"Units\\DestructableSkin.txt", "Doodads\\DoodadSkins.txt", "Units\\CampaignAbilityFunc.txt", "Units\\CommonAbilityFunc.txt",
			"Units\\HumanAbilityFunc.txt", "Units\\NeutralAbilityFunc.txt", "Units\\NightElfAbilityFunc.txt", "Units\\OrcAbilityFunc.txt",
			"Units\\UndeadAbilityFunc.txt", "Units\\ItemAbilityFunc.txt", "Units\\AbilitySkin.txt", "Units\\AbilityBuffSkin.txt", "Units\\CampaignUpgradeFunc.txt",
			"Units\\HumanUpgradeFunc.txt", "Units\\NeutralUpgradeFunc.txt", "Units\\NightElfUpgradeFunc.txt", "Units\\OrcUpgradeFunc.txt",
			"Units\\UndeadUpgradeFunc.txt", "Units\\UpgradeSkin.txt", "Units\\MiscData.txt", "Units\\MiscGame.txt", "TerrainArt\\Terrain.slk", "TerrainArt\\CliffTypes.slk",
			"TerrainArt\\Water.slk", "UI\\MiscData.txt", "UI\\SoundInfo\\MiscData.txt", "UI\\SoundInfo\\UISounds.slk", "UI\\SoundInfo\\AbilitySounds.slk",
			"UI\\SoundInfo\\AmbienceSounds.slk", "UI\\SoundInfo\\AmbientMusic.slk", "UI\\SoundInfo\\UnitCombatSounds.slk", "UI\\SoundInfo\\AnimSounds.slk" };

	/** The local folder that holds the replays. */
	public static FileHandle folder() {
		return StorageRoot.local(FOLDER);
	}

	public static FileHandle lastReplay() {
		return folder().child(LAST_REPLAY + EXTENSION);
	}

	/** The engine version, overridable by a system property. */
	public static String engineVersion() {
		final String override = System.getProperty(VERSION_PROPERTY);
		// An empty property counts as unset.
		return (override == null || override.isEmpty()) ? BuildInfo.current().getVersionName() : override;
	}

	/** Whether this version can play a replay of the header's simulation version. */
	public static boolean isSupported(final CReplayHeader header) {
		// Only simulation version 1 can be played; any other value is reported by
		// unsupportedReason.
		return header.getSimulationVersion() == 1;
	}

	/** A warning when the replay was recorded by a build of another kind (official or not), else null. */
	public static String buildWarning(final CReplayHeader header) {
		// Null when both builds are of the same kind.
		if (header.isOfficialBuild() == BuildInfo.current().isOfficial()) {
			return null;
		}
		return "recorded with " + (header.isOfficialBuild() ? "an official" : "an unofficial") + " build, this is " + (BuildInfo.current().isOfficial() ? "an official" : "an unofficial") + " one";
	}

	/** Whether the replay's build commit matches this one; an unknown commit on either side matches. */
	private static boolean isThisCommit(final CReplayHeader header) {
		final String here = BuildInfo.current().getBuildId();
		final String built = header.getBuildCommit();
		// "unknown" on either side counts as a match, so a build without a commit id accepts any
		// replay and is accepted by any.
		return "unknown".equals(here) || "unknown".equals(built) || here.equals(built);
	}

	/** Whether the replay was recorded by this engine version and commit. */
	public static boolean isThisEngine(final CReplayHeader header) {
		return header.getEngineVersion().equals(engineVersion()) && isThisCommit(header);
	}

	/** A CRC over the names, contents and lengths of the data files, read from the graphics independent source. */
	public static int dataChecksum(final DataSource source) throws IOException {
		final DataSource stock = source.graphicsIndependent();
		final CRC32 crc = new CRC32();
		final byte[] scratch = new byte[64 * 1024];
		// The CRC depends on order, so adding, removing or reordering entries in DATA_FILES
		// changes every data checksum, and earlier replays then report "recorded on other game
		// data".
		for (final String file : DATA_FILES) {
			// The name is summed before the contents, so the same bytes under another file name
			// give a different checksum.
			crc.update(file.getBytes(StandardCharsets.UTF_8));
			long length = -1;
			if (stock.has(file)) {
				try (InputStream in = stock.getResourceAsStream(file)) {
					if (in != null) {
						// The length stays -1 when the source has the file but returns no stream,
						// which counts it as missing.
						length = 0;
						int read;
						while ((read = in.read(scratch)) != -1) {
							crc.update(scratch, 0, read);
							length += read;
						}
					}
				}
			}
			// the length, -1 for a missing file, goes into the checksum byte by byte
			for (int shift = 0; shift < 64; shift += 8) {
				// The length goes in as eight bytes, lowest first, because update(int) keeps only
				// the low eight bits. A missing file adds eight 0xFF bytes (-1), so it never sums
				// the same as an empty file (length 0).
				crc.update((int) (length >>> shift));
			}
		}
		// The CRC is 32 bits, so the cast to int loses nothing and matches the int stored in the
		// header.
		return (int) crc.getValue();
	}

	interface MapBytes {
		void read(byte[] buffer, int count);
	}

	/**
	 * Feeds the map's bytes to the consumer and returns their count. The map is looked up in the data source, then as
	 * an unpacked map in the data source, then as a file on disk.
	 */
	private static long readMap(final DataSource source, final String mapPath, final MapBytes bytes) throws IOException {
		// An absolute path skips the data source and is only looked up on disk.
		final boolean external = MapFiles.isAbsolute(mapPath);
		final boolean inSource = !external && source.has(mapPath);
		final boolean inFolder = !external && !inSource && War3Map.isUnpackedMap(source, mapPath);
		final File onDisk = (inSource || inFolder) ? null : MapFiles.find(mapPath);
		long size = 0;
		if (!inSource && !inFolder && onDisk == null) {
			// This fails before any stream is opened when the map is in none of the three places.
			throw new IOException("no such map");
		}
		// A directory on disk is read as an unpacked map through War3Map, just like an unpacked
		// map in the data source.
		final War3Map sourceMap = inFolder ? new War3Map(source, mapPath)
				: (onDisk != null && onDisk.isDirectory()) ? new War3Map(source, onDisk) : null;
		try (InputStream map = sourceMap != null ? sourceMap.openContents()
				: onDisk != null ? new FileInputStream(onDisk) : source.getResourceAsStream(mapPath)) {
			// The data source can return a null stream, which counts as a missing map.
			if (map == null) {
				throw new IOException("no such map");
			}
			final byte[] scratch = new byte[64 * 1024];
			int read;
			while ((read = map.read(scratch)) != -1) {
				bytes.read(scratch, read);
				size += read;
			}
		} finally {
			// The War3Map is closed after its stream, even when reading fails.
			if (sourceMap != null) {
				sourceMap.close();
			}
		}
		return size;
	}

	/** The map's CRC and size. */
	public static long[] mapChecksum(final DataSource source, final String mapPath) throws IOException {
		final CRC32 crc = new CRC32();
		final long size = readMap(source, mapPath, (buffer, count) -> crc.update(buffer, 0, count));
		return new long[] { crc.getValue(), size };
	}

	/** The first 8 bytes of the map's SHA-1 as hex, or an empty string when the map cannot be read. */
	public static String mapHash(final DataSource source, final String mapPath) {
		try {
			final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			readMap(source, mapPath, (buffer, count) -> sha1.update(buffer, 0, count));
			final StringBuilder hex = new StringBuilder();
			for (final byte value : sha1.digest()) {
				// Masking with 0xFF keeps a negative byte to two digits, so -1 gives "ff", not
				// "ffffffff". Locale.ROOT keeps the digits the same in every locale.
				hex.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
			}
			// A SHA-1 is 20 bytes, or 40 hex characters, so 16 characters are its first 8 bytes.
			return hex.substring(0, 16);
		}
		catch (IOException | GeneralSecurityException | RuntimeException ex) {
			// Any failure, including a runtime one, gives the empty string instead of an
			// exception.
			return "";
		}
	}

	public static GraphicsSet playbackGraphics(final DataSource source, final DataTable table, final String mapPath) {
		return playbackGraphics(source, table, mapPath, CampaignMaps.isCampaignMap(mapPath));
	}

	public static GraphicsSet playbackGraphics(final DataSource source, final DataTable table, final String mapPath, final boolean campaignGame) {
		boolean reforgedMap = false;
		try (War3Map map = War3MapViewer.beginLoadingMap(source, mapPath)) {
			reforgedMap = War3MapViewer.isReforgedGraphicsMap(map.readMapInformation());
		}
		catch (IOException | RuntimeException ex) {
			// an unreadable map is treated as not using Reforged graphics
		}
		return GraphicsSettings.gameGraphics(table, campaignGame, false, reforgedMap);
	}

	public static CReplay load(final FileHandle file) throws IOException {
		// A missing file is reported as a replay error before it is opened.
		if (!file.exists()) {
			throw new CReplayException("no such file");
		}
		try (InputStream in = file.read()) {
			return CReplay.read(in);
		}
	}

	/** The "x,y" point of the look property, or null when it is unset or malformed. */
	public static float[] lookAt() {
		final String look = System.getProperty(LOOK_PROPERTY);
		if (look == null || look.isEmpty()) {
			return null;
		}
		// It needs exactly two parts. "1,2,3" gives null, and so does "1,", because split drops a
		// trailing empty part.
		final String[] parts = look.split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new float[] { Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()) };
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}

	/** The comma-separated numbers of the select property, or null when it is unset or malformed. */
	public static int[] selectAtMoment() {
		final String select = System.getProperty(SELECT_PROPERTY);
		if (select == null || select.trim().isEmpty()) {
			return null;
		}
		// An empty middle part such as "1,,2" fails parsing and gives null. A trailing comma is
		// dropped by split, so "1,2," gives [1, 2].
		final String[] parts = select.split(",");
		final int[] slots = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				slots[i] = Integer.parseInt(parts[i].trim());
			}
		}
		catch (NumberFormatException ex) {
			return null;
		}
		return slots;
	}

	public static boolean pauseAtMoment() {
		// This is true only when the property is "true", in any case.
		return Boolean.getBoolean(PAUSE_PROPERTY);
	}

	/** Logs the message, writes it to the report file if one is set, and exits if asked to. */
	public static void report(final String message) {
		Log.warn("Replay: " + message);
		final String file = System.getProperty(REPORT_PROPERTY);
		if (file != null && !file.isEmpty()) {
			try {
				// Files.write replaces any earlier contents, so the file holds only the latest
				// message.
				Files.write(new File(file).toPath(), (message + '\n').getBytes(StandardCharsets.UTF_8));
			}
			catch (final IOException ex) {
				Log.error(ex);
			}
		}
		// The exit comes after logging and writing, so the report is on disk before the
		// application closes.
		if (Boolean.getBoolean(EXIT_PROPERTY)) {
			Gdx.app.exit();
		}
	}

	public static boolean isRecorded(final boolean replaying, final boolean observer) {
		// an observed game is never recorded
		if (observer) {
			return false;
		}
		// a forced record file records replays too
		return forcedRecordFile() != null || !replaying;
	}

	public static ReplayRecording startRecording(final War3MapViewer viewer, final CReplayHeader header) throws IOException {
		return startRecording(viewer, header, null);
	}

	public static ReplayRecording startRecording(final War3MapViewer viewer, final CReplayHeader header, final ChecksumSteps steps) throws IOException {
		// a forced record file is both target and display file; otherwise record to the temp replay, shown as the last replay
		final FileHandle target;
		final FileHandle display;
		final String forced = forcedRecordFile();
		if (forced != null) {
			// A relative record path resolves against the working directory.
			target = Gdx.files.absolute(new File(forced).getAbsolutePath());
			display = target;
		}
		else {
			display = lastReplay();
			// The recording is written to the temp file; lastReplay() is the name it is shown as.
			target = folder().child(TEMP_REPLAY + EXTENSION);
		}
		final ReplayRecording recording = new ReplayRecording(viewer.simulation, header, target, display,
				steps == null ? SimulationChecksum.sliced(header.getChecksumInterval()) : steps);
		// The viewer holds the session before the caller gets it back.
		viewer.setReplaySession(recording);
		return recording;
	}

	private static String forcedRecordFile() {
		final String file = System.getProperty(RECORD_PROPERTY);
		return file == null || file.isEmpty() ? null : file;
	}

	/** Why this version cannot play the replay, or null when it can. */
	public static String unsupportedReason(final CReplayHeader header) {
		if (isSupported(header)) {
			return null;
		}
		return "recorded with v" + header.getEngineVersion() + ", not supported in this version";
	}

	/**
	 * Why the replay cannot be played here, or null when it can: checks support, engine version, build commit, the
	 * map's checksum and size and the data checksum, which is computed unless given.
	 */
	public static String unplayableReason(final CReplayHeader header, final DataSource source, final Integer checksum) {
		// Header checks come first; reading the whole map and the data files only happens once
		// those pass.
		final String unsupported = unsupportedReason(header);
		if (unsupported != null) {
			return unsupported;
		}
		if (!header.getEngineVersion().equals(engineVersion())) {
			return "recorded with engine version " + header.getEngineVersion() + ", this is " + engineVersion();
		}
		if (!isThisCommit(header)) {
			return "recorded with build " + header.getBuildCommit() + ", this is " + BuildInfo.current().getBuildId();
		}
		final long[] map;
		try {
			map = mapChecksum(source, header.getMapPath());
		}
		catch (IOException | RuntimeException ex) {
			return "the map " + header.getMapPath() + " cannot be read: " + ex.getMessage();
		}
		// The map CRC is cast to int here just as header() casts it when recording, so the two
		// compare equal.
		if ((int) map[0] != header.getMapChecksum() || map[1] != header.getMapSize()) {
			return "the map " + header.getMapPath() + " is not the one the game was played on";
		}
		try {
			// A caller that already knows the data checksum passes it in to skip rereading the
			// data files.
			if ((checksum != null ? checksum : dataChecksum(source)) != header.getDataChecksum()) {
				return "recorded on other game data";
			}
		}
		catch (IOException | RuntimeException ex) {
			return "the game data cannot be read: " + ex.getMessage();
		}
		return null;
	}

	public static String unplayableReason(final CReplay replay, final DataSource source) {
		return unplayableReason(replay.getHeader(), source, null);
	}

	public static String unplayableReason(final CReplay replay, final DataSource source, final DataTable table) {
		// judged against the game data of the graphics the replay plays with
		final DataSource gameData = GraphicsSettings.gameData(source, table, GameReplays.playbackGraphics(source, table,
				replay.getHeader().getMapPath(), replay.getHeader().isCampaignGame()));
		return unplayableReason(replay.getHeader(), gameData, null);
	}

	public static CReplayHeader header(final DataSource source, final String mapPath, final War3MapViewer viewer,
			final War3MapConfig config, final int localSlot) throws IOException {
		return header(source, mapPath, viewer, config, localSlot, System.currentTimeMillis());
	}

	public static CReplayHeader header(final DataSource source, final String mapPath, final War3MapViewer viewer,
			final War3MapConfig config, final int localSlot, final long startTime) throws IOException {
		final long[] map = mapChecksum(source, mapPath);
		return CReplayHeader.of(engineVersion(), BuildInfo.current().getBuildId(), BuildInfo.current().isOfficial(), mapPath,
				(int) map[0], map[1], dataChecksum(source), startTime, viewer.getGameSeed(), localSlot,
				viewer.getTimeScale(), config, CHECKSUM_INTERVAL, CGameCache.snapshot(), viewer.isCampaignGame())
				.withStartTime(viewer.getGameStartTime());
	}

	public static CReplayHeader header(final DataSource source, final String mapPath, final War3MapViewer viewer,
			final War3MapConfig config, final int localSlot, final long startTime, final int cinematicSlots) throws IOException {
		return header(source, mapPath, viewer, config, localSlot, startTime).withKeyboardAndMouseSlots(cinematicSlots);
	}
}
