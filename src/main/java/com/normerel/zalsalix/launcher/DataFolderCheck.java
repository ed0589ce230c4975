package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.FolderIndexStore;
import com.normerel.zalsalix.datasources.FolderSignature;
import com.normerel.zalsalix.units.Element;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a game-data folder the way the launcher decides Folder, CASC and
 * local-data sources. Findings are cached beside imported folders and patched
 * by import events.
 */
public final class DataFolderCheck {

	/** The CASC prefixes of an English install. */
	public static final String CLASSIC_PREFIXES = "war3.w3mod,war3.w3mod\\_deprecated.w3mod,war3.w3mod\\_locales\\enus.w3mod";

	/** How many folders {@link #locate} may look into below the chosen one. */
	private static final int MAX_SEARCHED_FOLDERS = 400;

	/** How many levels {@link #locate} may descend below the chosen one. */
	private static final int MAX_SEARCH_DEPTH = 2;

	/** The marker a data packer leaves in the folders it writes. */
	private static final String PACKER_MARKER = "w3-datapacker.txt";

	/**
	 * Walks never overlap: the cache check and the walk run under one hold, so WALKS counts every
	 * walk made.
	 */
	private static final Object WALK_LOCK = new Object();

	/** How many readability walks have run. */
	static final AtomicInteger WALKS = new AtomicInteger();

	private DataFolderCheck() {
	}

	public enum Kind {
		CASC, FOLDER, LOCAL_FILES, NONE
	}

	/**
	 * A readability snapshot. {@code files} counts every entry looked at;
	 * {@code unreadable} counts those that could not be read, and {@code names}
	 * holds the first few of them.
	 * <p>
	 * {@code partial} means the walk was cut off, so {@code files} is only what
	 * was looked at before that.
	 */
	public static final class Readability {
		public final int files;
		public final int unreadable;
		public final List<String> names;
		public final boolean partial;
		/** How many of the entries are files. */
		final int fileCount;

		public Readability(final int files, final int unreadable, final List<String> names, final boolean partial,
				final int filesOf) {
			this.files = files;
			this.unreadable = unreadable;
			this.names = names;
			this.partial = partial;
			this.fileCount = filesOf;
		}

		/** The names to quote - the first few, with an ellipsis when there are more. */
		public String firstNames() {
			final String folded = String.join(", ", names);
			// With 5 unreadable and 3 names kept this gives "a, b, c, …".
			return unreadable > names.size() ? folded + ", \u2026" : folded;
		}
	}

	/**
	 * Times the first reads of a walk against the cost of looking at a file's
	 * permissions. When reading turns out to be slow, files whose permissions,
	 * owner and group match ones already read often enough are trusted without
	 * being read.
	 */
	static final class Pace {

		/** A median read below this is fast enough. */
		static final long SLOW_NANOS = 50_000L;

		/** How many readings make the ruling. */
		static final int SAMPLE = 100;

		/** Reads slower than looks this many times over count as slow. */
		static final long SLOWER_BY = 2L;

		/** How many readable files of a kind before the rest of that kind are trusted. */
		static final int CONFIRMED = 2;

		private final long[] reads = new long[SAMPLE];
		private final long[] looks = new long[SAMPLE];
		private int sampled;
		private int looked;
		private boolean measuring;
		private boolean byKind = true;
		private final Rights rights;

		public Pace(final Rights r) {
			rights = r;
			// Rights that are not timed skip the sampling; byKind stays true, so their files are
			// judged by kind from the first one.
			measuring = rights.timed();
		}

		/**
		 * Whether this file may be read.
		 *
		 * @param look   the permission bits it was classified by, or null
		 * @param nanos  what classifying it cost - zero when it was never asked for
		 * @param proven how many files of each kind were found readable
		 */
		public boolean canRead(final File f, final Look look, final long nanos, final Map<Object, int[]> proven) {
			if (measuring) {
				final long then = System.nanoTime();
				final boolean canRead = rights.canRead(f);
				reads[sampled] = System.nanoTime() - then;
				looks[sampled] = nanos;
				if (look != null) {
					// looked counts sampled files that had a Look; the ruling below needs all
					// SAMPLE of them to have one.
					looked++;
				}
				if (canRead && look != null && look.kind != null) {
					// Readable files are counted by kind during sampling too, so trust can start
					// as soon as the ruling is made.
					proven.computeIfAbsent(look.kind, k -> new int[1])[0]++;
				}
				// The ruling is made once, after SAMPLE files. For example a median read of 80,000
				// ns against a tenth-percentile look of 30,000 ns gives 80,000 > 60,000 and 80,000
				// >= 50,000, so files are judged by kind from then on.
				if (++sampled >= SAMPLE) {
					measuring = false;
					java.util.Arrays.sort(reads);
					java.util.Arrays.sort(looks);
					// The median read is weighed against the tenth-percentile look, a low estimate
					// of what a look costs.
					final long readsAt = reads[SAMPLE / 2];
					final long looksAt = looks[SAMPLE / 10];
					/*
					 * Files are judged by kind only when every sampled file could be
					 * looked at and the median read is both slow and well above the
					 * cost of a look.
					 */
					byKind = looked == SAMPLE && readsAt > looksAt * SLOWER_BY && readsAt >= SLOW_NANOS;
				}
				return canRead;
			}
			if (!byKind) {
				return rights.canRead(f);
			}
			/*
			 * A kind already found readable often enough is trusted; anything else
			 * is read and, when readable, counted towards its kind.
			 */
			final Object kind = look == null ? rights.kindOf(f) : look.kind;
			final int[] confirmed = kind == null ? null : proven.get(kind);
			// With CONFIRMED at 2, the third and later readable-kind files are passed without
			// being read. A null kind is never trusted.
			if (confirmed != null && confirmed[0] >= CONFIRMED) {
				return true;
			}
			final boolean canRead = rights.canRead(f);
			if (canRead && kind != null) {
				proven.computeIfAbsent(kind, k -> new int[1])[0]++;
			}
			return canRead;
		}

		/** Whether each file should be stat'd as well as read. */
		public boolean looks() {
			// Stat'ing is needed while sampling and when judging by kind; otherwise files are only
			// read.
			return measuring || byKind;
		}
	}

	/**
	 * What the rights said about a file without opening it: whether it is a
	 * directory, and its kind.
	 */
	static final class Look {
		final boolean directory;
		final Object kind;

		public Look(final boolean directory, final Object kind) {
			this.directory = directory;
			this.kind = kind;
		}
	}

	interface Rights {
		boolean canRead(File f);

		/** Whether reads should be timed to decide how files are judged. */
		default boolean timed() {
			return false;
		}

		/** A value shared by files with the same access rights, or null when unknown. */
		Object kindOf(File f);

		/**
		 * What the filesystem said about a file without opening it, or null when
		 * it said nothing.
		 */
		default Look look(final File f) {
			return null;
		}
	}

	/** Rights read from the file system: a mode, an owner and a group. */
	static final class FileRights implements Rights {

		@Override
		public boolean canRead(final File f) {
			return f.canRead();
		}

		/**
		 * The file's POSIX permissions, owner and group, or null when they cannot
		 * be read. Once the file system turns out not to support them, no more are
		 * asked for.
		 */
		@Override
		public Object kindOf(final File f) {
			if (unsupported) {
				return null;
			}
			try {
				final PosixFileAttributes a = Files.readAttributes(f.toPath(), PosixFileAttributes.class);
				// Lists compare by their elements, so files with the same permission set, owner
				// and group share one key in the proven map.
				return Arrays.asList(a.permissions(), a.owner(), a.group());
			} catch (final UnsupportedOperationException e) {
				unsupported = true;
				return null;
			} catch (final IOException | RuntimeException e) {
				return null;
			}
		}

		/** As {@link #kindOf}, together with whether the file is a directory. */
		@Override
		public Look look(final File f) {
			if (unsupported) {
				return null;
			}
			try {
				final PosixFileAttributes a = Files.readAttributes(f.toPath(), PosixFileAttributes.class);
				return new Look(a.isDirectory(), Arrays.asList(a.permissions(), a.owner(), a.group()));
			} catch (final UnsupportedOperationException e) {
				unsupported = true;
				return null;
			} catch (final IOException | RuntimeException e) {
				return null;
			}
		}

		@Override
		public boolean timed() {
			return true;
		}

		private boolean unsupported;
	}

	/**
	 * Counts everything beneath a folder - entries, files, and every one it could
	 * not read.
	 */
	public static Tally tally(final File root) {
		return tally(root, null);
	}

	/**
	 * As {@link #tally} - but also records every folder it reaches, mapped onto
	 * {@code storageBase}.
	 */
	public static Tally tally(final File root, final File storageBase) {
		final Tally tally = new Tally();
		tally(root, storageBase, tally);
		return tally;
	}

	/**
	 * folder is where f maps to under the storage base, or null when folders are not recorded. The
	 * root itself counts as an entry, and a folder that cannot be listed counts as one unreadable
	 * entry.
	 */
	private static void tally(final File f, final File folder, final Tally tally) {
		tally.entries++;
		if (f.isDirectory()) {
			if (folder != null) {
				tally.touch(folder);
			}
			final File[] children = f.listFiles();
			if (children == null) {
				// This folder itself could not be listed, so we cannot see inside it.
				tally.unreadable++;
				return;
			}
			for (final File child : children) {
				tally(child, folder == null ? null : new File(folder, child.getName()), tally);
			}
		}
		else {
			tally.files++;
			// Only files are checked for readability; folders count as unreadable only when they
			// cannot be listed.
			if (!f.canRead()) {
				tally.unreadable++;
			}
		}
	}

	public static final class Tally {
		int entries;
		int files;
		int unreadable;
		final Set<File> touched = new HashSet<>();

		/** Records a folder entered. */
		public void touch(final File folder) {
			if (folder != null) {
				touched.add(folder);
			}
		}

		public void add(final Tally other) {
			entries += other.entries;
			files += other.files;
			unreadable += other.unreadable;
			touched.addAll(other.touched);
		}
	}

	/** Drops what is cached about a folder before files are imported into it. */
	public static void beforeImport(final File folder) {
		FolderCheckCache.beforeImport(folder);
	}

	/** Patches what is known of a folder after the tallied files were added to it. */
	public static void added(final File folder, final Tally tally) {
		final String key = folder.getAbsolutePath();
		final Readability before;
		final Integer counted;
		synchronized (DataFolderCheck.class) {
			// Every description of this folder is dropped except the FOLDER and LOCAL_FILES
			// file-count texts, which addedToMemory drops only when a count was known.
			DESCRIPTIONS.entrySet()
					.removeIf(e -> e.getKey().endsWith(":" + key) && !e.getKey().startsWith(Kind.FOLDER + ":")
							&& !e.getKey().startsWith(Kind.LOCAL_FILES + ":"));
			synchronized (READABILITY) {
				before = READABILITY.remove(key);
			}
			synchronized (FILE_COUNTS) {
				counted = FILE_COUNTS.remove(key);
			}
			// An import that hit unreadable files leaves nothing cached for the folder, on disk or
			// in memory.
			if (tally.unreadable > 0) {
				DESCRIPTIONS.entrySet().removeIf(e -> e.getKey().endsWith(":" + key));
				FolderCheckCache.remove(folder);
				return;
			}
		}
		// Runs with no lock held; the memory entries for the key are already removed, so a reader
		// in between falls back to the folder cache.
		FolderCheckCache.afterImport(folder, tally);
		synchronized (DataFolderCheck.class) {
			addedToMemory(key, tally, before, counted);
		}
	}

	private static void addedToMemory(final String key, final Tally tally, final Readability before,
			final Integer counted) {
		if (counted != null) {
			synchronized (FILE_COUNTS) {
				FILE_COUNTS.put(key, counted + tally.files);
			}
			DESCRIPTIONS.remove(Kind.FOLDER + ":" + key);
			DESCRIPTIONS.remove(Kind.LOCAL_FILES + ":" + key);
		}
		// Only a complete, fully readable verdict is patched: 1,000 entries and 800 files plus a
		// tally of 12 entries and 10 files give 1,012 and 810.
		if (before != null && before.unreadable == 0 && !before.partial) {
			synchronized (READABILITY) {
				READABILITY.put(key, new Readability(before.files + tally.entries, 0, before.names, false,
						before.fileCount + tally.files));
			}
		}
	}

	public static void cacheProblems(final File folder, final List<String> problems) {
		FolderCheckCache.setProblems(folder, problems);
	}

	public static List<String> cachedProblems(final File folder) {
		final FolderCheckCache.Snapshot snapshot = FolderCheckCache.get(folder);
		if (snapshot != null && snapshot.problems != null) {
			// A copy, so callers cannot change the cached list; null when nothing is cached.
			return new ArrayList<>(snapshot.problems);
		}
		return null;
	}

	public static void useCache(final File folder) {
		FolderCheckCache.use(folder);
	}

	/**
	 * The readability of a cached folder, or null when the cache holds nothing
	 * for it.
	 */
	public static Readability current(final File folder) {
		final FolderCheckCache.Snapshot snapshot = FolderCheckCache.get(folder);
		final String key = folder.getAbsolutePath();
		// With no snapshot the remembered verdict and file count go as well.
		if (snapshot == null) {
			synchronized (READABILITY) {
				READABILITY.remove(key);
			}
			synchronized (FILE_COUNTS) {
				FILE_COUNTS.remove(key);
			}
			return null;
		}
		Readability readability;
		synchronized (READABILITY) {
			readability = READABILITY.get(key);
			// The folder cache holds only complete walks with nothing unreadable, so a remembered
			// verdict that disagrees with it, is partial or has unreadable files is replaced by
			// one built from the snapshot, with no names.
			if (readability == null || readability.files != snapshot.entries
					|| readability.fileCount != snapshot.files || readability.unreadable != 0
					|| readability.partial) {
				readability = new Readability(snapshot.entries, 0, new ArrayList<>(), false, snapshot.files);
				READABILITY.put(key, readability);
			}
			synchronized (FILE_COUNTS) {
				FILE_COUNTS.put(key, snapshot.files);
			}
		}
		return readability;
	}

	/**
	 * Returns what was last remembered without consulting the folder cache; it may be partial or
	 * hold unreadable files.
	 */
	public static Readability lastReadability(final File folder) {
		synchronized (READABILITY) {
			return READABILITY.get(folder.getAbsolutePath());
		}
	}

	public static synchronized void forget(final File folder) {
		final String key = folder.getAbsolutePath();
		DESCRIPTIONS.entrySet().removeIf(e -> e.getKey().endsWith(":" + key));
		synchronized (READABILITY) {
			READABILITY.remove(key);
		}
		synchronized (FILE_COUNTS) {
			FILE_COUNTS.remove(key);
		}
		FolderCheckCache.remove(folder);
	}

	public static synchronized void resetMemory() {
		DESCRIPTIONS.clear();
		synchronized (READABILITY) {
			READABILITY.clear();
		}
		synchronized (FILE_COUNTS) {
			FILE_COUNTS.clear();
		}
		FolderCheckCache.restart();
	}

	/**
	 * How readable a folder is: the cached verdict when there is one within the
	 * limit, otherwise a fresh walk.
	 */
	public static Readability readability(final File folder, final int minFiles, final int sampleMax,
			final Rights rights) {
		synchronized (WALK_LOCK) {
			final Readability current = current(folder);
			// A cached verdict is used only when it has no more entries than the limit; a larger
			// folder is walked again, and that walk stops at the limit and comes back partial.
			if (current == null || current.files > minFiles) {
				return walk(folder, minFiles, sampleMax, rights);
			}
			return current;
		}
	}

	public static Readability readability(final File folder, final int minFiles, final int sampleMax) {
		// Each call gets its own FileRights, so a file system found without POSIX attributes is
		// asked again on the next call.
		return readability(folder, minFiles, sampleMax, new FileRights());
	}

	private static Readability walk(final File folder, final int maxEntries, final int maxNames, final Rights rights) {
		WALKS.incrementAndGet();
		// Taken before walking and handed to the cache with the snapshot.
		final long started = System.currentTimeMillis();
		final FolderCheckCache.Snapshot snapshot = new FolderCheckCache.Snapshot();
		// Entries looked at, unreadable ones, files.
		final int[] counts = { 0, 0, 0 };
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<String> paths = new ArrayList<>();
		final boolean complete = walkReadability(folder, "", counts, names, maxEntries, maxNames, snapshot,
				new Pace(rights), paths);
		final Readability readability = new Readability(counts[0], counts[1], names, !complete, counts[2]);
		synchronized (READABILITY) {
			READABILITY.put(folder.getAbsolutePath(), readability);
		}
		// Only a complete walk fixes the file count; the FOLDER and LOCAL_FILES descriptions quote
		// that count, so they are dropped to be rebuilt.
		if (complete) {
			synchronized (FILE_COUNTS) {
				FILE_COUNTS.put(folder.getAbsolutePath(), counts[2]);
			}
			synchronized (DataFolderCheck.class) {
				DESCRIPTIONS.remove(Kind.FOLDER + ":" + folder.getAbsolutePath());
				DESCRIPTIONS.remove(Kind.LOCAL_FILES + ":" + folder.getAbsolutePath());
			}
			// Only a complete walk with nothing unreadable is written to the folder cache; any
			// other outcome removes the cached entry.
			if (counts[1] == 0) {
				snapshot.entries = counts[0];
				snapshot.files = counts[2];
				FolderCheckCache.put(folder, snapshot, started);
				if (snapshot.settled(started)) {
					FolderIndexStore.keep(folder, snapshot, paths);
				}
				return readability;
			}
		}
		FolderCheckCache.remove(folder);
		return readability;
	}

	/** Walks a folder; false when the entry limit cut it short. */
	private static boolean walkReadability(final File dir, final String prefix, final int[] counts,
			final List<String> names, final int maxEntries, final int maxNames,
			final FolderCheckCache.Snapshot snapshot, final Pace pace, final List<String> paths) {
		// Keys are relative paths without the trailing slash; the root is "".
		snapshot.dirs.put(prefix.isEmpty() ? "" : prefix.substring(0, prefix.length() - 1), dir.lastModified());
		final File[] children = dir.listFiles();
		if (children == null) {
			// A folder that cannot be listed counts as one unreadable entry, named "./" at the
			// root; the walk goes on, so it is not reported as cut short.
			unreadable(prefix.isEmpty() ? "./" : prefix, counts, names, maxNames);
			return true;
		}
		// Sorting keeps the order stable, so the same entries fall inside the limit and the same
		// names are quoted on every walk.
		Arrays.sort(children);
		// Trust by kind is counted per folder: each folder starts with an empty map, so a kind
		// proven in one folder is read again in its subfolders.
		final Map<Object, int[]> proven = new HashMap<>();
		for (final File child : children) {
			// The entry is counted before the limit is checked: with maxEntries 5000, the 5001st
			// entry stops the walk and files reports 5001.
			if (counts[0]++ >= maxEntries) {
				return false;
			}
			final String path = prefix + child.getName();
			final boolean looks = pace.looks();
			long nanos = 0L;
			final long then = looks ? System.nanoTime() : 0L;
			final Look look = pace.looks() ? pace.rights.look(child) : null;
			if (pace.looks()) {
				nanos = System.nanoTime() - then;
			}
			// When the rights gave a Look, its directory flag spares an isDirectory call.
			if (look == null ? child.isDirectory() : look.directory) {
				if (!walkReadability(child, path + "/", counts, names, maxEntries, maxNames, snapshot, pace,
						paths)) {
					return false;
				}
			}
			else {
				counts[2]++;
				paths.add(path);
				// Files the folder signature opens are opened even when their kind is trusted, and
				// only they have length and modification time recorded. Every file, readable or
				// not, goes into paths.
				if (pace.canRead(child, look, nanos, proven) && (!isOpenedFile(path) || isReadable(child))) {
					if (isOpenedFile(path)) {
						snapshot.keys.put(path, new long[] { child.length(), child.lastModified() });
					}
				}
				else {
					unreadable(path, counts, names, maxNames);
				}
			}
		}
		return true;
	}

	private static void unreadable(final String name, final int[] counts, final List<String> names,
			final int maxNames) {
		counts[1]++;
		if (names.size() < maxNames) {
			names.add(name);
		}
	}

	private static String rowField(final String[] header, final String[] row, final String name) {
		for (int i = 0; i < header.length && i < row.length; i++) {
			// Header cells carry a type after the name, so they are matched by prefix. A missing
			// column or a short row gives "".
			if (header[i].startsWith(name)) {
				return row[i];
			}
		}
		return "";
	}

	/** The major and minor number of a version string. */
	private static final Pattern VERSION = Pattern.compile("(?:^|[^0-9])([0-9]{1,4})[.]([0-9]{1,4})(?:[.]|$)");

	/**
	 * A field of the active row of .build.info, or of the first row when none is
	 * active; "" when there is none.
	 */
	private static String buildInfoField(final File folder, final String field) {
		final File data = GamePointer.resolve(folder);
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new FileInputStream(new File(data, ".build.info")), StandardCharsets.UTF_8))) {
			final String h = r.readLine();
			if (h == null) {
				return "";
			}
			final String[] header = h.split("\\|");
			String row = r.readLine();
			String[] cells = null;
			while (row != null) {
				if (!row.isEmpty()) {
					// The -1 limit keeps trailing empty cells so the columns stay aligned with the
					// header.
					final String[] record = row.split("\\|", -1);
					if (cells == null) {
						cells = record;
					}
					// The first non-empty row stands in until a row marked active is found.
					if ("1".equals(rowField(header, record, "Active!"))) {
						cells = record;
						break;
					}
				}
				row = r.readLine();
			}
			return cells == null ? "" : rowField(header, cells, field);
		} catch (final IOException e) {
			return "";
		}
	}

	/** CASC builds before 1.31 are not supported. */
	public static boolean isUnsupportedCasc(final File folder) {
		return isUnsupportedCascVersion(buildInfoField(folder, "Version!"));
	}

	public static boolean isUnsupportedCascVersion(final String version) {
		// "1.32.10.18820" gives 1 and 32; "2.0.1" gives 2 and 0. A version with no such pair is
		// not called unsupported.
		final int[] v = versionNumbers(version);
		// 1.30 is unsupported; 1.31 and 2.0 are not.
		return v != null && (v[0] < 1 || v[0] == 1 && v[1] < 31);
	}

	private static int[] versionNumbers(final String version) {
		final Matcher m = VERSION.matcher(version == null ? "" : version);
		if (!m.find()) {
			return null;
		}
		try {
			return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	/** A locale tag such as enUS. */
	private static final Pattern LOCALE_TAG = Pattern.compile("\\b([a-z]{2}[A-Z]{2})\\b");

	public static synchronized java.util.List<String> cascLocales(final File folder) {
		final ArrayList<String> result = new ArrayList<>();
		final Matcher tags = LOCALE_TAG.matcher(buildInfoField(folder, "Tags!"));
		// Tags keep their first order and each appears once.
		while (tags.find()) {
			if (!result.contains(tags.group(1))) {
				result.add(tags.group(1));
			}
		}
		return result;
	}

	/** enUS when the install has it or names none, otherwise its first locale. */
	public static String cascLocale(final File folder) {
		final java.util.List<String> locales = cascLocales(folder);
		// deDE and frFR give deDE; no tags at all give enUS.
		return locales.isEmpty() || locales.contains("enUS") ? "enUS" : locales.get(0);
	}

	public static String cascPrefixes(final File folder) {
		// For enUS this equals CLASSIC_PREFIXES; deDE gives a dede.w3mod locale prefix.
		return "war3.w3mod,war3.w3mod\\_deprecated.w3mod,war3.w3mod\\_locales\\" + cascLocale(folder).toLowerCase(java.util.Locale.ROOT)
				+ ".w3mod";
	}

	private static boolean isOpenedFile(final String relativePath) {
		return FolderSignature.isOpenedFile(relativePath);
	}

	/** The file whose presence tells the kind, shown beside its description; empty for none. */
	public static String checkedFile(final Kind kind) {
		switch (kind) {
		case CASC:
			return ".build.info";
		case FOLDER:
		case LOCAL_FILES:
			return "units/UnitData.slk";
		default:
			return "";
		}
	}

	/** Which kind of game data a folder holds, following a launcher pointer first. */
	public static Kind detect(final File folder) {
		// A launcher pointer is followed before anything else, and its target is detected in full.
		final File launcher = GamePointer.location(folder);
		if (launcher != null) {
			return detect(launcher);
		}
		if (folder == null || !folder.isDirectory() || !folder.canRead()) {
			return Kind.NONE;
		}
		final File data = child(child(folder, "Data"), "data");
		// The last check keeps a folder whose _retail_ holds game data from being reported as CASC
		// itself.
		if (isWarcraftBuildInfo(child(folder, ".build.info")) && hasCascIndex(data)
				&& isReadable(child(data, "data.000"))
				&& missingCascFile(folder) == null && detect(child(folder, "_retail_")) == Kind.NONE) {
			return Kind.CASC;
		}
		// Loose files need the world-editor strings at the top level; LOCAL_FILES takes them from
		// a locale layer instead.
		if (isReadable(child(child(folder, "ui"), "WorldEditGameStrings.txt"))
				&& isReadable(child(child(folder, "units"), "UnitData.slk"))) {
			return Kind.FOLDER;
		}
		if (localeLayer(folder) != null && isReadable(child(child(folder, "units"), "UnitData.slk"))) {
			return Kind.LOCAL_FILES;
		}
		return Kind.NONE;
	}

	private static boolean isWarcraftBuildInfo(final File buildInfo) {
		if (!isReadable(buildInfo)) {
			return false;
		}
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new FileInputStream(buildInfo), StandardCharsets.UTF_8))) {
			final String h = r.readLine();
			final String row = r.readLine();
			if (h == null || row == null) {
				return false;
			}
			final String[] header = h.split("\\|");
			final String[] cells = row.split("\\|", -1);
			for (int i = 0; i < header.length && i < cells.length; i++) {
				// Only the first row is checked; without a CDN Path column any .build.info with
				// two lines passes.
				if (header[i].startsWith("CDN Path!")) {
					return cells[i].toLowerCase(java.util.Locale.ROOT).contains("war3");
				}
			}
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	private static boolean hasCascIndex(final File data) {
		final File[] children = data == null ? null : data.listFiles();
		if (children == null) {
			return false;
		}
		for (final File entry : children) {
			final String name = entry.getName().toLowerCase(java.util.Locale.ROOT);
			// Any readable .idx file counts as an index.
			if (name.endsWith(".idx") && isReadable(entry)) {
				return true;
			}
		}
		return false;
	}

	/** The relative path of the first CASC file the folder lacks, or null when none is missing. */
	public static String missingCascFile(final File folder) {
		final File pointed = GamePointer.resolve(folder);
		if (!new File(pointed, ".build.info").isFile()) {
			return ".build.info";
		}
		if (!new File(pointed, "Data/data").isDirectory()) {
			return "Data/data";
		}
		final String buildKey = buildInfoField(pointed, "Build Key");
		// The config path splits the key into two-character folders: key 0123abcd gives
		// Data/config/01/23/0123abcd. A key shorter than four characters lays the fault on
		// .build.info.
		if (buildKey.length() < 4) {
			return ".build.info";
		}
		final String config = "Data/config/" + buildKey.substring(0, 2) + "/" + buildKey.substring(2, 4) + "/"
				+ buildKey;
		if (new File(pointed, config).isFile()) {
			return null;
		}
		return config;
	}

	private static File gameData(final File folder) {
		if (detect(folder) != Kind.NONE) {
			return folder;
		}
		final File retail = child(folder, "_retail_");
		return detect(retail) != Kind.NONE ? retail : null;
	}

	/**
	 * The game data at, above or a few levels below the chosen folder, or null
	 * when none is found.
	 */
	public static File locate(final File chosen) {
		if (chosen == null) {
			return null;
		}
		// The parent is tried too, so choosing a folder inside the game data still finds it.
		File found = gameData(chosen);
		if (found == null) {
			found = gameData(chosen.getParentFile());
		}
		if (found != null) {
			return found;
		}
		// One budget covers both passes, and the depth-2 pass spends it again on the depth-1
		// folders it goes through: with 400 and 30 children, the first pass uses 30 and the second
		// starts at 370.
		final int[] budget = { MAX_SEARCHED_FOLDERS };
		// Shallower folders are searched in full before any deeper one, so the nearest game data
		// wins.
		for (int depth = 1; depth <= MAX_SEARCH_DEPTH; depth++) {
			final File below = locateBelow(chosen, depth, budget);
			if (below != null) {
				return below;
			}
		}
		return null;
	}

	private static File locateBelow(final File folder, final int depth, final int[] budget) {
		final File[] children = folder.listFiles();
		if (children == null) {
			return null;
		}
		Arrays.sort(children);
		for (final File entry : children) {
			// Hidden folders are skipped and cost nothing; the budget goes below zero once spent,
			// which only stops further folders.
			if (entry.isDirectory() && !entry.getName().startsWith(".") && budget[0]-- > 0) {
				final File found = depth == 1 ? gameData(entry) : locateBelow(entry, depth - 1, budget);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static boolean hasGameData(final Element source) {
		// A missing source, or one that is neither Folder nor CASC, has nothing to check and
		// passes.
		if (source == null) {
			return true;
		}
		final String type = source.getField("Type00");
		if (!"Folder".equalsIgnoreCase(type) && !"CASC".equalsIgnoreCase(type)) {
			return true;
		}
		String path = source.getField("Path00");
		// One pair of surrounding quotes is stripped; a lone quote character is left alone.
		if (path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")) {
			path = path.substring(1, path.length() - 1);
		}
		return detect(new File(path)) != Kind.NONE;
	}

	/** The locale layer of a local-files import, or null when there is none. */
	public static File localeLayerOf(final Kind kind, final File folder) {
		return kind == Kind.LOCAL_FILES ? localeLayer(folder) : null;
	}

	private static File localeLayer(final File folder) {
		final File locales = child(folder, "_locales");
		// enus.w3mod is preferred in any letter case, otherwise the first .w3mod in sorted order.
		// The chosen layer must have readable strings; no other is tried when it lacks them.
		File selected = child(locales, "enus.w3mod");
		if (selected == null) {
			final File[] children = locales == null ? null : locales.listFiles();
			if (children != null) {
				Arrays.sort(children);
				for (final File entry : children) {
					if (entry.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".w3mod")) {
						selected = entry;
						break;
					}
				}
			}
		}
		final File strings = child(child(selected, "ui"), "WorldEditGameStrings.txt");
		return isReadable(strings) ? selected : null;
	}

	private static String markerField(final File marker, final String key) {
		if (!marker.isFile()) {
			return "";
		}
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new FileInputStream(marker), StandardCharsets.UTF_8))) {
			String line;
			while ((line = r.readLine()) != null) {
				final int eq = line.indexOf('=');
				// Keys match trimmed and case-insensitively; the first match wins, and lines with
				// no key before '=' are skipped.
				if (eq > 0 && key.equalsIgnoreCase(line.substring(0, eq).trim())) {
					return line.substring(eq + 1).trim();
				}
			}
		} catch (final IOException e) {}
		return "";
	}

	private static String markerVersion(final File marker) {
		return markerField(marker, "gameVersion");
	}

	/** The tool named in the packer marker, or "" when there is none. */
	public static String packerTool(final File folder) {
		return markerField(new File(folder, PACKER_MARKER), "tool");
	}

	public static synchronized String folderGameVersion(final File folder) {
		final String cacheKey = "version:" + folder.getAbsolutePath();
		String cached = DESCRIPTIONS.get(cacheKey);
		if (cached != null) {
			return cached;
		}
		String version = "";
		// .build.info in the folder wins, then its parent's; the packer marker and patch notes
		// come next, Reforged-only files last.
		for (final File candidate : new File[] { folder, folder.getParentFile() }) {
			if (version.isEmpty() && candidate != null && new File(candidate, ".build.info").isFile()) {
				version = cascVersion(candidate).replace("version ", "");
			}
		}
		if (version.isEmpty()) {
			version = markerVersion(new File(folder, "w3-datapacker.txt"));
			if (PatchNotesVersion.isUnknown(version)) {
				version = PatchNotesVersion.ofFolder(folder);
			}
		}
		// Files only Reforged data carries.
		if (version.isEmpty()
				&& (new File(folder, "filealiases.json").isFile() || new File(folder, "webui").isDirectory())) {
			version = "Reforged";
		}
		// An empty result is cached too, so it is not looked up again until the folder is
		// forgotten or re-imported.
		DESCRIPTIONS.put(cacheKey, version);
		return version;
	}

	/** The [DataSources] section that reads this folder, its locale layer and the extra folders. */
	public static String dataSourcesSection(final Kind kind, final File folder,
			final File... extraFolders) {
		final File pointed = GamePointer.resolve(folder);
		final java.util.ArrayList<String> rows = new java.util.ArrayList<>();
		rows.add("Type00=" + (kind == Kind.CASC ? "CASC" : "Folder"));
		rows.add("Path00=\"" + pointed.getAbsolutePath() + "\"");
		if (kind == Kind.CASC) {
			rows.add("Prefixes00=" + cascPrefixes(pointed));
		}
		final java.util.ArrayList<File> layers = new java.util.ArrayList<>();
		if (kind == Kind.LOCAL_FILES) {
			layers.add(localeLayer(pointed));
		}
		layers.addAll(java.util.Arrays.asList(extraFolders));
		// Count starts at 1 for the main source and ends one past the last index written: a CASC
		// folder with one extra folder gives 00 and 01 and Count=2. Skipped layers use no index.
		int count = 1;
		for (final File layer : layers) {
			if (layer == null || !layer.isDirectory()) {
				continue;
			}
			final String index = String.format(java.util.Locale.ROOT, "%02d", count++);
			rows.add("Type" + index + "=Folder");
			rows.add("Path" + index + "=\"" + layer.getAbsolutePath() + "\"");
		}
		final StringBuilder out = new StringBuilder("[DataSources]\nCount=").append(count).append('\n');
		for (final String row : rows) {
			out.append(row).append('\n');
		}
		return out.toString();
	}

	public static String zipName(final File folder) {
		final File[] children = folder == null ? null : folder.listFiles();
		if (children != null) {
			for (final File entry : children) {
				// The first zip in listing order, which is not sorted.
				if (entry.isFile() && entry.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".zip")) {
					return entry.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Keys are a tag, a colon and the absolute path; the tags are version, locale, locales with a
	 * kind, or a kind alone. Lock order is the class, then READABILITY, then FILE_COUNTS.
	 */
	private static final java.util.Map<String, String> DESCRIPTIONS = java.util.Collections
			.synchronizedMap(new java.util.HashMap<>());
	/**
	 * Guarded by its own monitor, as is FILE_COUNTS.
	 */
	private static final java.util.Map<String, Readability> READABILITY = new java.util.HashMap<>();
	private static final java.util.Map<String, Integer> FILE_COUNTS = new java.util.HashMap<>();
	private static final java.util.regex.Pattern CONFIG_LOCALE = java.util.regex.Pattern
			.compile("^\\s*LANGID\\s*=\\s*'([a-z]{2}[A-Z]{2})'\\s*$");

	public static synchronized String locale(final Kind kind, final File folder) {
		final String key = "locale:" + folder.getAbsolutePath();
		String value = DESCRIPTIONS.get(key);
		if (value == null) {
			if (kind == Kind.CASC) {
				value = cascLocales(folder).isEmpty() ? "" : cascLocale(folder);
			} else {
				value = markerField(new File(folder, "w3-datapacker.txt"), "locale");
				final File layer = value.isEmpty() && kind == Kind.LOCAL_FILES ? localeLayer(folder) : null;
				if (layer != null) {
					// Layer names are normalised: DEDE.w3mod gives deDE.
					value = layer.getName().replaceAll("(?i)\\.w3mod$", "");
					if (value.length() == 4) {
						value = value.substring(0, 2).toLowerCase(java.util.Locale.ROOT)
								+ value.substring(2).toUpperCase(java.util.Locale.ROOT);
					}
				}
				if (value.isEmpty()) {
					value = configLocale(new File(folder, "config.txt"));
				}
				// A folder with _locales but no locale named anywhere is taken as enUS;
				// LOCAL_FILES stays empty, since its layer was already asked.
				if (value.isEmpty() && kind != Kind.LOCAL_FILES && child(folder, "_locales") != null) {
					value = "enUS";
				}
			}
			DESCRIPTIONS.put(key, value);
		}
		return value;
	}

	/** The locales a folder offers, sorted. */
	public static synchronized java.util.List<String> locales(final Kind kind, final File folder) {
		final String key = "locales:" + kind + ":" + folder.getAbsolutePath();
		String joined = DESCRIPTIONS.get(key);
		if (joined == null) {
			final java.util.ArrayList<String> names = new java.util.ArrayList<>();
			if (kind == Kind.CASC) {
				names.addAll(cascLocales(folder));
			} else {
				File[] entries = child(folder, "_locales") == null ? null : child(folder, "_locales").listFiles();
				if (entries == null) {
					entries = new File[0];
				}
				for (final File entry : entries) {
					final String raw = entry.getName();
					// Entries are named by their .w3mod stem in canonical form; other entries,
					// duplicates and layers without readable strings are skipped.
					final String name = raw.toLowerCase(java.util.Locale.ROOT).endsWith(".w3mod")
							? com.normerel.zalsalix.datasources.GameLanguage
									.canonical(raw.substring(0, raw.length() - 6))
							: "";
					if (name.isEmpty() || !isReadable(child(child(entry, "ui"), "WorldEditGameStrings.txt"))
							|| names.contains(name)) {
						continue;
					}
					names.add(name);
				}
			}
			// The folder's own locale is always offered, even when no layer matches it.
			final String current = locale(kind, folder);
			if (!current.isEmpty() && !names.contains(current)) {
				names.add(current);
			}
			joined = String.join(",", com.normerel.zalsalix.datasources.GameLanguage.sorted(names));
			DESCRIPTIONS.put(key, joined);
		}
		// The list is kept joined by commas; an empty string gives an empty list, and each call
		// gets its own list.
		return joined.isEmpty() ? new java.util.ArrayList<>() : new java.util.ArrayList<>(Arrays.asList(joined.split(",")));
	}

	private static String configLocale(final File config) {
		if (!config.isFile()) {
			return "";
		}
		try (BufferedReader r = new BufferedReader(
				new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8))) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				// The whole line must match, as in LANGID = 'deDE'.
				final Matcher m = CONFIG_LOCALE.matcher(line);
				if (m.matches()) {
					return m.group(1);
				}
			}
		} catch (final IOException e) {}
		return "";
	}

	public static synchronized String describe(final Kind kind, final File folder) {
		final String key = kind + ":" + folder.getAbsolutePath();
		String cached = DESCRIPTIONS.get(key);
		if (cached == null) {
			// CASC folders are described by version, others by file count; added() and walk drop
			// these keys when counts change.
			cached = kind == Kind.CASC ? cascVersion(folder) : filesText(folder);
			DESCRIPTIONS.put(key, cached);
		}
		return cached;
	}

	private static String cascVersion(final File folder) {
		final String version = buildInfoField(folder, "Version!");
		return version.isEmpty() ? "" : "version " + version;
	}

	private static String filesText(final File folder) {
		final String key = folder.getAbsolutePath();
		Integer files;
		synchronized (FILE_COUNTS) {
			files = FILE_COUNTS.get(key);
		}
		/* A verdict that stands already knows how many files it read. */
		if (files == null) {
			final Readability walked = current(folder);
			if (walked != null) {
				files = walked.fileCount;
			}
		}
		if (files == null) {
			// The last resort counts every file, readable or not, and keeps the count until the
			// folder is forgotten or walked again.
			files = countFiles(folder);
			synchronized (FILE_COUNTS) {
				FILE_COUNTS.put(key, files);
			}
		}
		// 12345 is written "12,345 files" whatever the default locale.
		return String.format(java.util.Locale.US, "%,d files", files);
	}

	private static int countFiles(final File folder) {
		final File[] children = folder.listFiles();
		if (children == null) {
			return 0;
		}
		int count = 0;
		for (final File child : children) {
			// A folder that cannot be listed counts as zero.
			count += child.isDirectory() ? countFiles(child) : 1;
		}
		return count;
	}

	/**
	 * Names match in any letter case; each call lists the whole parent, and null stands for a
	 * missing parent, one that cannot be listed, or no match.
	 */
	private static File child(final File parent, final String expectedName) {
		if (parent == null) {
			return null;
		}
		final File[] children = parent.listFiles();
		if (children == null) {
			return null;
		}
		for (final File child : children) {
			if (child.getName().equalsIgnoreCase(expectedName)) {
				return child;
			}
		}
		return null;
	}

	public static boolean isReadable(final File file) {
		return FolderSignature.isReadable(file);
	}
}
