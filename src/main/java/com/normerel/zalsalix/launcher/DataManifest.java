package com.normerel.zalsalix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * The w3-package.txt launcher manifest: what is in the package, how complete
 * the package is, and in what format it was packed.
 * <p>
 * {@code format=1} was the legacy marker file {@code w3-datapacker.txt}. From
 * {@code format=2} on, {@code w3-package-files.txt} lists every file of the
 * package with its size and CRC32.
 */
public final class DataManifest {
	public static final int KNOWN_FORMAT = 2;

	public static final String MANIFEST = "w3-package.txt";
	public static final String PENDING_REMOVAL = "w3-package-old.txt";
	public static final String FILE_LIST = "w3-package-files.txt";
	public static final String KIND_PACKAGE = "package";
	public static final String KIND_POINTER = "pointer";

	public static final String EDITION_ROC = "roc";
	public static final String EDITION_ROC_TFT = "roc+tft";

	public static final String FEATURE_REFORGED_UI = "reforgedUI";
	public static final String FEATURE_REFORGED_CAMPAIGN = "reforgedCampaign";
	public static final String FEATURE_MOVIES = "movies";
	public static final String FEATURE_ACHIEVEMENTS = "achievements";

	public static final int MARKER_FORMAT = 1;

	/** Serializes removals of old packages; {@link #awaitRemoval()} waits on it. */
	private static final Object REMOVAL_LOCK = new Object();

	/** Background removals started but not yet finished; changes are announced on REMOVAL_LOCK. */
	private static final AtomicInteger PENDING_REMOVALS = new AtomicInteger();

	public enum State {
		/** The stage data matches everything the launcher needs. */
		OK,
		/** The files are all there; only stages are outdated. */
		STAGE_OUTDATED,
		/** The package cannot be used as it is. */
		UNUSABLE
	}

	public enum Problem {
		NONE,
		/** The package is from a newer tool than this launcher. */
		FORMAT_TOO_NEW,
		/** The file list is missing or broken. */
		FILE_LIST,
		/** A file is missing or its size does not match. */
		FILE_MISSING,
		/** A file exists but its CRC32 does not match. */
		FILE_CHANGED,
		/** The pointer: the game on disk has moved. */
		GAME_MOVED,
		/** The pointer file is broken. */
		POINTER_BROKEN
	}

	public static final class Check {
		public final State state;
		public final Problem problem;
		/** File or stage the problem is about; empty if not applicable. */
		public final String detail;

		public Check(State state, Problem problem, String detail) {
			this.state = state;
			this.problem = problem;
			this.detail = detail;
		}
	}

	private final Map<String,String> fields;

	public final int format;
	public final String kind;
	public final String packer;
	public final String tool;
	public final Map<String,Integer> rules;
	public final String source;
	public final String gameVersion;
	public final String sourceBuild;
	public final String edition;
	public final String locale;
	public final Set<String> features;
	public final String profile;
	public final List<String> locales;
	public final Set<String> sets;
	public final int entries;
	/** For a pointer: the game folder; otherwise empty. */
	public final String location;
	/** The build key recorded in the manifest; empty if missing. */
	public final String buildKey;
	public final String checksum;
	public final String verified;

	/**
	 * Parses manifest lines, the first occurrence of a field counts.
	 *
	 * @param markerStyle interpret the file as the legacy w3-datapacker.txt
	 */
	private DataManifest(final Map<String,String> fields, final boolean markerStyle) {
		this.fields = fields;
		// A missing or non-numeric format becomes Integer.MAX_VALUE, so formatKnown() fails and
		// check() reports FORMAT_TOO_NEW instead of guessing. The legacy marker is always format
		// 1.
		this.format = markerStyle ? MARKER_FORMAT : number(fields.get("format"), Integer.MAX_VALUE);
		// The kind is matched case-insensitively, and any value other than "pointer", including
		// none, counts as a package.
		this.kind = KIND_POINTER.equalsIgnoreCase(text(fields.get("kind"))) ? KIND_POINTER : KIND_PACKAGE;
		this.packer = text(fields.get("packer"));
		this.tool = text(fields.get("tool"));
		this.rules = rules(text(fields.get("rules")));
		this.source = text(fields.get("source")).toLowerCase(Locale.ROOT);
		this.gameVersion = text(fields.get("gameVersion"));
		this.sourceBuild = text(fields.get("sourceBuild"));
		this.edition = text(fields.get("edition")).toLowerCase(Locale.ROOT);
		this.locale = text(fields.get("locale"));
		final Set<String> foundFeatures = new LinkedHashSet<>();
		// Blank entries are dropped and duplicates collapse, so "movies, ,movies" yields just
		// {movies}.
		for (final String feature : text(fields.get("features")).split(",")) {
			if (!feature.trim().isEmpty()) {
				foundFeatures.add(feature.trim());
			}
		}
		this.features = Collections.unmodifiableSet(foundFeatures);
		this.profile = text(fields.get("profile"));
		this.locales = Collections.unmodifiableList(list(fields.get("locales")));
		this.sets = Collections.unmodifiableSet(new LinkedHashSet<>(list(fields.get("sets"))));
		// -1 when missing or malformed, which turns off the entry count check in checkFiles.
		this.entries = number(fields.get("entries"), -1);
		this.location = text(fields.get("location"));
		this.buildKey = text(fields.get("buildKey"));
		this.checksum = text(fields.get("checksum"));
		this.verified = text(fields.get("verified")).toLowerCase(Locale.ROOT);
	}

	/** Returns a manifest field, or an empty string if it is missing. */
	public String field(final String key) {
		return text(fields.get(key));
	}

	public boolean isPointer() {
		return KIND_POINTER.equals(kind);
	}

	/** The package carries Reign of Chaos without the expansion. */
	public boolean isReignOfChaosOnly() {
		return EDITION_ROC.equals(edition);
	}

	/** The package was packed with the given feature (see the FEATURE_* constants). */
	public boolean hasFeature(final String feature) {
		return this.features.contains(feature);
	}

	/** {@code false} means only a newer tool than this launcher can read it. */
	public boolean formatKnown() {
		return this.format <= KNOWN_FORMAT;
	}

	/**
	 * Stages whose version on disk is older than the required one.
	 *
	 * @param required required stage versions, for example {@code "game=4"}
	 */
	public List<String> outdatedStages(final String required) {
		final List<String> outdated = new ArrayList<>();
		// Packages older than format 2 record no stage versions, so they never report outdated
		// stages.
		if (this.format >= KNOWN_FORMAT) {
			for (final Map.Entry<String,Integer> rule : rules(required).entrySet()) {
				final Integer have = this.rules.get(rule.getKey());
				// A stage the manifest does not record counts as outdated. For example, required
				// "game=4,ui=2" against recorded "game=4" yields [ui].
				if ((have == null) || (have < rule.getValue())) {
					outdated.add(rule.getKey());
				}
			}
		}
		return outdated;
	}

	/**
	 * Decides what an install at rootDir needs.
	 * <p>
	 * For a package the size of the listed files is always checked, and the
	 * CRC values are only compared when {@code verifyCrc} is set.
	 */
	public Check check(final File rootDir, final String requiredRules, final boolean verifyCrc) {
		if (!this.formatKnown()) {
			// The detail is the raw format number, so a missing format shows as 2147483647.
			return new Check(State.UNUSABLE, Problem.FORMAT_TOO_NEW, Integer.toString(this.format));
		}
		if (this.isPointer()) {
			// A pointer skips the file and stage checks entirely. Any result other than the three
			// named ones counts as a broken pointer.
			switch (GamePointer.check(rootDir)) {
			case OK:
				return new Check(State.OK, Problem.NONE, "");
			case UPDATED:
				return new Check(State.STAGE_OUTDATED, Problem.NONE, "game");
			case MOVED:
				return new Check(State.UNUSABLE, Problem.GAME_MOVED, this.location);
			default:
				return new Check(State.UNUSABLE, Problem.POINTER_BROKEN, MANIFEST);
			}
		}
		// File problems are checked before stage versions, so an UNUSABLE result takes precedence
		// over STAGE_OUTDATED.
		if (this.format >= KNOWN_FORMAT) {
			final Check files = checkFiles(rootDir, verifyCrc);
			if (files != null) {
				return files;
			}
		}
		final List<String> outdated = this.outdatedStages(requiredRules);
		if (!outdated.isEmpty()) {
			return new Check(State.STAGE_OUTDATED, Problem.NONE, String.join(",", outdated));
		}
		return new Check(State.OK, Problem.NONE, "");
	}

	/**
	 * Checks the listed package files. Returns null if they are all right.
	 *
	 * @param verifyCrc also compare the CRC32 values (reading every file)
	 */
	private Check checkFiles(final File rootDir, final boolean verifyCrc) {
		final byte[] list;
		try {
			list = Files.readAllBytes(new File(rootDir, FILE_LIST).toPath());
		} catch (final IOException e) {
			return new Check(State.UNUSABLE, Problem.FILE_LIST, FILE_LIST);
		}
		// An empty checksum field skips this check. Otherwise the whole list must hash to "crc32:"
		// plus eight hex digits in either case, for example "crc32:00001a2b".
		if (!this.checksum.isEmpty()) {
			final CRC32 crc = new CRC32();
			crc.update(list, 0, list.length);
			if (!this.checksum.equalsIgnoreCase(String.format(Locale.ROOT, "crc32:%08x", crc.getValue()))) {
				return new Check(State.UNUSABLE, Problem.FILE_LIST, FILE_LIST);
			}
		}
		int checked = 0;
		// Lines are trimmed, so CRLF line endings also parse.
		for (final String line : new String(list, StandardCharsets.UTF_8).split("\n")) {
			final String fileLine = line.trim();
			if (fileLine.isEmpty()) {
				continue;
			}
			// Format "name size crc": the last two tokens, the name may contain blanks.
			final int sizeAt = fileLine.lastIndexOf(' ');
			// For "Units/a b.mdx 1024 0a1b2c3d", sizeAt is the last blank and nameAt the one
			// before it, which gives name "Units/a b.mdx", size 1024 and CRC "0a1b2c3d". A line
			// with fewer than three tokens, or an empty name, leaves nameAt <= 0.
			final int nameAt = (sizeAt > 0) ? fileLine.lastIndexOf(' ', sizeAt - 1) : -1;
			if (nameAt <= 0) {
				return new Check(State.UNUSABLE, Problem.FILE_LIST, FILE_LIST);
			}
			final String name = fileLine.substring(0, nameAt);
			checked++;
			final File file = new File(rootDir, name);
			final long size;
			try {
				size = Long.parseLong(fileLine.substring(nameAt + 1, sizeAt));
			} catch (final NumberFormatException e) {
				return new Check(State.UNUSABLE, Problem.FILE_LIST, FILE_LIST);
			}
			// The size is always compared because it is cheap. Reading every file for its CRC
			// happens only with verifyCrc.
			if (!file.isFile() || (file.length() != size)) {
				return new Check(State.UNUSABLE, Problem.FILE_MISSING, name);
			}
			// crcOf returns "" when the file cannot be read, so an unreadable file is reported as
			// FILE_CHANGED.
			if (verifyCrc && !fileLine.substring(sizeAt + 1).equalsIgnoreCase(crcOf(file))) {
				return new Check(State.UNUSABLE, Problem.FILE_CHANGED, name);
			}
		}
		// With 10 listed lines the manifest must record entries=13.
		if ((this.entries >= 0) && (this.entries != (checked + 3))) {
			// The content files plus the three meta files of the package.
			return new Check(State.UNUSABLE, Problem.FILE_LIST, (checked + 3) + " / " + this.entries);
		}
		return null;
	}

	/** CRC32 of a file as eight hexadecimal digits. */
	private static String crcOf(final File file) {
		final CRC32 crc = new CRC32();
		final byte[] buffer = new byte[64 * 1024];
		try (InputStream in = new FileInputStream(file)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				crc.update(buffer, 0, read);
			}
		} catch (final IOException e) {
			return "";
		}
		// Zero-padded lowercase, for example 0x1a2b becomes "00001a2b", matching the file list
		// format.
		return String.format(Locale.ROOT, "%08x", crc.getValue());
	}

	/** Default removal log: prints to standard error. */
	private static void printRemovalNotice(final String message) {
		System.err.println("DataManifest: " + message);
	}

	/**
	 * Deletes the listed files of an old package plus the file list and the
	 * legacy marker, removes parent folders that became empty (the data folder
	 * itself stays), and finally the removal list - in that order, so an
	 * interrupted removal is always restartable. The manifest is never deleted.
	 *
	 * @return how many files were deleted
	 */
	private static int removeListed(final File dataDir, final List<String> relativePaths, final Consumer<String> logListener) {
		final Path base;
		try {
			// If the data folder cannot be resolved, nothing is deleted and no removal list is
			// written.
			base = dataDir.getCanonicalFile().toPath();
		}
		catch (final IOException e) {
			return 0;
		}
		final File list = new File(dataDir, PENDING_REMOVAL);
		final List<String> all = new ArrayList<>(relativePaths);
		// From here on a crash must leave the list behind for resumePackageRemoval.
		try {
			// The list is written before the two meta files are appended. It therefore holds only
			// the content paths, and a resumed removal adds the meta files again itself.
			Files.write(list.toPath(), String.join("\n", all).getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			logListener.accept("the list of the old package could not be kept: " + e);
		}
		all.add(FILE_LIST);
		all.add("w3-datapacker.txt");
		int removed = 0;
		for (final String relative : all) {
			// The manifest and the removal list are never deleted here, even if they are listed.
			// The removal list goes only at the end.
			if (MANIFEST.equals(relative) || PENDING_REMOVAL.equals(relative)) {
				continue;
			}
			final File target = new File(dataDir, relative);
			final Path path;
			try {
				final File parent = target.getParentFile();
				// Only the parent is canonicalized, so a symbolic link is deleted itself rather
				// than the file it points to.
				path = (parent == null)
						? target.toPath()
						: parent.getCanonicalFile().toPath().resolve(target.getName());
			} catch (final IOException e) {
				// Not removed: the data folder stays a little dirtier.
				continue;
			}
			final boolean symbolicLink = Files.isSymbolicLink(path);
			// Only files or links strictly inside the data folder are deleted. Paths that escape
			// it through ".." or linked folders, and directories, are skipped.
			if (path.startsWith(base) && !path.equals(base) && (symbolicLink || Files.isRegularFile(path))) {
				if (path.toFile().delete()) {
					removed++;
					// Empty parent folders disappear along; the order of the list does not matter.
					File parent = path.toFile().getParentFile();
					// Deleting a folder fails while it still holds files, which ends the climb.
					// The climb also stops at the data folder.
					while ((parent != null) && !parent.equals(base.toFile()) && parent.delete()) {
						parent = parent.getParentFile();
					}
				}
			}
		}
		// The list goes even if some files could not be deleted. Those files stay behind and are
		// not retried.
		list.delete();
		// The total includes the file list and the legacy marker, whether or not they existed.
		logListener.accept("old package files removed: " + removed + " of " + all.size());
		return removed;
	}

	/**
	 * Finishes an interrupted removal. Like {@link #removePackageFiles}, relies
	 * on the removal list, not on the manifest.
	 */
	private static int resumeListed(final File dataDir, final Consumer<String> logListener) {
		final File list = new File(dataDir, PENDING_REMOVAL);
		if (!list.isFile()) {
			return 0;
		}
		final List<String> paths = new ArrayList<>();
		try {
			for (final String line : new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).split("\n")) {
				if (!line.trim().isEmpty()) {
					paths.add(line.trim());
				}
			}
		}
		catch (final IOException e) {
			return 0;
		}
		final DataManifest installed = DataManifest.read(dataDir);
		// A manifest of format 2 or later means a newer package now occupies the folder. Its files
		// are left alone, and only the outdated list is dropped.
		if ((installed != null) && !installed.isPointer() && (installed.format >= KNOWN_FORMAT)) {
			// A recorded package is installed: the list of the previous package
			// is stale, only the list itself has to go.
			list.delete();
			return 0;
		}
		logListener.accept("finishing an interrupted removal of the old package");
		return removeListed(dataDir, paths, logListener);
	}

	public static int removePackageFiles(final File dataDir, final List<String> relativePaths, final Consumer<String> logListener) {
		synchronized (REMOVAL_LOCK) {
			return removeListed(dataDir, relativePaths, logListener);
		}
	}

	/**
	 * Like {@link #removePackageFiles} with logging to standard error.
	 */
	public static int removePackageFiles(final File dataDir, final List<String> relativePaths) {
		return removePackageFiles(dataDir, relativePaths, DataManifest::printRemovalNotice);
	}

	/** Finishes an interrupted removal without an abort condition. */
	public static int resumePackageRemoval(final File dataDir, final Consumer<String> logListener) {
		return resumePackageRemoval(dataDir, logListener, () -> false);
	}

	/**
	 * Finishes an interrupted removal under the removal lock, unless
	 * {@code isAborted} reports true once the lock is held.
	 */
	public static int resumePackageRemoval(final File dataDir, final Consumer<String> logListener,
			final java.util.function.BooleanSupplier isAborted) {
		synchronized (REMOVAL_LOCK) {
			// The abort check runs only after the lock is held, so a caller that waited behind
			// another removal can still give up.
			if (isAborted.getAsBoolean()) {
				return 0;
			}
			return resumeListed(dataDir, logListener);
		}
	}

	/**
	 * Finishes an interrupted removal on a daemon thread if a removal list
	 * exists; {@link #awaitRemoval()} waits for it.
	 */
	public static void resumePackageRemovalInBackground(final File dataDir, final Consumer<String> logListener,
			final java.util.function.BooleanSupplier isAborted) {
		// This is only a cheap early exit. resumeListed checks for the list again under the lock.
		if (!new File(dataDir, PENDING_REMOVAL).isFile()) {
			return;
		}
		PENDING_REMOVALS.incrementAndGet();
		final Thread thread = new Thread(() -> {
			try {
				resumePackageRemoval(dataDir, logListener, isAborted);
			} finally {
				synchronized (REMOVAL_LOCK) {
					PENDING_REMOVALS.decrementAndGet();
					REMOVAL_LOCK.notifyAll();
				}
			}
		}, "PackageRemoval");
		// As a daemon, the thread does not keep the JVM alive. A removal cut short at exit leaves
		// its list behind and resumes on the next call.
		thread.setDaemon(true);
		thread.start();
	}

	/** Returns once no old package is being removed, immediately if none is. */
	public static void awaitRemoval() {
		synchronized (REMOVAL_LOCK) {
			// Waits for background removals that were started but may not hold the lock yet.
			boolean interrupted = false;
			while (PENDING_REMOVALS.get() > 0) {
				try {
					REMOVAL_LOCK.wait();
				} catch (final InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Reads stage rules in {@code name=number,name=number} form. Missing
	 * or malformed entries are skipped.
	 */
	public static Map<String,Integer> rules(final String value) {
		final Map<String,Integer> result = new LinkedHashMap<>();
		// The value must not be null. An empty string gives an empty map.
		for (final String entry : value.split(",")) {
			final int equals = entry.indexOf('=');
			// Entries with no '=' or with an empty name are skipped.
			if (equals <= 0) {
				continue;
			}
			// Non-numeric or negative versions are skipped, so "game=4,ui=x" yields {game=4}. A
			// repeated name keeps its last value.
			final int stage = number(entry.substring(equals + 1), -1);
			if (stage >= 0) {
				result.put(entry.substring(0, equals).trim(), stage);
			}
		}
		return Collections.unmodifiableMap(result);
	}

	/** Reads the manifest, else the legacy marker, from a data directory; {@code null} if neither exists. */
	public static DataManifest read(final File dataDir) {
		// The manifest wins over the legacy marker when both exist.
		final File manifest = new File(dataDir, MANIFEST);
		try {
			if (manifest.isFile()) {
				try (InputStream in = new FileInputStream(manifest)) {
					return parse(in, false);
				}
			}
			final File legacyMarker = new File(dataDir, "w3-datapacker.txt");
			if (legacyMarker.isFile()) {
				try (InputStream in = new FileInputStream(legacyMarker)) {
					return parse(in, true);
				}
			}
		} catch (final IOException e) {
			// An unreadable manifest counts as missing.
		}
		return null;
	}

	/**
	 * Returns the file paths relative to the given data directory listed in
	 * a package's file list.
	 */
	public static List<String> listedFiles(final File dataDir) {
		final List<String> files = new ArrayList<>();
		final DataManifest manifest = read(dataDir);
		// Pointers, legacy packages and folders without a manifest list no files.
		if ((manifest == null) || manifest.isPointer() || (manifest.format < KNOWN_FORMAT)) {
			return files;
		}
		final String list;
		try {
			list = new String(Files.readAllBytes(new File(dataDir, FILE_LIST).toPath()), StandardCharsets.UTF_8);
		} catch (final IOException e) {
			return files;
		}
		for (final String line : list.split("\n")) {
			final String fileLine = line.trim();
			final int sizeAt = fileLine.lastIndexOf(' ');
			final int nameAt = (sizeAt > 0) ? fileLine.lastIndexOf(' ', sizeAt - 1) : -1;
			// Empty or malformed lines are skipped. The list checksum is not verified here.
			if (nameAt > 0) {
				files.add(fileLine.substring(0, nameAt));
			}
		}
		return files;
	}

	public static DataManifest parse(final InputStream in, final boolean markerStyle) throws IOException {
		final Map<String,String> fields = new LinkedHashMap<>();
		// Closing the reader also closes the caller's stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				final int equals = line.indexOf('=');
				// Lines without '=' or with an empty key are ignored. Keys and values are trimmed.
				if (equals > 0) {
					final String key = line.substring(0, equals).trim();
					// The first occurrence of a key wins, unlike rules(), where the last one does.
					if (!fields.containsKey(key)) {
						fields.put(key, line.substring(equals + 1).trim());
					}
				}
			}
		}
		return new DataManifest(fields, markerStyle);
	}

	/**
	 * Empty field means "not listed" rather than an error.
	 */
	private static List<String> list(final String value) {
		final List<String> result = new ArrayList<>();
		for (final String entry : text(value).split(",")) {
			if (!entry.trim().isEmpty()) {
				result.add(entry.trim());
			}
		}
		return result;
	}

	private static int number(final String value, final int fallback) {
		if (value == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			return fallback;
		}
	}

	private static String text(final String value) {
		return (value == null) ? "" : value;
	}
}
