/*
 * Serves the launcher's screens with lists and details read from the game data and from the
 * player's save and replay folders. Each public request that takes a callback wraps its work in a
 * Work and passes it to run. run executes the work on the single worker thread and hands the
 * result, or null after a failure, to the main-thread consumer given at construction. The game
 * data, opened by data(), and the caches of campaign catalogs, movie sets and tile set names are
 * touched only from work on the worker. listedMaps, ownSize, achievementDefs and the virtualMaps
 * view block their caller until the worker answers instead. close refuses new requests and queues
 * the closing of the game data behind the work already waiting.
 */
package com.normerel.zalsalix.launcher;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.GraphicsSet;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.launcher.lan.LanMapScan;
import com.normerel.zalsalix.movie.Movie;
import com.normerel.zalsalix.movie.Movies;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.parsers.w3x.w3i.Force;
import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.units.StandardObjectData;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.GameMarks;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.GameReplays;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.W3gReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CampaignUnlock;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayHeader;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.MapListContainer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.maps.MapHash;
import net.zalsalix.lan.protocol.LanData.MapInfo;

/**
 * The launcher's reads of the game data and the save folders, done on one
 * background thread, with the results handed back on the main thread.
 */
public class GameCatalog {
	/** One daemon thread does the work of every caller. */
	final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
		// As a daemon, the worker does not keep the JVM alive once the launcher's other threads
		// end, so work still queued at exit may never run.
		final Thread thread = new Thread(r, "LauncherCatalog");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The launcher settings, which choose the data sources, the custom content folder, the in-game
	 * language and the graphics fallback used throughout.
	 */
	private final DataTable ini;

	/** Identifies the data sources that {@link #ini} names. */
	final String dataKey;

	/**
	 * Root of the save profiles: profileFolder picks the active profile's folder inside it, and
	 * replayFolder uses the Replay folder beside it.
	 */
	private final File saves;

	/** The active save profile. */
	private final Supplier<String> profile;

	/** Where the map scan is remembered between runs. */
	private final File mapList;

	/** Runs a result on the main thread. */
	private final Consumer<Runnable> main;

	/**
	 * Opened lazily by data() unless the constructor was given it; read, opened and closed only on
	 * the worker thread, and set back to null by closeData.
	 */
	private DataSource data;

	/**
	 * Filled by campaignCatalog under LauncherKeys.editionGameVersion of an edition and the game
	 * version; progress only reads it and never fills it.
	 */
	private final Map<Integer, CampaignCatalog> campaignCatalogs = new HashMap<>();

	/** The movies found for each campaign catalog. */
	private final Map<CampaignCatalog, Set<String>> campaignMovies = new HashMap<>();

	/**
	 * Set by setEdition from any thread. Most requests copy it when they are submitted, so a later
	 * change does not alter work already queued; achievementDefs reads it on the worker instead.
	 */
	private volatile String edition;

	/**
	 * Loaded together with tilesets on the first tilesetName call and kept for every later lookup.
	 */
	private DataTable worldEditData;

	/**
	 * The TileSets section of worldEditData; tilesetName tests this for null to decide whether to
	 * load both.
	 */
	private Element tilesets;

	/** The maps that the last scan skipped. */
	private volatile List<MapListCache.Skipped> skipped = Collections.emptyList();

	/** The latest map list and the header it was read with. */
	private volatile List<MapEntry> maps;

	/**
	 * Compared with MapListCache.header in loadMaps to decide whether maps is still current; the
	 * virtualMaps stamp also reads it from other threads, so it is volatile.
	 */
	volatile String mapsHeader;

	/**
	 * One row of the map list. label starts equal to name and is rewritten by labelNamesakes when
	 * another map has the same name and player count.
	 */
	public static final class MapEntry {
		public final String path;
		public final int players;
		public final String name;
		public String label;
		public final boolean melee;
		public final MapIssue issue;

		/**
		 * A map with no known issue.
		 */
		public MapEntry(final String path, final int players, final String name, final boolean melee) {
			this(path, players, name, melee, MapIssue.NONE);
		}

		public MapEntry(final String path, final int players, final String name, final boolean melee,
				final MapIssue issue) {
			this.path = path;
			this.players = players;
			this.name = name;
			this.label = name;
			this.melee = melee;
			this.issue = issue;
		}
	}

	/**
	 * Only stores its arguments and switches to the in-game language from the settings; the game
	 * data is opened later, on the worker, by the first call of data().
	 */
	public GameCatalog(final DataTable ini, final String dataKey, final File saves,
			final Supplier<String> profile, final File mapList, final Consumer<Runnable> main) {
		this.ini = ini;
		GameLanguage.useInGame(ini);
		this.dataKey = dataKey;
		this.saves = saves;
		this.profile = profile;
		this.mapList = mapList;
		this.main = main;
	}

	/** Uses game data that is already open. */
	public GameCatalog(final DataTable ini, final String dataKey, final File saves,
			final Supplier<String> profile, final File mapList, final Consumer<Runnable> main,
			final DataSource data) {
		// The given source is used as it is: data() opens nothing while the field is non-null.
		this(ini, dataKey, saves, profile, mapList, main);
		this.data = data;
	}

	/**
	 * A player slot as mapDetails reads it: id, type and race are the map's raw values, and name
	 * is already resolved through the string table.
	 */
	public static final class Slot {
		public final int id;
		public final int type;
		public final int race;
		public final String name;
		/** -1 when the player is in no force. */
		public int force = -1;

		public Slot(final int id, final int type, final int race, final String name) {
			this.id = id;
			this.type = type;
			this.race = race;
			this.name = name;
		}
	}

	/**
	 * Filled by mapDetails. The text fields start empty rather than null, so a field the map
	 * leaves unset shows as empty text.
	 */
	public static final class MapDetails {
		public final String path;
		public String name = "";
		public String description = "";
		public String suggested = "";
		public String size = "";
		public String tileset = "";
		public boolean melee;
		public MapIssue issue = MapIssue.NONE;
		public boolean fixedSettings;
		public boolean customForces;
		public final List<Slot> slots = new ArrayList<>();
		public final List<String> forces = new ArrayList<>();
		/**
		 * Stays null when flag 1 of the map information is set, because mapDetails then skips the
		 * minimap.
		 */
		public ArgbImage minimap;

		public MapDetails(final String path) {
			this.path = path;
		}
	}

	/**
	 * A save as loadSaves lists it: name is the file name without its extension, and saved is the
	 * file's modification time, which is the sort key.
	 */
	public static final class SaveEntry {
		public final String name;
		public final File file;
		public final long saved;
		/** Whether the save can be loaded. */
		public SavedGame.Loadability loadability = SavedGame.Loadability.DAMAGED;
		public String mapFile;
		public float gameTime;
		/**
		 * Stays -1 until a readable header supplies the campaign.
		 */
		public int campaign = -1;
		public boolean campaignKept;
		public String customCampaign;
		public boolean reforgedCampaignMaps;
		public String difficulty;

		/**
		 * The modification time is taken at construction, so a later write to the file does not
		 * show here.
		 */
		public SaveEntry(final String name, final File file) {
			this.name = name;
			this.file = file;
			this.saved = file.lastModified();
		}
	}

	/**
	 * A listed player of a replay. For .w3g replays, describe passes the player's color as both
	 * slot and color.
	 */
	public static final class ReplayPlayer {
		public final String name;
		public final int slot;
		public final int color;
		public final int race;

		public ReplayPlayer(final String name, final int slot, final int color, final int race) {
			this.name = name;
			this.slot = slot;
			this.color = color;
			this.race = race;
		}

		/** The race flag as a race index, 0 when it is not a single known race. */
		public int raceIndex() {
			// Only the low four bits count. The single bits 1, 2 and 4 keep their value and 8
			// becomes 3. Any mix of bits, such as 3, and the value 0 both give 0.
			switch (race & 0xf) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 4:
				return 4;
			case 8:
				return 3;
			default:
				return 0;
			}
		}
	}

	/**
	 * A replay file as loadReplays lists it. recorded starts as the modification time and is
	 * replaced by the header's time only for the engine's own replays.
	 */
	public static final class ReplayEntry {
		public final String name;
		public final File file;
		public final long modified;
		public final List<ReplayPlayer> players = new ArrayList<>();
		public long recorded;
		public float length;
		public String mapFile;
		public String version;
		public boolean damaged;
		/** The game's last replay. */
		public boolean lastReplay;
		/** A Warcraft III replay. */
		public final boolean warcraft;
		/** Recorded by another build of this engine. */
		public boolean otherVersion;
		/** Why this replay cannot be played, or null when it can be. */
		public String unplayable;
		/** Not supported by this engine. */
		public boolean unsupported;
		/** Whether it is a melee map; null when unknown. */
		public Boolean melee;

		public ReplayEntry(final File file, final boolean warcraft) {
			final String fileName = file.getName();
			// The name must contain a dot, since substring up to -1 would throw; loadReplays only
			// passes .wsr and .w3g files.
			this.name = fileName.substring(0, fileName.lastIndexOf('.'));
			this.file = file;
			this.modified = file.lastModified();
			this.recorded = modified;
			this.warcraft = warcraft;
		}

		/**
		 * Requires that the file was read and that no reason against playing it was recorded.
		 * describe sets a reason for every .w3g replay, so those are never playable.
		 */
		public boolean playable() {
			return !damaged && unplayable == null;
		}

		/**
		 * Offered only for the engine's own supported replays that were read without damage but
		 * still carry a reason from GameReplays.unplayableReason.
		 */
		public boolean canTryAnyway() {
			return !damaged && !warcraft && !unsupported && unplayable != null;
		}

		/** The map's file name without its extension. */
		public String mapName() {
			// mapFile stays null when no header was read, as for a damaged replay.
			if (mapFile == null) {
				return "";
			}
			final String slashed = mapFile.replace('\\', '/');
			// For example, Maps\Download\Arena.w3x gives Arena. A name whose only dot is its first
			// character, such as .w3x, is returned whole because dot must be above 0.
			final String fileName = slashed.substring(slashed.lastIndexOf('/') + 1);
			final int dot = fileName.lastIndexOf('.');
			return dot > 0 ? fileName.substring(0, dot) : fileName;
		}
	}

	/**
	 * What lanMap returns. It is either a shared file with its hash info and slot facts, a
	 * file-less entry carrying only a MapIssue, or a file-less entry carrying the reason it cannot
	 * be shared.
	 */
	public static final class LanMap {
		/** Null when the map was skipped, see {@link #notShared}. */
		public final File file;
		public final MapInfo info;
		public final int playerSlots;
		/** The slots a human can take. */
		public final int playerMask;
		/** Whether the map script uses sync. */
		public final boolean usesSync;
		public final MapIssue issue;
		/** Why there is no {@link #file}, or null. */
		private final String notShared;

		/**
		 * A null map, which lanMap yields when MapHash.checkInfo rejects the map or the work
		 * throws, gets the generic text instead of a specific reason.
		 */
		public static String notShared(final LanMap map) {
			return map == null ? LauncherText.get("lan_map_cannot_be_shared") : map.notShared;
		}

		public LanMap(final File file, final MapInfo info, final int playerSlots,
				final int playerMask, final boolean usesSync, final MapIssue issue) {
			this.file = file;
			this.info = info;
			this.playerSlots = playerSlots;
			this.playerMask = playerMask;
			this.usesSync = usesSync;
			this.issue = issue;
			this.notShared = null;
		}

		/**
		 * Used only for maps that are not shared; every other field takes its empty value.
		 */
		private LanMap(final String notShared) {
			this.file = null;
			this.info = null;
			this.playerSlots = 0;
			this.playerMask = 0;
			this.usesSync = false;
			this.issue = MapIssue.NONE;
			this.notShared = notShared;
		}
	}

	/**
	 * Bundles everything one campaigns request gathers: the edition's catalog, the stored progress
	 * with its unlocks, the movies found, and the known map issues of both the catalog's and the
	 * custom campaigns.
	 */
	public static final class Campaigns {
		public final CampaignCatalog catalog;
		public final CCampaignProgress.Snapshot progress;
		/** The cinematic movies found in the game data, in lower case. */
		public final Set<String> movies;
		/**
		 * Holds only maps with an issue found, keyed by lower-case file name, so a missing key
		 * means NONE.
		 */
		private final Map<String, MapIssue> mapIssues;
		/** The custom campaigns. */
		public final List<CampaignCatalog.Entry> custom;
		public final Map<CampaignCatalog.Entry, ArgbImage> customPictures;
		/**
		 * One issue per mission of each custom campaign, in mission order, as readCustomCampaigns
		 * checked them.
		 */
		private final Map<CampaignCatalog.Entry, MapIssue[]> customIssues;

		public Campaigns(final CampaignCatalog catalog, final CCampaignProgress.Snapshot progress,
				final Set<String> movies, final Map<String, MapIssue> mapIssues) {
			this(catalog, progress, movies, mapIssues, Collections.<CampaignCatalog.Entry>emptyList(),
					Collections.<CampaignCatalog.Entry, ArgbImage>emptyMap(),
					Collections.<CampaignCatalog.Entry, MapIssue[]>emptyMap());
		}

		public Campaigns(final CampaignCatalog catalog, final CCampaignProgress.Snapshot progress,
				final Set<String> movies, final Map<String, MapIssue> mapIssues,
				final List<CampaignCatalog.Entry> custom,
				final Map<CampaignCatalog.Entry, ArgbImage> customPictures,
				final Map<CampaignCatalog.Entry, MapIssue[]> customIssues) {
			this.catalog = catalog;
			this.progress = progress;
			this.movies = movies;
			this.mapIssues = mapIssues;
			this.custom = custom;
			this.customPictures = customPictures;
			this.customIssues = customIssues;
		}

		/** The custom campaign of that file name, or null. */
		public CampaignCatalog.Entry customCampaign(final String file) {
			// Compares only the custom file's name, ignoring case, so passing a whole path never
			// matches.
			for (final CampaignCatalog.Entry entry : custom) {
				if (entry.getCustomFile().getName().equalsIgnoreCase(file)) {
					return entry;
				}
			}
			return null;
		}

		/** Whether the mission's first movie was found. */
		public boolean hasMovie(final CampaignMission mission) {
			if (mission == null || mission.getMovies().isEmpty()) {
				return false;
			}
			// The name is lowered to match findMovies, which stores every name in lower case.
			return movies.contains(mission.getMovies().get(0).toLowerCase(Locale.ROOT));
		}

		/** The issue of a mission's map, NONE when none was found. */
		public MapIssue issue(final CampaignCatalog.Entry entry, final int mission, final String edition) {
			if (entry.isCustom()) {
				// A custom campaign's maps were checked when it was read.
				final MapIssue[] issues = customIssues.get(entry);
				// An index outside the checked range, or an entry that readCustomCampaigns never
				// checked, counts as MISSING rather than NONE.
				if (issues != null && mission >= 0 && mission < issues.length) {
					return issues[mission];
				}
				return MapIssue.MISSING;
			}
			// The map's file name depends on whether the edition plays the reforged maps; a null
			// name or a name without a stored issue gives NONE.
			final String map = catalog.missionMapFilename(entry, mission, reforgedMaps(edition));
			final MapIssue issue = map == null ? null
					: mapIssues.get(map.toLowerCase(Locale.ROOT));
			return issue != null ? issue : MapIssue.NONE;
		}

		/** The player's progress in that campaign. */
		public CCampaignProgress.Snapshot progress(final CampaignCatalog.Entry entry) {
			return entry.progress(progress);
		}

		/** A custom campaign has no Reforged maps. */
		public boolean reforgedMaps(final CampaignCatalog.Entry entry, final String edition) {
			return !entry.isCustom() && reforgedMaps(edition);
		}

		public boolean reforgedMaps(final String edition) {
			// True only when LaunchRequest.playedMaps answers "reforged" for this catalog and
			// edition.
			return "reforged".equals(LaunchRequest.playedMaps(catalog, edition));
		}

		/** The request that starts the mission. */
		public LaunchRequest mission(final CampaignCatalog.Entry entry, final int mission, final String edition,
				final String difficulty) {
			// Custom campaigns start through their own request, which needs neither the catalog
			// nor the edition.
			return entry.isCustom() ? LaunchRequest.customMission(entry, mission, difficulty)
					: LaunchRequest.mission(catalog, entry, mission, edition, difficulty);
		}
	}

	/**
	 * One row of unlockEntries; unlocked tells whether the campaign's section is in the profile's
	 * unlock list.
	 */
	public static final class UnlockEntry {
		public final String section;
		public final String header;
		public final String name;
		public final boolean unlocked;

		public UnlockEntry(final String section, final String header, final String name, final boolean unlocked) {
			this.section = section;
			this.header = header;
			this.name = name;
			this.unlocked = unlocked;
		}
	}

	/** The listed maps without duplicates; empty once closed or on failure. */
	final List<String> listedMaps() {
		// Checked first so that nothing is submitted after close; a submit the stopped worker
		// rejects also yields the empty list.
		if (closed) {
			return Collections.emptyList();
		}
		try {
			// get blocks the calling thread until the worker has run this, so it must not be
			// called from work already on the worker, which would wait on itself.
			return worker.submit(new Callable<List<String>>() {
				@Override
				public List<String> call() {
					// Paths that differ only in slashes or case are one map.
					final List<String> maps = new ArrayList<>();
					final Set<String> seen = new HashSet<>();
					for (final String map : MapListContainer.listedMaps(data())) {
						// For example, Maps\Melee\A.w3x and maps/melee/a.w3x make the same key, so
						// only the first one listed is kept, in its own spelling.
						if (seen.add(map.replace('\\', '/').toLowerCase(Locale.ROOT))) {
							maps.add(map);
						}
					}
					return maps;
				}
			}).get();
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
			return Collections.emptyList();
		} catch (final ExecutionException | RejectedExecutionException ex) {
			return Collections.emptyList();
		}
	}

	/** The size of a map file of the game data, or -1. */
	final long ownSize(final String mapKey) {
		// Blocks the caller like listedMaps; any exception inside the call, as well as an
		// interrupt or a rejection, gives -1.
		try {
			return worker.submit(new Callable<Long>() {
				@Override
				public Long call() throws IOException {
					return data().getFile(mapKey).length();
				}
			}).get();
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
			return -1L;
		} catch (final ExecutionException | RejectedExecutionException ex) {
			return -1L;
		}
	}

	/** Resolves a map path to a file, absolute or in the custom content folder. */
	private File mapFile(final String path) {
		// An absolute path is used only when the file exists; any other path is tried relative to
		// the custom content folder.
		final File absolute = new File(path);
		if (absolute.isAbsolute() && absolute.isFile()) {
			return absolute;
		}
		final File mpq = CustomContent.folder(ini);
		if (mpq != null) {
			// Backslashes in the stored path become the platform's separator, so Maps\x.w3x
			// resolves on any system.
			final File file = new File(mpq, path.replace('\\', File.separatorChar));
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Reads only the map information and uses flag 4, the same flag mapDetails reports as melee.
	 * Any failure gives null, which ReplayEntry.melee shows as unknown.
	 */
	private Boolean isMelee(final String mapPath) {
		try (War3Map map = War3MapViewer.beginLoadingMap(data(), mapPath)) {
			final War3MapW3i info = map.readMapInformation();
			return info.hasFlag(4);
		}
		catch (IOException | RuntimeException ex) {
			return null;
		}
	}

	/**
	 * Every label is reset first, so a map whose namesake has gone loses its suffix. Maps are
	 * grouped by player count and name, and a group of one keeps its plain name.
	 */
	private static void labelNamesakes(final List<MapEntry> maps) {
		final Map<String, List<MapEntry>> namesakes = new HashMap<>();
		for (final MapEntry map : maps) {
			map.label = map.name;
			namesakes.computeIfAbsent(map.players + "|" + map.name, key -> new ArrayList<>()).add(map);
		}
		for (final List<MapEntry> group : namesakes.values()) {
			if (group.size() < 2) {
				continue;
			}
			// The folders tell the namesakes apart only if they all differ; else the file names do.
			final Set<String> folders = new HashSet<>();
			for (final MapEntry map : group) {
				folders.add(folderLabel(map.path));
			}
			final boolean distinct = folders.size() == group.size();
			for (final MapEntry map : group) {
				// For example, two 4-player maps named Arena in Maps/A and Maps/B become Arena (A)
				// and Arena (B). If both sit in one folder, their file names are used instead.
				map.label = map.name + " (" + (distinct ? folderLabel(map.path) : fileName(map.path)) + ")";
			}
		}
	}

	/** The file name of a map path, with either kind of slash. */
	static String fileName(final String path) {
		// Splits on either kind of slash, so a backslash path and a slash path give the same file
		// name.
		final String slashed = path.replace('\\', '/');
		return slashed.substring(slashed.lastIndexOf('/') + 1);
	}

	/** A readable name for the folder a map is in. */
	private static String folderLabel(final String path) {
		// Every .w3m map gets this one label, whatever folder it is in.
		if (path.toLowerCase(Locale.ROOT).endsWith(".w3m")) {
			return LauncherText.get("map_folder_reign");
		}
		final String slashed = path.replace('\\', '/');
		final int file = slashed.lastIndexOf('/');
		// lastIndexOf from file - 1 finds the slash before the folder. With no slash at all, both
		// indexes are -1 and the folder is empty.
		final int folders = slashed.lastIndexOf('/', file - 1);
		final String folder = slashed.substring(folders + 1, Math.max(file, 0));
		if ("frozenthrone".equalsIgnoreCase(folder)) {
			return LauncherText.get("map_folder_frozen");
		}
		final StringBuilder label = new StringBuilder();
		// Puts a space wherever letters and digits meet and capitalizes the first character of
		// each part: Scenario1 becomes Scenario 1, and melee becomes Melee.
		for (int i = 0; i < folder.length(); i++) {
			final char c = folder.charAt(i);
			if (i > 0 && Character.isDigit(c) != Character.isDigit(folder.charAt(i - 1))) {
				label.append(' ');
			}
			label.append(i == 0 || label.charAt(label.length() - 1) == ' ' ? Character.toUpperCase(c) : c);
		}
		return label.toString();
	}

	/**
	 * Exposes MapListCache's fingerprint of the settings without needing a catalog instance.
	 */
	public static String mapFingerprint(final DataTable ini) {
		return MapListCache.fingerprint(ini);
	}

	/** The achievements of the game data, or null when they cannot be read. */
	public AchievementDefs achievementDefs() {
		// Blocks the caller. The first set found wins: the game data's own, then that of the
		// reforged graphics data, then the classic set. For the roc edition, the expansion's
		// achievements are removed.
		try {
			return worker.submit(new Callable<AchievementDefs>() {
				@Override
				public AchievementDefs call() {
					final DataSource source = data();
					AchievementDefs defs = AchievementDefs.load(source);
					// Else the Reforged data's, else the classic set.
					if (defs == null) {
						defs = AchievementDefs.load(GraphicsSettings.gameData(source, ini, GraphicsSet.REFORGED));
					}
					if (defs == null) {
						defs = AchievementDefs.classic();
					}
					if (defs != null && "roc".equals(edition)) {
						return defs.withoutExpansion();
					}
					return defs;
				}
			}).get();
		} catch (final InterruptedException ex) {
			Thread.currentThread().interrupt();
			return null;
		} catch (final ExecutionException | RejectedExecutionException ex) {
			// Failures are logged and give null, so the caller must cope with having no
			// achievements.
			LauncherLog.w("Unable to read the achievements of the game data", ex);
			return null;
		}
	}

	/**
	 * The keys map is used on the worker, so the caller should leave it unchanged until the
	 * callback runs.
	 */
	public void hotkeys(final Map<String, String> keys, final Consumer<HotkeyCatalog> onResult) {
		run(new Work<HotkeyCatalog>() {
			@Override
			public HotkeyCatalog run() throws IOException {
				return HotkeyCatalog.read(data(), keys);
			}
		}, onResult);
	}

	private List<MapEntry> loadMaps() {
		// The header covers the data key and the settings. The list already in memory is reused
		// only while the header is unchanged.
		final String header = MapListCache.header(dataKey, ini);
		GameLanguage.useInGame(ini);
		if (this.maps != null && header.equals(this.mapsHeader)) {
			return this.maps;
		}
		// A remembered scan spares scanning the game data again.
		MapListCache.Listing listing = MapListCache.read(mapList, header);
		// Without a stored listing for this header, the game data is scanned and the result is
		// written back for the next run.
		if (listing == null) {
			listing = MapListCache.scan(data());
			MapListCache.write(mapList, header, listing);
		}
		this.mapsHeader = header;
		this.maps = listing.maps;
		this.skipped = listing.skipped;
		// Labels are computed on every load, including for a list read back from the file.
		labelNamesakes(maps);
		return maps;
	}

	/** The checksum of the game data for LAN games. */
	private Long loadDataChecksum() throws IOException {
		// Needs the game data, so it runs only inside work on the worker.
		return LanGameStart.dataChecksum(data());
	}

	public void dataChecksum(final Consumer<Long> onResult) {
		run(new Work<Long>() {
			@Override
			public Long run() throws IOException {
				return loadDataChecksum();
			}
		}, onResult);
	}

	public void dataContent(final Consumer<List<DataContentCheck.Problem>> onResult) {
		// Copied now, so the work uses the edition current at the time of the call.
		final String edition = this.edition;
		run(new Work<List<DataContentCheck.Problem>>() {
			@Override
			public List<DataContentCheck.Problem> run() throws IOException {
				CampaignCatalog catalog;
				try {
					// A missing campaign list is logged, and the check still runs with a null
					// catalog.
					catalog = campaignCatalog(edition);
				}
				catch (final IOException | RuntimeException ex) {
					LauncherLog.w("No campaign list in the game data", ex);
					catalog = null;
				}
				return DataContentCheck.check(data(), catalog);
			}
		}, onResult);
	}

	/** The profile that the launcher store names, as a safe folder name. */
	public static String currentProfile(final LauncherStore session) {
		// Falls back to WorldEdit when the store names no profile, and to Player when the cleaned
		// name is empty.
		final String profile = CSaveStorage.safeName(session.getString("CurrentProfile", "WorldEdit"));
		return profile.isEmpty() ? "Player" : profile;
	}

	private File profileFolder() {
		// The supplier is asked on every call, so a profile switch applies to the next work.
		return Profiles.folder(saves, profile.get());
	}

	public void lanMap(final String mapKey, final LanMapIndex index, final Consumer<LanMap> onResult) {
		run(new Work<LanMap>() {
			@Override
			public LanMap run() throws IOException {
				// A map whose name already shows an issue is returned with only that issue,
				// without being opened.
				final MapIssue issue = MapIssue.ofName(mapKey);
				if (issue != MapIssue.NONE) {
					return new LanMap(null, null, 0, 0, false, issue);
				}
				final File file = data().getFile(mapKey);
				// Maps over 512 MiB are not shared.
				if (file.length() > 536870912L) {
					LauncherLog.w("The map cannot be shared in a LAN game: "
							+ file.length() + " bytes");
					// The size in whole megabytes, rounded up.
					return new LanMap(LauncherText.get("lan_map_too_large",
							Long.toString((file.length() + 0xFFFFF) / 0x100000),
							"512"));
				}
				final MapInfo info;
				// Holds the index's lock around the lookup and the save, excluding any other code
				// that locks the same index.
				synchronized (index) {
					final LanMapIndex.Entry entry = index.hashOf(file);
					index.save();
					info = MapHash.describe(file, new MapHash.Result(
							entry.size, entry.crc32, entry.sha256));
				}
				final String problem = MapHash.checkInfo(info);
				if (problem != null) {
					LauncherLog.w("The map cannot be shared in a LAN game: " + problem);
					// Returning null makes LanMap.notShared show the generic reason.
					return null;
				}
				final War3Map map = War3MapViewer.beginLoadingMap(data(), mapKey);
				try {
					final War3MapW3i info2 = map.readMapInformation();
					final int[] layout = LanGameStart.playerLayout(info2);
					int slots = layout[0];
					// A layout with no slots falls back to the number of players in the map
					// information.
					if (slots <= 0) {
						slots = info2.getPlayers().size();
					}
					final WTS wts = Warcraft3MapObjectData.loadWTS(map);
					info.title = trigStr(wts, info2.getName());
					// The playable size is kept in two bytes.
					final int[] size = info2.getPlayableSize();
					// Clamped to 0..65535, so a width of 70000 is sent as 65535 and a negative one
					// as 0.
					info.playableWidth = Math.max(0, Math.min(0xFFFF, size[0]));
					info.playableHeight = Math.max(0, Math.min(0xFFFF, size[1]));
					boolean usesSync = false;
					// The first script present decides, and a map with none counts as not using
					// sync. ISO-8859-1 maps each byte to one character, so any byte content
					// decodes.
					final String[] scripts = {"war3map.j", "Scripts\\war3map.j", "war3map.lua"};
					for (final String name : scripts) {
						if (map.has(name)) {
							usesSync = LanMapScan.usesSync(StandardCharsets.ISO_8859_1
									.decode(map.read(name)).toString());
							break;
						}
					}
					// The slot count is clamped to 1..24: 30 players give 24, and a map with no
					// players at all gives 1.
					return new LanMap(file, info,
							Math.max(1, Math.min(slots, 24)), layout[1], usesSync, MapIssue.of(map));
				}
				finally {
					// The map is closed whether reading succeeds or throws.
					map.close();
				}
			}
		}, onResult);
	}

	public void mapDetails(final String mapKey, final Consumer<MapDetails> onResult) {
		run(new Work<MapDetails>() {
			@Override
			public MapDetails run() throws IOException {
				// The map is opened through the game data, so mapKey must be a path the data
				// sources know.
				final War3Map map = War3MapViewer.beginLoadingMap(data(), mapKey);
				try {
				final War3MapW3i info = map.readMapInformation();
				final WTS wts = Warcraft3MapObjectData.loadWTS(map);
				final MapDetails details = new MapDetails(mapKey);
				details.name = trigStr(wts, info.getName());
				details.description = trigStr(wts, info.getDescription());
				details.suggested = trigStr(wts, info.getRecommendedPlayers());
				final int[] size = info.getPlayableSize();
				details.size = size[0] + " x " + size[1];
				details.tileset = tilesetName(info.getTileset());
				// Flags 4, 32 and 64 of the map information feed melee, fixedSettings and
				// customForces.
				details.melee = info.hasFlag(4);
				details.issue = MapIssue.of(map);
				details.fixedSettings = info.hasFlag(32);
				details.customForces = info.hasFlag(64);
				for (final Force force : info.getForces()) {
					details.forces.add(trigStr(wts, force.getName()));
				}
				for (final Player player : info.getPlayers()) {
					final Slot slot = new Slot(player.getId(), player.getType(), player.getRace(),
							trigStr(wts, player.getName()));
					// A player joins the first force whose mask has bit id set, and force stays -1
					// when none does. Shifting 1L keeps ids from 32 to 63 from wrapping as an int
					// shift would.
					for (int i = 0; i < info.getForces().size(); i++) {
						if ((info.getForces().get(i).getPlayerMasks() & (1L << player.getId())) != 0) {
							slot.force = i;
							break;
						}
					}
					details.slots.add(slot);
				}
				// The slots in player order.
				java.util.Collections.sort(details.slots, new java.util.Comparator<Slot>() {
					@Override
					public int compare(final Slot a, final Slot b) {
						return Integer.compare(a.id, b.id);
					}
				});
				if (!info.hasFlag(1)) {
					details.minimap = LauncherImages.minimap(map);
				}
				return details;
				}
				finally {
					map.close();
				}
			}
		}, onResult);
	}

	/** The issue of a map file; NONE when the work failed. */
	public void mapIssue(final String mapKey, final Consumer<MapIssue> onResult) {
		// The three-argument run answers a closed catalog with null, while a failed check answers
		// NONE.
		run(new Work<MapIssue>() {
			@Override
			public MapIssue run() throws IOException {
				return MapIssue.ofFile(data(), mapKey);
			}
		}, issue -> onResult.accept(issue == null ? MapIssue.NONE : issue), () -> onResult.accept(null));
	}

	public void icons(final Collection<String> paths, final Consumer<Map<String, ArgbImage>> onResult) {
		// The paths are copied on the calling thread, so later changes to the caller's collection
		// do not reach the worker.
		final List<String> viewer = new ArrayList<>(paths);
		run(new Work<Map<String, ArgbImage>>() {
			@Override
			public Map<String, ArgbImage> run() throws IOException {
				return loadIcons(viewer);
			}
		}, onResult);
	}

	/**
	 * Only decoded icons are put in the map; a path that decodes to null or fails is left out, so
	 * callers must allow for missing keys.
	 */
	private Map<String, ArgbImage> loadIcons(final List<String> paths) {
		final Map<String, ArgbImage> icons = new HashMap<>();
		final DataSource source = data();
		for (final String path : paths) {
			try {
				final ArgbImage icon = LauncherImages.decode(source, path);
				if (icon != null) {
					icons.put(path, icon);
				}
			}
			catch (IOException | RuntimeException ex) {
				// One unreadable icon does not stop the others.
				LauncherLog.w("Unable to read " + path, ex);
			}
		}
		return icons;
	}

	public void maps(final Consumer<List<MapEntry>> onResult) {
		run(new Work<List<MapEntry>>() {
			@Override
			public List<MapEntry> run() throws IOException {
				return loadMaps();
			}
		}, onResult);
	}

	/** The maps that the last scan skipped. */
	public List<MapListCache.Skipped> skippedMaps() {
		// Read without the worker. It reflects the last loadMaps that read or scanned a listing,
		// and is empty before that.
		return skipped;
	}

	/**
	 * The campaigns of the current edition with the player's progress, and the
	 * custom campaigns.
	 */
	public void campaigns(final Consumer<Campaigns> onResult) {
		// Copied at the time of the call, as in dataContent.
		final String edition = this.edition;
		run(new Work<Campaigns>() {
			@Override
			public Campaigns run() throws IOException {
				final CampaignCatalog catalog = campaignCatalog(edition);
				// The movies are looked for once per catalog.
				Set<String> movies = campaignMovies.get(catalog);
				if (movies == null) {
					movies = findMovies(data(), catalog);
					campaignMovies.put(catalog, movies);
				}
				// The stored progress is combined with the profile's unlock list, whose sections
				// the catalog turns into campaign numbers.
				final CCampaignProgress.Snapshot prefab = readProgress(catalog.getList())
						.unlocking(catalog.numbersOf(CampaignUnlock.read(profileFolder())));
				final List<CampaignCatalog.Entry> custom = new ArrayList<>();
				final Map<CampaignCatalog.Entry, ArgbImage> pictures = new HashMap<>();
				final Map<CampaignCatalog.Entry, MapIssue[]> issues = new HashMap<>();
				readCustomCampaigns(catalog, custom, pictures, issues);
				// Map issues are found again on every call, unlike the movies.
				return new Campaigns(catalog, prefab, movies,
						findMapIssues(data(), catalog), custom, pictures, issues);
			}
		}, onResult);
	}

	public void progress(final List<File> folders, final Consumer<List<CCampaignProgress.Snapshot>> onResult) {
		final String edition = this.edition;
		run(new Work<List<CCampaignProgress.Snapshot>>() {
			@Override
			public List<CCampaignProgress.Snapshot> run() throws IOException {
				// Uses only a catalog cached earlier by a campaigns, unlockEntries or dataContent
				// request for the same edition; without one, the callback gets null.
				final CampaignCatalog catalog = campaignCatalogs
						.get(LauncherKeys.editionGameVersion(edition, ZalsalixConstants.GAME_VERSION));
				if (catalog == null) {
					return null;
				}
				final List<CCampaignProgress.Snapshot> progress = new ArrayList<>();
				for (final File folder : folders) {
					// One snapshot per folder, in the order given; a folder without Campaigns.w3v,
					// or with an unreadable one, gives the empty snapshot.
					progress.add(readProgress(catalog.getList(), folder));
				}
				return progress;
			}
		}, onResult);
	}

	/** Reads the custom campaigns of the custom content folder. */
	private void readCustomCampaigns(final CampaignCatalog catalog, final List<CampaignCatalog.Entry> custom,
			final Map<CampaignCatalog.Entry, ArgbImage> pictures, final Map<CampaignCatalog.Entry, MapIssue[]> issues) {
		// When the folder holds no campaign files, nothing more is done, not even the language
		// switch.
		final List<File> files = CustomCampaigns.list(CustomContent.folder(ini));
		if (files.isEmpty()) {
			return;
		}
		GameLanguage.useInGame(ini);
		// All custom campaigns share one progress file in the profile folder, and each is read
		// from it by its key.
		final File progress = new File(profileFolder(), "CustomCampaigns.w3v");
		for (final File file : files) {
			try (War3Campaign campaign = War3Campaign.open(file)) {
				final CampaignCatalog.Entry entry = catalog.customEntry(campaign,
						readCustomProgress(progress, campaign.getKey()));
				final List<CampaignMission> missions = entry.getMissions(false);
				final MapIssue[] checked = new MapIssue[missions.size()];
				for (int i = 0; i < checked.length; i++) {
					// A map inside the campaign file is checked by name, any other in the game data.
					final String filename = missions.get(i).getMapFilename();
					// A mission whose map is inside the campaign file is judged by its name alone;
					// a map the campaign does not contain is looked up in the game data.
					checked[i] = campaign.hasMap(filename) ? MapIssue.ofName(filename)
							: MapIssue.ofData(data(), filename);
				}
				custom.add(entry);
				issues.put(entry, checked);
				if (entry.getCustomPicture() != null) {
					try {
						// A picture that fails to decode is logged and left out, and the campaign
						// is still listed.
						pictures.put(entry, LauncherImages.decode(
								campaign.getContents(), entry.getCustomPicture()));
					}
					catch (IOException | RuntimeException ex) {
						LauncherLog.w(
								"No picture for the campaign " + file.getName(), ex);
					}
				}
			}
			catch (final RuntimeException ex) {
				// One broken file does not stop the others.
				LauncherLog.w("Not a campaign: " + file.getName(), ex);
			}
		}
	}

	private static CCampaignProgress.Snapshot readCustomProgress(final File progress, final String key) {
		// A missing file means no progress yet; a read failure is logged and treated the same way.
		if (!progress.isFile()) {
			return CCampaignProgress.emptySnapshot();
		}
		try {
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(new FileInputStream(progress)))) {
				return CCampaignProgress.readCustomSnapshot(in, key);
			}
		}
		catch (final IOException ex) {
			LauncherLog.w("Unable to read the custom campaign progress", ex);
			return CCampaignProgress.emptySnapshot();
		}
	}

	private CCampaignProgress.Snapshot readProgress(final CCampaignProgress.CampaignList catalog) {
		return readProgress(catalog, profileFolder());
	}

	private CCampaignProgress.Snapshot readProgress(final CCampaignProgress.CampaignList catalog,
			final File folder) {
		final File progress = new File(folder, "Campaigns.w3v");
		// Same fallbacks as readCustomProgress: a missing or unreadable file gives the empty
		// snapshot.
		if (!progress.isFile()) {
			return CCampaignProgress.emptySnapshot();
		}
		try {
			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(new FileInputStream(progress)))) {
				return CCampaignProgress.readSnapshot(in, catalog);
			}
		}
		catch (final IOException ex) {
			LauncherLog.w("Unable to read the campaign progress", ex);
			return CCampaignProgress.emptySnapshot();
		}
	}

	public void problemReport(final ProblemReport.Request request, final File folder, final ZoneId display,
			final Consumer<ProblemReport.Result> onResult) {
		run(new Work<ProblemReport.Result>() {
			@Override
			public ProblemReport.Result run() throws IOException {
				// With no replay chosen, the newer of the last and the temporary replay is used,
				// which may still be null.
				if (request.replay == null) {
					request.replay = latestReplay();
				}
				request.facts.put("Language", GameLanguage.effective(ini));
				if (request.replay != null) {
					describeReplay(request);
				}
				// Looked up even without a replay, in which case only the unrecorded marks can be
				// found.
				final File[] marks = latestMarks(request.replay);
				request.marks = marks[0];
				request.unrecordedMarks = marks[1];
				// The screenshot and the AI trace go along only when moments were marked.
				final File picture = new File(replayFolder(), "BugCapture.jpg");
				if (picture.isFile() && GameMarks.count(marks[0]) + GameMarks.count(marks[1]) > 0) {
					request.screenshot = picture;
					final File trace = new File(replayFolder(), "AiTrace.txt");
					if (trace.isFile()) {
						request.aiTrace = trace;
					}
				}
				// Searches the profile folder and up to four levels of subfolders for the newest
				// .w3z file.
				request.save = newestSave(profileFolder(), 4);
				return ProblemReport.write(request, folder, display);
			}
		}, onResult);
	}

	/** The newest save in the folder and its subfolders, down to the given depth. */
	private static File newestSave(final File folder, final int depth) {
		// listFiles gives null for a missing or unreadable folder, and this method then gives
		// null.
		final File[] files = folder.listFiles();
		if (files == null) {
			return null;
		}
		File newest = null;
		for (final File file : files) {
			File candidate = null;
			if (file.isDirectory()) {
				// Depth 0 looks only at this folder's own files; each level further down uses up
				// one.
				if (depth > 0) {
					candidate = newestSave(file, depth - 1);
				}
			}
			else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".w3z")) {
				candidate = file;
			}
			// On equal times, the file found first is kept.
			if (candidate != null && (newest == null || candidate.lastModified() > newest.lastModified())) {
				newest = candidate;
			}
		}
		return newest;
	}

	public void movies(final List<String> names, final int offset, final Consumer<List<Movie>> onResult) {
		run(new Work<List<Movie>>() {
			@Override
			public List<Movie> run() throws IOException {
				// offset is handed to Movies.find unchanged.
				return Movies.find(data(), names, offset);
			}
		}, onResult);
	}

	/** Adds what the replay's header says to the report's facts. */
	private void describeReplay(final ProblemReport.Request request) {
		final Map<String, String> facts = request.facts;
		facts.put("Replay", request.replay.getName());
		final CReplay replay;
		// A replay that cannot be read is noted in the facts and the rest is skipped, which leaves
		// request.map unset.
		try (InputStream in = new BufferedInputStream(new FileInputStream(request.replay))) {
			replay = CReplay.read(in);
		}
		catch (IOException | RuntimeException ex) {
			facts.put("Replay state", "cannot be read: " + ex.getMessage());
			return;
		}
		final CReplayHeader header = replay.getHeader();
		facts.put("Replay engine", header.getEngineVersion() + ", commit " + header.getBuildCommit()
				+ (header.isOfficialBuild() ? ", official build" : ""));
		facts.put("Replay state", (replay.isComplete() ? "complete" : "cut off")
				+ ", " + (GameReplays.isThisEngine(header) ? "recorded by this build" : "recorded by another build"));

		final String path = header.getMapPath();
		// The file name is the part after the last slash, with backslashes treated as slashes.
		final String mapFile = path.replace('\\', '/').substring(path.replace('\\', '/').lastIndexOf('/') + 1);
		facts.put("Map", mapFile);
		// An absolute path is cut down to the file name.
		facts.put("Map path", new File(path).isAbsolute() || path.startsWith("/") ? mapFile : path);
		facts.put("Map hash", String.format(Locale.ROOT, "CRC32 %08x, %d bytes",
				header.getMapChecksum(), header.getMapSize()));
		facts.put("Game data hash", String.format(Locale.ROOT, "%08x", header.getDataChecksum()));
		facts.put("Campaign game", header.isCampaignGame() ? "yes" : "no");
		// Each step is 0.05 s: 73400 steps give 3670 seconds, shown as 1:01:10 (73400 steps); the
		// cast drops fractions of a second.
		final int seconds = (int) (replay.getLastTick() * 0.05F);
		facts.put("Game length", String.format(Locale.ROOT, "%d:%02d:%02d (%d steps)",
				seconds / 3600, (seconds / 60) % 60, seconds % 60, replay.getLastTick()));

		// A map is attached only when mapFile finds it on disk.
		request.map = mapFile(path);
	}

	/**
	 * Fills an entry from the engine's own replay header. The player list keeps only slots in the
	 * PLAYING state that a user or the computer controls.
	 */
	private static void describe(final ReplayEntry to, final CReplayHeader header) {
		to.mapFile = header.getMapPath();
		to.version = header.getEngineVersion();
		to.recorded = header.getRecordedAt();
		to.otherVersion = !GameReplays.isThisEngine(header);
		to.unsupported = !GameReplays.isSupported(header);
		for (final CReplayHeader.Slot slot : header.getSlots()) {
			final boolean player = slot.getController() == CMapControl.USER;
			// Only the playing users and computers are listed; a computer gets no name.
			if (slot.getSlotState() != CPlayerSlotState.PLAYING
					|| !player && slot.getController() != CMapControl.COMPUTER) {
				continue;
			}
			// Computer players get a null name.
			to.players.add(new ReplayPlayer(player ? slot.getName() : null,
					slot.getId(), slot.getColor(), slot.getRacePreferences()));
		}
	}

	/**
	 * A .w3g replay is described but always marked unplayable and from another version; observers
	 * are left out.
	 */
	private static void describe(final ReplayEntry to, final W3gReplay replay) {
		to.mapFile = replay.mapPath;
		to.version = replay.version;
		to.length = replay.lengthMillis / 1000.0F;
		to.unplayable = "a Warcraft III replay";
		to.otherVersion = true;
		for (final W3gReplay.Player player : replay.players) {
			if (!player.observer) {
				// The color is passed as both slot and color.
				to.players.add(new ReplayPlayer(player.name, player.color, player.color, player.race));
			}
		}
	}

	public File replayFolder() {
		// The Replay folder sits beside the saves folder, under the parent of its absolute path.
		return new File(saves.getAbsoluteFile().getParentFile(), "Replay");
	}

	/** The new file of a replay under another name, keeping its extension. */
	public static File replayFile(final ReplayEntry entry, final String name) {
		// For example, renaming LastReplay.wsr to My Game gives CSaveStorage.safeName of My Game
		// plus .wsr, in the same folder.
		final String fileName = entry.file.getName();
		return new File(entry.file.getParentFile(),
				CSaveStorage.safeName(name) + fileName.substring(fileName.lastIndexOf('.')));
	}

	/** Renames a replay; the last replay is copied instead. Null on failure. */
	public static File renameReplay(final ReplayEntry entry, final String name) {
		// A name that cleans to nothing is refused.
		if (CSaveStorage.safeName(name).isEmpty()) {
			return null;
		}
		final File file = replayFile(entry, name);
		// Renaming to the current name does nothing and returns the file.
		if (file.equals(entry.file)) {
			return file;
		}
		try {
			// The last replay is copied rather than moved, so its own file stays; with either copy
			// or move, an existing target is replaced.
			if (entry.lastReplay) {
				Files.copy(entry.file.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return file;
			}
			Files.move(entry.file.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		}
		catch (final IOException ex) {
			LauncherLog.w("Unable to rename " + entry.file, ex);
			return null;
		}
	}

	/** Our own and the Warcraft III replays, the last replay first, then the newest first. */
	private List<ReplayEntry> loadReplays() {
		final List<ReplayEntry> replays = new ArrayList<>();
		final File[] files = replayFolder().listFiles();
		// Caches for this call only: the data checksum per graphics set and the melee flag per map
		// path, so several replays of one map read it once.
		final Map<GraphicsSet, Integer> gameDataChecksums = new HashMap<>();
		final Map<String, Boolean> melee = new HashMap<>();
		if (files != null) {
			for (final File file : files) {
				final String name = file.getName().toLowerCase(Locale.ROOT);
				final boolean mine = name.endsWith(".wsr");
				// Only files ending in .wsr, the engine's own, or in .w3g are listed, compared in
				// lower case.
				if (!file.isFile() || !mine && !name.endsWith(".w3g")) {
					continue;
				}
				final ReplayEntry entry = new ReplayEntry(file, !mine);
				entry.lastReplay = entry.name.equalsIgnoreCase("LastReplay");
				try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
					if (mine) {
						final CReplay record = CReplay.read(in);
						final CReplayHeader header = record.getHeader();
						describe(entry, header);
						// Length in seconds at 0.05 s per step.
						entry.length = record.getLastTick() * 0.05F;
						if (entry.unsupported) {
							entry.unplayable = GameReplays.unsupportedReason(header);
						}
						else {
							// The game data's checksum is taken once per graphics set.
							final GraphicsSet playbackGraphics = GameReplays.playbackGraphics(data(), ini,
									header.getMapPath(), header.isCampaignGame());
							// The graphics set for playback is chosen from the map path and the
							// campaign flag, and the matching game data is used for the checks.
							final DataSource gameData = GraphicsSettings.gameData(data(), ini, playbackGraphics);
							// A checksum is computed only when a replay by this engine needs one;
							// a replay by another build gets whatever was cached for its set,
							// which is null if none was.
							if (GameReplays.isThisEngine(header) && !gameDataChecksums.containsKey(playbackGraphics)) {
								gameDataChecksums.put(playbackGraphics, GameReplays.dataChecksum(gameData));
							}
							entry.unplayable = GameReplays.unplayableReason(header, gameData,
									gameDataChecksums.get(playbackGraphics));
						}
						// containsKey is used rather than get, so a map whose melee flag came back
						// null is not read again.
						if (!melee.containsKey(entry.mapFile)) {
							melee.put(entry.mapFile, isMelee(entry.mapFile));
						}
						entry.melee = melee.get(entry.mapFile);
					}
					else {
						describe(entry, W3gReplay.read(in));
					}
				}
				catch (final IOException | RuntimeException ex) {
					// Listed anyway, as damaged.
					entry.damaged = true;
				}
				replays.add(entry);
			}
		}
		// The last replay comes first, then the rest by modification time, newest first.
		Collections.sort(replays, new Comparator<ReplayEntry>() {
			@Override
			public int compare(final ReplayEntry a, final ReplayEntry b) {
				if (a.lastReplay != b.lastReplay) {
					return a.lastReplay ? -1 : 1;
				}
				return Long.compare(b.modified, a.modified);
			}
		});
		return replays;
	}

	private List<SaveEntry> loadSaves() {
		final List<SaveEntry> saves = new ArrayList<>();
		final File[] files = profileFolder().listFiles();
		if (files != null) {
			for (final File file : files) {
				final String name = file.getName();
				if (!file.isFile() || !name.toLowerCase(Locale.ROOT).endsWith(".w3z")) {
					continue;
				}
				final SaveEntry entry = new SaveEntry(name.substring(0, name.lastIndexOf('.')), file);
				final FileHandle handle = new FileHandle(file);
				try {
					// Loadability is read before the header, so if the header then fails, the
					// entry keeps that result and a LOADABLE one is lowered to DAMAGED.
					// LinkageError is caught as well, so a class failing to load still lists the
					// save.
					entry.loadability = SavedGame.loadability(handle);
					final SavedGame.Header header = SavedGame.readHeader(handle);
					entry.mapFile = header.mapFile;
					entry.gameTime = header.gameTime;
					entry.campaign = header.campaign;
					// True for header format version 7 and above.
					entry.campaignKept = header.formatVersion >= 7;
					entry.customCampaign = header.customCampaign;
					entry.reforgedCampaignMaps = header.reforgedCampaignMaps;
					entry.difficulty = header.difficulty == null ? null
							: header.difficulty.name().toLowerCase(Locale.ROOT);
					// The saves of test maps are not listed.
					if (entry.mapFile != null && MapListContainer.isTestMap(entry.mapFile)) {
						// continue skips the add, so such a save is left out entirely.
						continue;
					}
				}
				catch (IOException | RuntimeException | LinkageError ex) {
					// A save that cannot be read is listed as damaged.
					entry.loadability = entry.loadability == SavedGame.Loadability.LOADABLE
							? SavedGame.Loadability.DAMAGED : entry.loadability;
				}
				saves.add(entry);
			}
		}
		// Newest save first.
		Collections.sort(saves, new Comparator<SaveEntry>() {
			@Override
			public int compare(final SaveEntry a, final SaveEntry b) {
				return Long.compare(b.saved, a.saved);
			}
		});
		return saves;
	}

	public void saves(final Consumer<List<SaveEntry>> onResult) {
		run(new Work<List<SaveEntry>>() {
			@Override
			public List<SaveEntry> run() throws IOException {
				return loadSaves();
			}
		}, onResult);
	}

	/** The campaigns of the current edition, and whether each is unlocked. */
	public void unlockEntries(final Consumer<List<UnlockEntry>> onResult) {
		final String edition = this.edition;
		run(new Work<List<UnlockEntry>>() {
			@Override
			public List<UnlockEntry> run() throws IOException {
				// The unlock list is read fresh on each call; a section shows as unlocked when the
				// list contains it.
				final Set<String> unlocked = CampaignUnlock.read(profileFolder());
				final List<UnlockEntry> list = new ArrayList<>();
				for (final CampaignCatalog.Entry entry : campaignCatalog(edition).getEntries()) {
					list.add(new UnlockEntry(entry.getSection(), entry.getData().getHeader(),
							entry.getData().getName(), unlocked.contains(entry.getSection())));
				}
				return list;
			}
		}, onResult);
	}

	public void setCampaignUnlocked(final String section, final boolean unlocked,
			final Consumer<Boolean> onResult) {
		run(new Work<Boolean>() {
			@Override
			public Boolean run() {
				final File folder = profileFolder();
				final Set<String> sections = CampaignUnlock.read(folder);
				// When the set already matches the request, nothing is written and TRUE is
				// returned; otherwise the result is whatever CampaignUnlock.write returns.
				if (unlocked ? !sections.add(section) : !sections.remove(section)) {
					return Boolean.TRUE;
				}
				return CampaignUnlock.write(folder, sections);
			}
		}, onResult);
	}

	public void setEdition(final String edition) {
		this.edition = edition;
	}

	/** The maps of the game data, as the LAN map index sees them. */
	public LanMapIndex.VirtualMaps virtualMaps() {
		// A view for the LAN map index whose every method goes through the worker. extract blocks
		// once, pathsNamed blocks once, and pathsOfSize blocks once more per own map, so none of
		// them may be called from the worker thread.
		return new LanMapIndex.VirtualMaps() {
			@Override
			public File extract(final String path) throws IOException {
				// After close nothing is extracted, and null is returned instead of an error.
				if (closed) {
					return null;
				}
				try {
					return worker.submit(new Callable<File>() {
						@Override
						public File call() throws IOException {
							return data().getFile(path);
						}
					}).get();
				} catch (final InterruptedException ex) {
					Thread.currentThread().interrupt();
					// The interrupt flag is restored, and both an interrupt and a failure inside
					// the worker reach the caller as IOException.
					throw new IOException(ex);
				} catch (final ExecutionException | RejectedExecutionException ex) {
					throw new IOException(ex);
				}
			}

			@Override
			public List<String> pathsNamed(final String name) {
				final List<String> paths = new ArrayList<>();
				for (final String path : listedMaps()) {
					if (fileName(path).equalsIgnoreCase(name)) {
						paths.add(path);
					}
				}
				return paths;
			}

			@Override
			public List<String> pathsOfSize(final long size) {
				final List<String> paths = new ArrayList<>();
				for (final String path : listedMaps()) {
					// Only maps that MapListCache.isOwnMap accepts are sized, each in its own
					// blocking round trip to the worker.
					if (MapListCache.isOwnMap(path) && ownSize(path) == size) {
						paths.add(path);
					}
				}
				return paths;
			}

			@Override
			public long stamp() {
				final String header = mapsHeader;
				// Changes when a list with another header is loaded; before any load, it follows
				// the data key.
				return (header == null ? dataKey : header).hashCode();
			}
		};
	}

	/** Stops new work; the game data is closed after the work already queued. */
	public void close() {
		// Set before queueing, so run refuses new work and callbacks still pending switch to
		// onDisposed.
		closed = true;
		// Queued behind the waiting work, so that work still has the game data; shutdown then lets
		// the worker finish the queue and end.
		worker.execute(new Runnable() {
			@Override
			public void run() {
				closeData();
			}
		});
		worker.shutdown();
	}

	/**
	 * Read on both the calling and the worker thread, so it is volatile.
	 */
	volatile boolean closed;

	public void replays(final Consumer<List<ReplayEntry>> onResult) {
		run(new Work<List<ReplayEntry>>() {
			@Override
			public List<ReplayEntry> run() throws IOException {
				return loadReplays();
			}
		}, onResult);
	}

	/** The newer of the last and the temporary replay, or null. */
	private File latestReplay() {
		// TempReplay is chosen when it is newer than LastReplay or when LastReplay is missing;
		// null results when neither exists.
		final File last = new File(replayFolder(), "LastReplay.wsr");
		final File living = new File(replayFolder(), "TempReplay.wsr");
		if (living.isFile() && (!last.isFile() || living.lastModified() > last.lastModified())) {
			return living;
		}
		return last.isFile() ? last : null;
	}

	/** The number of moments marked for the latest replay. */
	public void markedMoments(final Consumer<Integer> onResult) {
		run(new Work<Integer>() {
			@Override
			public Integer run() throws IOException {
				return loadMarkedMoments();
			}
		}, onResult);
	}

	private Integer loadMarkedMoments() {
		final File[] marks = latestMarks(latestReplay());
		// Counts the replay's own marks together with the unrecorded marks newer than it.
		return GameMarks.count(marks[0]) + GameMarks.count(marks[1]);
	}

	/**
	 * The marks beside a replay: its own, and the unrecorded ones when they are
	 * newer than the replay.
	 */
	private File[] latestMarks(final File newest) {
		final File[] marks = new File[2];
		if (newest != null) {
			final String name = newest.getName();
			// For example, LastReplay.wsr pairs with LastReplay.marks in the same folder, whether
			// or not that file exists.
			marks[0] = new File(newest.getParentFile(), name.substring(0, name.lastIndexOf('.')) + ".marks");
		}
		final File loose = new File(replayFolder(), "Unrecorded.marks");
		// Unrecorded marks older than the replay are left out; with no replay at all, they are
		// taken whenever the file exists.
		if (loose.isFile() && (newest == null || loose.lastModified() > newest.lastModified())) {
			marks[1] = loose;
		}
		return marks;
	}

	/** Work for the worker thread. */
	private interface Work<T> {
		T run() throws IOException;
	}

	/** Runs work on the background thread, then the callback on the main one; a failure calls back with null. */
	private <T> void run(final Work<T> work, final Consumer<T> onResult) {
		run(work, onResult, null);
	}

	/** Once closed, only onDisposed runs, in place of the callback. */
	private <T> void run(final Work<T> work, final Consumer<T> onResult, final Runnable onDisposed) {
		// When already closed, nothing is queued, and onDisposed, if given, runs at once on the
		// calling thread.
		if (closed) {
			if (onDisposed != null) {
				onDisposed.run();
			}
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				// Any exception or LinkageError from the work is logged and becomes a null result,
				// so a callback still follows.
				try {
					result = work.run();
				}
				catch (final Exception | LinkageError ex) {
					LauncherLog.e("Launcher catalog failed", ex);
				}
				final T payload = result;
				// main is expected to run the runnable on the main thread.
				main.accept(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because close may have come while the
						// work ran.
						if (!closed) {
							onResult.accept(payload);
						}
						else if (onDisposed != null) {
							onDisposed.run();
						}
					}
				});
			}
		});
	}

	/** The localized name of a tileset letter, or "?". */
	private String tilesetName(final char code) {
		try {
			// The world edit data is loaded once. If the load throws, tilesets stays null and the
			// next call tries again.
			if (tilesets == null) {
				worldEditData = new StandardObjectData(data()).getWorldEditData();
				tilesets = worldEditData.get("TileSets");
			}
			final String name = tilesets.getField(Character.toString(code), 0);
			// A name with no localized string is shown as it is.
			final String localized = worldEditData.getLocalizedString(name);
			return localized != null ? localized : name;
		}
		catch (final RuntimeException ex) {
			// Any runtime failure shows the letter as ?.
			return "?";
		}
	}

	/**
	 * Resolves a TRIGSTR_ reference through the string table. One that does not
	 * resolve stays as it is; null becomes empty.
	 */
	public static String trigStr(final WTS wts, final String raw) {
		if (raw == null) {
			return "";
		}
		if (raw.startsWith("TRIGSTR_")) {
			try {
				// TRIGSTR_ is 8 characters long, so TRIGSTR_012 looks up 12. A suffix that is not
				// a number, or a number without text, leaves the text as it was.
				final String text = wts.get(Integer.parseInt(raw.substring(8).trim()));
				if (text != null) {
					return text;
				}
			}
			catch (final NumberFormatException ignore) {
			}
		}
		return raw;
	}

	/** Opens the game data on first use. */
	final DataSource data() {
		if (this.data == null) {
			// The data constants are loaded from the Emulator section before the sources are
			// parsed.
			ZalsalixConstants.loadDataConstants(ini.get("Emulator"), ini);
			this.data = ZalsalixGdxMapScreen.parseDataSources(ini);
		}
		return data;
	}

	/** A key for the data sources that the settings name. */
	public static String dataKey(final DataTable ini) {
		final HashedGameObject sources = ini.get("DataSources");
		final StringBuilder key = new StringBuilder();
		// Each source adds |Type:Path under two-digit numbering, so Type00 folder with Path00 x
		// gives |folder:x. Without a DataSources section, the key is empty.
		for (int i = 0; sources != null && i < sources.size(); i++) {
			final String n = String.format(Locale.ROOT, "%02d", i);
			key.append('|').append(sources.getField("Type" + n))
					.append(':').append(sources.getField("Path" + n));
		}
		return key.toString();
	}

	private CampaignCatalog campaignCatalog(final String edition) throws IOException {
		final DataSource data = data();
		// The key joins the edition and the game version, so each edition gets its own catalog.
		final int key = LauncherKeys.editionGameVersion(edition, ZalsalixConstants.GAME_VERSION);
		CampaignCatalog catalog = campaignCatalogs.get(key);
		if (catalog == null) {
			// The skin names the campaign file.
			final Element skin = GameUI.loadSkin(data, ZalsalixConstants.GAME_VERSION).getSkin();
			final String table = CampaignCatalog.campaignFile(data,
					gameVersion -> GameUI.trySkinField(skin, "CampaignFile", gameVersion), key);
			catalog = CampaignCatalog.load(data, table);
			campaignCatalogs.put(key, catalog);
		}
		return catalog;
	}

	/** The issues of the campaign maps, classic and Reforged, keyed by their lower-case file name. */
	private static Map<String, MapIssue> findMapIssues(final DataSource data,
			final CampaignCatalog catalog) {
		final Map<String, MapIssue> issues = new HashMap<>();
		for (final CampaignCatalog.Entry entry : catalog.getEntries()) {
			// The mission count comes from getMissions(true), and both the classic and the
			// reforged file name of each mission are checked.
			final int missions = entry.getMissions(true).size();
			for (int i = 0; i < missions; i++) {
				for (final boolean reforged : new boolean[] {false, true}) {
					final String map = catalog.missionMapFilename(entry, i, reforged);
					final MapIssue issue = MapIssue.ofData(data, map);
					// NONE results and null names are not stored, which keeps Campaigns.issue's
					// missing-key rule.
					if (issue != MapIssue.NONE && map != null) {
						issues.put(map.toLowerCase(Locale.ROOT), issue);
					}
				}
			}
		}
		return issues;
	}

	/** The campaign cinematics that the game data has. */
	private static Set<String> findMovies(final DataSource data, final CampaignCatalog catalog) {
		final Set<String> found = new HashSet<>();
		for (final CampaignCatalog.Entry entry : catalog.getEntries()) {
			for (final CampaignMission mission : Arrays.asList(entry.getData().getIntroCinematic(),
					entry.getData().getOpenCinematic(), entry.getData().getEndCinematic())) {
				// The intro, opening and ending cinematics are checked; one that is absent or
				// lists no movies is skipped.
				if (mission == null || mission.getMovies().isEmpty()) {
					continue;
				}
				// Only the first movie is looked for.
				final String movie = mission.getMovies().get(0);
				if (Movies.find(data, movie, 0) != null) {
					found.add(movie.toLowerCase(Locale.ROOT));
				}
			}
		}
		return found;
	}

	private void closeData() {
		if (data != null) {
			try {
				data.close();
			}
			catch (final RuntimeException ex) {
				LauncherLog.w("Unable to close the game data", ex);
			}
			// Cleared so that a later data() would open the sources again.
			data = null;
		}
	}
}
