package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.HashedGameObject;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.MapListContainer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * A snapshot of the maps in the installed game files, written the first time
 * the list is made, so that later starts do not read every map again.
 * <p>
 * The snapshot carries a fingerprint of those files rather than a timer. It
 * updates itself whenever anything it depends on changes, and never sooner;
 * nothing has to remember to discard it.
 * <p>
 * A broken snapshot is no snapshot. The caller reads the maps and carries on,
 * so a file from an older version merely costs one scan instead of producing
 * a list with holes in it.
 */
public final class MapListCache {
	/** The column layout. Change it and every older snapshot reads as missing. */
	private static final int FORMAT = 5;

	/**
	 * The first field of a skipped map's line. Such a line has three fields and a map's line has
	 * five, so the two never clash.
	 */
	private static final String SKIPPED = "!";

	/**
	 * How deep to look for the maps. The first level is the folder being
	 * examined.
	 */
	private static final int MAP_FOLDER_DEPTH = 8;

	/** The one snapshot, shared by the game looking them up and the launcher showing them. */
	private static volatile File shared;

	/** A map that would not read, remembered so that it need not be read again. */
	public static final class Skipped {
		public final String path;
		public final Problem problem;

		public Skipped(final String path, final Problem problem) {
			this.path = path;
			this.problem = problem;
		}
	}

	public static final class Listing {
		public final List<GameCatalog.MapEntry> maps;
		public final List<Skipped> skipped;

		public Listing(final List<GameCatalog.MapEntry> maps, final List<Skipped> skipped) {
			this.maps = maps;
			this.skipped = skipped;
		}
	}

	public enum Problem {
		/** It was there, and it would not open. */
		UNREADABLE,
		/** It opens, but carries no information. */
		NO_INFORMATION
	}

	/** One file's path, size and stamp, as a line of the fingerprint. */
	private static void addFileFacts(final StringBuilder facts, final File file, final String path) {
		// A file that is absent still adds a line, with size and stamp both 0, so its later
		// arrival changes the fingerprint.
		facts.append(path).append('\t').append(file.length()).append('\t').append(file.lastModified()).append('\n');
	}

	private static void addMapFacts(final StringBuilder facts, final File folder, final String path,
			final int depth, final boolean under) {
		final File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		// The order of listFiles is unspecified, and an unsorted listing would change the
		// fingerprint without any file changing.
		Arrays.sort(children);
		for (final File child : children) {
			final String childPath = path + "/" + child.getName();
			if (child.isDirectory()) {
				/*
				 * Descend only into folders named Maps, anything below one, and
				 * the first level, so unrelated folders go unexamined.
				 */
				final boolean maps = child.getName().equalsIgnoreCase("Maps");
				// Folders deeper than MAP_FOLDER_DEPTH levels are not examined, so maps there do
				// not affect the fingerprint.
				if (depth < MAP_FOLDER_DEPTH && (under || maps || depth == 0)) {
					addMapFacts(facts, child, childPath, depth + 1, under || maps);
				}
			}
			else {
				final String name = child.getName().toLowerCase(Locale.ROOT);
				if (name.endsWith(".w3x") || name.endsWith(".w3m")) {
					addFileFacts(facts, child, childPath);
				}
			}
		}
	}

	/**
	 * A checksum and a length of the listing: a colliding pair of listings is
	 * then also the wrong length to pass.
	 */
	public static String fingerprint(final DataTable i18n) {
		final HashedGameObject sources = i18n.get("DataSources");
		final StringBuilder facts = new StringBuilder();
		for (int index = 0; sources != null && (index < sources.size()); index++) {
			// Index 3 reads the fields Path03 and Type03.
			final String suffix = String.format(Locale.ROOT, "%02d", index);
			final String folder = sources.getField("Path" + suffix);
			if ((folder == null) || folder.isEmpty()) {
				continue;
			}
			final File root = new File(folder);
			final String type = sources.getField("Type" + suffix);
			// Marks the slot, so moving a folder to another slot changes the fingerprint.
			facts.append('#').append(index).append('\n');
			if ("Folder".equals(type)) {
				addMapFacts(facts, root, "", 0, false);
			}
			else if ("Maps".equals(type)) {
				// Starts one level down and already under Maps, so everything below it is
				// examined.
				addMapFacts(facts, new File(root, "Maps"), "/Maps", 1, true);
			}
			else {
				/*
				 * An archive: its size and stamp say whether it has changed.
				 */
				if (root.isFile()) {
					addFileFacts(facts, root, "");
				}
				/*
				 * The .build.info file under that path, so a change to it also
				 * changes the fingerprint.
				 */
				addFileFacts(facts, new File(root, ".build.info"), ".build.info");
			}
		}
		final CRC32 sum = new CRC32();
		sum.update(facts.toString().getBytes(StandardCharsets.UTF_8));
		// For example "1f3a9c20-845": the CRC in hex without leading zeros, then the length of the
		// listing in chars.
		return Long.toHexString(sum.getValue()) + "-" + facts.length();
	}

	/** The first line of the file. Anything else in it invalidates the lot. */
	public static String header(final String dataKey, final DataTable i18n) {
		/*
		 * The language splits the cache, but only on a version carrying maps in
		 * more than one language.
		 */
		final String language = GameLanguage.mapFolder(GameLanguage.effective(i18n)) == null ? ""
				: ("|" + GameLanguage.effective(i18n));
		// For example "5|<dataKey>|1f3a9c20-845", with "|" and the language added only when the
		// language splits the cache.
		return FORMAT + "|" + dataKey + "|" + fingerprint(i18n) + language;
	}

	/** Whether the map lies under Maps\Custom or Maps\Melee. */
	public static boolean isOwnMap(final String path) {
		// Both separators and any case compare alike, so "Maps/Custom/x.w3x" counts as own.
		final String inArchive = path.replace('/', '\\').toLowerCase(Locale.ROOT);
		return inArchive.startsWith("maps\\custom\\") || inArchive.startsWith("maps\\melee\\");
	}

	private MapListCache() {
	}

	/** The cached listing while its header still matches, else a fresh scan that is then written. */
	public static Listing load(final File file, final DataTable i18n, final DataSource source) {
		final String header = header(GameCatalog.dataKey(i18n), i18n);

		// The language has to be in place before the maps are read.
		GameLanguage.useInGame(i18n);

		// A miss of any kind means a full scan, and the scan replaces whatever file was there.
		Listing listing = read(file, header);
		if (listing == null) {
			listing = scan(source);
			write(file, header, listing);
		}

		return listing;
	}

	/** Null is a miss of any kind, and a header that has gone stale is one of those. */
	public static Listing read(final File file, final String header) {
		if ((file == null) || !file.isFile()) {
			return null;
		}
		try {
			final List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			// The header must match exactly. Any change to the format, data key, fingerprint or
			// language makes the file a miss.
			if (lines.isEmpty() || !lines.get(0).equals(header)) {
				return null;
			}
			final List<GameCatalog.MapEntry> maps = new ArrayList<>();
			final List<Skipped> skipped = new ArrayList<>();
			for (int index = 1; index < lines.size(); index++) {
				// The -1 keeps trailing empty fields, so a map with an empty name still splits
				// into five.
				final String[] fields = lines.get(index).split("\t", -1);
				if ((fields.length == 3) && SKIPPED.equals(fields[0])) {
					skipped.add(new Skipped(fields[1], Problem.valueOf(fields[2])));
				}
				else if (fields.length == 5) {
					// A bad number or an unknown name throws. The catch below then turns the whole
					// file into a miss, not a partial list.
					maps.add(new GameCatalog.MapEntry(fields[0], Integer.parseInt(fields[1]),
							fields[2], "1".equals(fields[3]), MapIssue.valueOf(fields[4])));
				}
				// lines of any other shape are ignored
			}
			return new Listing(maps, skipped);
		}
		catch (final IOException | RuntimeException e) {
			return null;
		}
	}

	/** Reads every listed map once; maps sorted by players then name, skipped ones by path. */
	public static Listing scan(final DataSource source) {
		final List<GameCatalog.MapEntry> maps = new ArrayList<>();
		final List<Skipped> skipped = new ArrayList<>();
		final Set<String> seen = new HashSet<>();
		for (final String path : MapListContainer.listedMaps(source)) {
			// The key ignores case and separator, so the first spelling of a map wins and later
			// ones are dropped.
			if (!seen.add(path.replace('\\', '/').toLowerCase(Locale.ROOT))) {
				continue;
			}
			// How far the map got before it failed.
			Problem problem = Problem.UNREADABLE;
			try (War3Map map = new War3Map(source, path)) {
				// Only reached once the map has opened, so a failure after this point is recorded
				// as NO_INFORMATION.
				problem = Problem.NO_INFORMATION;
				final War3MapW3i info = map.readMapInformation();
				final WTS strings = Warcraft3MapObjectData.loadWTS(map);
				maps.add(new GameCatalog.MapEntry(path, info.getPlayers().size(),
						GameCatalog.trigStr(strings, info.getName()), info.hasFlag(4), MapIssue.of(map)));
			}
			catch (final IOException | RuntimeException e) {
				LauncherLog.w("Skipping map with unreadable info: " + path, e);
				// Only our own maps are remembered as skipped.
				if (isOwnMap(path)) {
					skipped.add(new Skipped(path, problem));
				}
			}
		}

		// Maps by player count, then name; skipped maps by path, ignoring case.
		Collections.sort(maps, (left, right) -> left.players == right.players ? left.name.compareTo(right.name)
				: Integer.compare(left.players, right.players));
		Collections.sort(skipped, (left, right) -> left.path.compareToIgnoreCase(right.path));

		return new Listing(maps, skipped);
	}

	/** Where the shared snapshot is kept. */
	public static void setShared(final File file) {
		// Volatile, so a file set on one thread is seen by the others.
		shared = file;
	}

	public static File shared() {
		return shared;
	}

	/** Best-effort: an unwritable folder costs one rescan next time, and nothing now. */
	public static void write(final File file, final String header, final Listing listing) {
		if (file == null) {
			return;
		}
		final StringBuilder out = new StringBuilder();
		out.append(header).append('\n');
		for (final GameCatalog.MapEntry m : listing.maps) {
			out.append(m.path).append('\t').append(m.players).append('\t')
					.append(m.name.replace('\t', ' ').replace('\n', ' ')).append('\t')
					.append(m.melee ? '1' : '0').append('\t').append(m.issue.name()).append('\n');
		}
		for (final Skipped s : listing.skipped) {
			out.append(SKIPPED).append('\t').append(s.path).append('\t').append(s.problem.name()).append('\n');
		}

		/*
		 * Written beside the real file and then moved over it, so that two
		 * writers at once never leave a partly written file. A rename swaps the
		 * bytes in whole, or does not happen.
		 */
		final File part = new File(file.getAbsoluteFile().getParentFile(),
				file.getName() + "." + Long.toHexString(System.nanoTime()));
		// The nanoTime suffix gives each writer its own temporary file.
		try {
			part.getParentFile().mkdirs();
			Files.write(part.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (final IOException e) {
			LauncherLog.w("Unable to keep the map list", e);
			// Removes any temporary file left behind when the write or the move fails.
			part.delete();
		}
	}

}
