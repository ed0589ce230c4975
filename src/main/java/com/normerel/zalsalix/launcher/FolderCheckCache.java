package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.FolderSignature;
import com.normerel.zalsalix.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Remembers, across launcher restarts, the signatures of checked folders together with their
 * entry and file counts and their problems.
 *
 * <p>
 * Stored as tab-separated lines under a version header, at most {@code MAX_FOLDERS} folders,
 * oldest evicted first. Any read failure empties the cache.
 */
final class FolderCheckCache {
	/**
	 * Part of the header, so changing it makes existing cache files read as empty.
	 */
	static final int LOGIC_VERSION = 3;

	private static final int MAX_FOLDERS = 4;

	/** A file with another header is ignored. */
	private static final String HEADER = "zalsalix-folder-check " + LOGIC_VERSION;

	/** Keyed by absolute path; insertion order is the eviction order. */
	private static final Map<String, Snapshot> SNAPSHOTS = new LinkedHashMap<>();
	/**
	 * file and loaded are only touched under the SNAPSHOTS lock.
	 */
	private static File file;
	private static boolean loaded;

	/**
	 * Updates a folder's snapshot after an import: directories the import touched (and the root)
	 * may have changed, any other changed directory or unreadable key file drops the entry. The
	 * counts add the tally's.
	 */
	public static void afterImport(final File folder, final DataFolderCheck.Tally tally) {
		// Uses peek, not get, because the import is expected to have changed the signature the
		// baseline was taken with.
		final Snapshot baseline = peek(folder);
		// Only a snapshot marked by beforeImport is trusted as a starting point.
		if (baseline == null || !baseline.baseline) {
			remove(folder);
			return;
		}
		final Set<String> changed = new TreeSet<>();
		// "" is the root, which is always allowed to change.
		changed.add("");
		for (final File dir : tally.touched) {
			final String rel = FolderSignature.relative(folder, dir);
			if (rel != null) {
				changed.add(rel);
			}
		}
		final Snapshot now = new Snapshot();
		for (final Map.Entry<String, Long> dir : baseline.dirs.entrySet()) {
			final long time = FolderSignature.folderOf(folder, dir.getKey()).lastModified();
			// An untouched directory whose time changed means something other than the import
			// modified the folder.
			if (time != dir.getValue() && !changed.contains(dir.getKey())) {
				remove(folder);
				return;
			}
			now.dirs.put(dir.getKey(), time);
		}
		for (final String dir : changed) {
			final File dirFile = FolderSignature.folderOf(folder, dir);
			// Touched directories created by the import are added. Directories absent from disk
			// are not added.
			if (!now.dirs.containsKey(dir) && dirFile.isDirectory()) {
				now.dirs.put(dir, dirFile.lastModified());
			}
		}
		for (final String key : baseline.keys.keySet()) {
			final File keyFile = new File(folder, key);
			if (!FolderSignature.isReadable(keyFile)) {
				remove(folder);
				return;
			}
			now.keys.put(key, new long[] { keyFile.length(), keyFile.lastModified() });
		}
		// For example, a baseline of 1000 entries plus a tally of 20 gives 1020.
		now.entries = baseline.entries + tally.entries;
		now.files = baseline.files + tally.files;
		/* Not settled yet: wait out the settle time, then check the signature again */
		if (!now.settled(System.currentTimeMillis())) {
			// For example, with settleMillis 2000 and the newest time 500 ms ago, the sleep is
			// 1500 + 50 ms.
			final long settle = FolderSignature.settleMillis - (System.currentTimeMillis() - now.newest());
			try {
				// The extra 50 ms lands past the settle boundary.
				Thread.sleep(Math.max(0, settle) + 50);
			}
			catch (final InterruptedException e) {
				// Restores the interrupt flag and drops the folder, since its state is not known.
				Thread.currentThread().interrupt();
				remove(folder);
				return;
			}
			// Rechecked on disk, so a change during the wait drops the entry.
			if (!now.matches(folder)) {
				remove(folder);
				return;
			}
		}
		store(folder, now);
	}

	/**
	 * Marks a still matching snapshot as the baseline for {@link #afterImport}.
	 */
	public static void beforeImport(final File folder) {
		// Uses get, so a stale snapshot is removed instead of being marked.
		final Snapshot snapshot = get(folder);
		if (snapshot != null) {
			snapshot.baseline = true;
		}
	}

	/**
	 * The snapshot for a folder if its signature still matches; a stale entry is removed and null
	 * returned.
	 */
	public static Snapshot get(final File folder) {
		final String key = folder.getAbsolutePath();
		final Snapshot snapshot;
		// The signature check runs outside the lock, and the returned snapshot is the shared
		// cached instance.
		synchronized (SNAPSHOTS) {
			load();
			snapshot = SNAPSHOTS.get(key);
		}
		if (snapshot == null) {
			return null;
		}
		if (snapshot.matches(folder)) {
			return snapshot;
		}
		remove(folder);
		return null;
	}

	private static void load() {
		if (loaded) {
			return;
		}
		// Set first so that a failed load is not retried.
		loaded = true; /* Set first: a failed load should not be retried */
		if (file == null || !file.isFile()) {
			return;
		}
		try (
				BufferedReader in = new BufferedReader(
						new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8))
		) {
			if (!HEADER.equals(in.readLine())) {
				return;
			}
			String key = null;
			Snapshot building = null;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// A limit of -1 keeps trailing empty fields, so "problems\t" splits to
				// ["problems", ""].
				final String[] p = line.split("\t", -1);
				switch (p[0]) {
				case "folder":
					key = p[1];
					building = new Snapshot();
					break;
				case "counts":
					// A line before any "folder" line throws NullPointerException, which empties
					// the cache below.
					building.entries = Integer.parseInt(p[1]);
					building.files = Integer.parseInt(p[2]);
					break;
				case "problems":
					building.problems = new ArrayList<>();
					// "" splits to [""] and is skipped, giving an empty list, which is distinct
					// from null.
					for (final String problem : p[1].split(",")) {
						if (!problem.isEmpty()) {
							building.problems.add(problem);
						}
					}
					break;
				case "end":
					// An entry is committed only at "end", so a truncated last entry is never
					// added.
					SNAPSHOTS.put(key, building);
					building = null;
					break;
				default:
					// Any other tag is signature data for the FolderSignature part.
					building.read(p);
				}
			}
		}
		catch (final IOException | RuntimeException e) {
			/* A corrupt or unreadable file empties the cache */
			SNAPSHOTS.clear();
			Log.warn("The folder check cache cannot be read: " + e);
		}
	}

	/**
	 * The snapshot for a folder without checking its signature.
	 */
	public static Snapshot peek(final File folder) {
		synchronized (SNAPSHOTS) {
			load();
			return SNAPSHOTS.get(folder.getAbsolutePath());
		}
	}

	/**
	 * Stores the snapshot if it is settled at the given time, else forgets the folder.
	 */
	public static void put(final File folder, final Snapshot snapshot, final long now) {
		// An unsettled folder may still change, so it is forgotten instead of stored.
		if (!snapshot.settled(now)) {
			remove(folder);
			return;
		}
		store(folder, snapshot);
	}

	/** Forgets a folder's snapshot, saving if there was one. */
	public static void remove(final File folder) {
		synchronized (SNAPSHOTS) {
			load();
			if (SNAPSHOTS.remove(folder.getAbsolutePath()) != null) {
				save();
			}
		}
	}

	/**
	 * Forgets the loaded state so the next use rereads the file.
	 */
	public static void restart() {
		synchronized (SNAPSHOTS) {
			SNAPSHOTS.clear();
			loaded = false;
		}
	}

	/**
	 * Writes the current state through a temporary file that is moved over the cache file.
	 */
	private static void save() {
		if (file == null) {
			return;
		}
		final StringBuilder out = new StringBuilder(HEADER).append('\n');
		for (final Map.Entry<String, Snapshot> entry : SNAPSHOTS.entrySet()) {
			final Snapshot snapshot = entry.getValue();
			if (!FolderSignature.plain(entry.getKey())) {
				/* Paths that do not fit the line format are not stored */
				continue;
			}
			final StringBuilder entryText = new StringBuilder().append("folder\t").append(entry.getKey()).append('\n')
					.append("counts\t").append(snapshot.entries).append('\t').append(snapshot.files).append('\n');
			if (snapshot.problems != null) {
				entryText.append("problems\t").append(String.join(",", snapshot.problems)).append('\n');
			}
			/* An entry whose signature cannot be written is dropped whole */
			final boolean storable = snapshot.appendTo(entryText);
			entryText.append("end\n");
			if (storable) {
				out.append(entryText);
			}
		}
		final File parent = file.getParentFile();
		// Every caller holds the SNAPSHOTS lock, so this fixed temporary name has one writer per
		// process.
		final File tmp = new File(parent, file.getName() + ".tmp");
		try {
			Files.write(tmp.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (final IOException e) {
			Log.warn("The folder check cache cannot be written: " + e);
		}
	}

	/**
	 * Replaces the stored problems of a cached folder; a folder not in the cache is left out.
	 */
	public static void setProblems(final File folder, final List<String> problems) {
		synchronized (SNAPSHOTS) {
			load();
			final Snapshot snapshot = SNAPSHOTS.get(folder.getAbsolutePath());
			if (snapshot != null) {
				snapshot.problems = new ArrayList<>(problems);
				save();
			}
		}
	}

	/**
	 * Caches the folder as the newest entry, evicting the oldest beyond capacity.
	 */
	public static void store(final File folder, final Snapshot snapshot) {
		synchronized (SNAPSHOTS) {
			load();
			final String key = folder.getAbsolutePath();
			// Removing first moves the key to the end. A plain put on an existing key keeps its
			// old position.
			SNAPSHOTS.remove(key);
			SNAPSHOTS.put(key, snapshot);
			while (SNAPSHOTS.size() > MAX_FOLDERS) {
				// The first key is the oldest.
				SNAPSHOTS.remove(SNAPSHOTS.keySet().iterator().next());
			}
			save();
		}
	}

	/**
	 * Selects the cache file; the loaded state is dropped only when the file changes.
	 */
	public static void use(final File cacheFile) {
		synchronized (SNAPSHOTS) {
			// A null file always resets the state, even if it was already null.
			if (cacheFile == null || !cacheFile.equals(file)) {
				file = cacheFile;
				SNAPSHOTS.clear();
				loaded = false;
			}
		}
	}

	/**
	 * A folder's signature plus its counts and problems.
	 */
	static final class Snapshot extends FolderSignature {
		/** Set by {@link #beforeImport}; never persisted. */
		boolean baseline;
		int entries;
		int files;
		/** Null when no problems line was stored. */
		List<String> problems;

		public Snapshot copy() {
			final Snapshot copy = new Snapshot();
			copy.copyFrom(this);
			copy.entries = this.entries;
			copy.files = this.files;
			// The problems list is copied so the two snapshots do not share it. baseline is not
			// copied and stays false.
			copy.problems = this.problems == null ? null : new ArrayList<>(this.problems);
			return copy;
		}
	}
}
