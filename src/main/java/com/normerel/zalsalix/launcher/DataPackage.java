package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.datasources.GameLanguage;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A Warcraft III data zip to import. Accepted shapes: a data zip carrying a
 * {@code w3-datapacker.txt} marker, a language pack carrying a
 * {@code w3-datapacker-language.txt} marker, or a zip holding only an HD graphics set
 * ({@code _de.w3mod} or {@code _hd.w3mod}).
 *
 * <p>
 * Only regular entries are read and only under {@code root}; anything escaping it is
 * rejected, and entry data is streamed straight through a CRC check.
 *
 * <p>
 * Importing a plain data zip swaps the whole folder. Importing a graphics set or language
 * pack merges it folder for folder into an existing classic folder.
 */
public final class DataPackage implements Closeable {

	/** Marker file of a data zip. */
	public static final String MARKER = "w3-datapacker.txt";
	/** Marker file of a language pack. */
	public static final String LANGUAGE_MARKER = "w3-datapacker-language.txt";

	/** Headroom required on top of the unpacked size. */
	public static final long SPARE_BYTES = 64L << 20;

	private static final int BUFFER = 64 * 1024;
	private static final String LOCALES = "_locales";
	private static final String NOMEDIA = ".nomedia";
	private static final Pattern LANGUAGE_FOLDER = Pattern.compile("(?i)" + LOCALES + "/([a-z]{4})\\.w3mod/.+");
	/** HD graphics sets. */
	private static final String[] SET_FOLDERS = { "_de.w3mod", "_hd.w3mod" };

	public enum Problem {
		NOT_ZIP, NO_MARKER, INCOMPLETE, UNSAFE_PATH, UNSUPPORTED, NO_SPACE, DAMAGED, NO_GAME_DATA,
		NO_CLASSIC, NO_CLASSIC_LANGUAGE, NOT_WRITABLE, IO, CANCELLED
	}

	/** What went wrong, and the file or detail it concerns. */
	public static final class ImportException extends IOException {
		private static final long serialVersionUID = 1L;
		public final Problem problem;
		public final String file;

		public ImportException(final Problem problem, final String file, final Throwable cause) {
			super(problem + (file.isEmpty() ? "" : ": " + file), cause);
			this.problem = problem;
			this.file = file;
		}

		public ImportException(final Problem problem, final String file) {
			this(problem, file, null);
		}
	}

	/** Called while unpacking; byte counts are written bytes, not compressed bytes. */
	public interface Progress {
		void update(long bytesDone, long bytesTotal, int filesDone, int filesTotal);
	}

	private final ZipFile zip;
	private final ZipArchiveEntry marker;
	private final List<ZipArchiveEntry> files = new ArrayList<>();
	/** Archive folder the entries are unpacked from; "" for the archive root. */
	private final String root;

	/** Null unless the zip is a graphics set; the set folder ({@code _de.w3mod} or {@code _hd.w3mod}) otherwise. */
	public final String graphicsSet;
	/** Empty unless the zip is a language pack; the canonical language code otherwise. */
	public final String language;
	// Taken from the marker; empty without one.
	public final String tool;
	public final String gameVersion;
	public final String profile;
	public final String locale;
	/** Sum of the uncompressed entry sizes: what must fit, and how far progress runs. */
	public final long totalBytes;

	private DataPackage(final ZipFile zip) throws IOException {
		this.zip = zip;
		final List<ZipArchiveEntry> all = Collections.list(zip.getEntriesInPhysicalOrder());
		ZipArchiveEntry nested = null;
		boolean languageMarker = false;
		for (final ZipArchiveEntry entry : all) {
			final String name = entry.getName().replace('\\', '/');
			final String lower = name.toLowerCase(Locale.ROOT);
			final boolean language = lower.endsWith(LANGUAGE_MARKER);
			if (entry.isDirectory() || !(lower.endsWith(MARKER) || language)) {
				continue;
			}
			if (name.indexOf('/') == name.lastIndexOf('/') && (nested == null || name.length() < nested.getName().length())) {
				nested = entry;
				languageMarker = language;
			}
		}
		if (nested == null) {
			this.marker = null;
			this.root = setRoot(all);
			this.graphicsSet = setFolder(all, this.root);
			this.language = "";
		} else {
			this.marker = nested;
			this.graphicsSet = null;
			final String name = nested.getName().replace('\\', '/');
			this.root = name.substring(0, name.length() - (languageMarker ? LANGUAGE_MARKER : MARKER).length());
			if (!this.root.isEmpty() && !this.root.endsWith("/")) { // "foo-w3-datapacker.txt" is not inside foo/
				throw new ImportException(Problem.NO_MARKER, "");
			}
			this.language = languageMarker ? languageCode(all, this.root, name) : "";
		}
		long bytes = 0;
		for (final ZipArchiveEntry entry : all) {
			final String name = entry.getName().replace('\\', '/');
			if (entry.isDirectory()) {
				continue;
			}
			if (!name.startsWith(this.root) || !isSafe(name.substring(this.root.length()))) {
				throw new ImportException(Problem.UNSAFE_PATH, name);
			}
			if (!zip.canReadEntryData(entry)) { // compression or encryption method we cannot inflate
				throw new ImportException(Problem.UNSUPPORTED, name);
			}
			this.files.add(entry);
			bytes += Math.max(0, entry.getSize());
		}
		this.totalBytes = bytes;

		if (nested == null) {
			this.tool = "";
			this.gameVersion = "";
			this.profile = "";
			this.locale = "";
			return;
		}
		final List<String> fields = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(zip.getInputStream(nested), StandardCharsets.UTF_8))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				fields.add(line);
			}
		}
		this.tool = field(fields, "tool");
		this.gameVersion = field(fields, "gameVersion");
		this.profile = field(fields, "profile");
		this.locale = field(fields, "locale");
		if (this.tool.isEmpty() || (!this.language.isEmpty() && !this.locale.isEmpty()
				&& !this.language.equals(GameLanguage.canonical(this.locale)))) {
			throw new ImportException(Problem.NO_MARKER, "");
		}
		final String entries = field(fields, "entries");
		try {
			if (!entries.isEmpty() && Integer.parseInt(entries) != this.files.size()) {
				throw new ImportException(Problem.INCOMPLETE, this.files.size() + " / " + entries);
			}
		} catch (final NumberFormatException e) {
			throw new ImportException(Problem.NO_MARKER, "");
		}
	}

	/** Never closes {@code channel} on success: the returned package reads through it. */
	public static DataPackage open(final SeekableByteChannel channel) throws IOException {
		final ZipFile zip;
		try {
			zip = new ZipFile(channel);
		} catch (final IOException e) {
			channel.close();
			throw new ImportException(Problem.NOT_ZIP, "", e);
		}
		return open(zip);
	}

	public static DataPackage open(final File file) throws IOException {
		final ZipFile zip;
		try {
			zip = new ZipFile(file);
		} catch (final IOException e) {
			throw new ImportException(Problem.NOT_ZIP, file.getName(), e);
		}
		return open(zip);
	}

	private static DataPackage open(final ZipFile zip) throws IOException {
		try {
			return new DataPackage(zip);
		} catch (IOException | RuntimeException e) {
			zip.close();
			if (e instanceof ImportException) {
				throw (ImportException) e;
			}
			throw new ImportException(Problem.NOT_ZIP, "", e);
		}
	}

	public int fileCount() {
		return this.files.size();
	}

	/** The unpacked size plus {@link #SPARE_BYTES}. */
	public long neededBytes() {
		return this.totalBytes + SPARE_BYTES;
	}

	/** The usable space where {@code target} would go, walking up to the first existing folder. */
	public static long freeBytesFor(final File target) {
		File folder = target.getAbsoluteFile().getParentFile();
		while (folder != null && !folder.exists()) {
			folder = folder.getParentFile();
		}
		return folder == null ? 0 : folder.getUsableSpace();
	}

	private static String field(final List<String> lines, final String name) {
		for (final String line : lines) {
			final int equals = line.indexOf('=');
			if (equals > 0 && name.equalsIgnoreCase(line.substring(0, equals).trim())) {
				return line.substring(equals + 1).trim();
			}
		}
		return "";
	}

	/** {@code _de.w3mod} or {@code _hd.w3mod} when {@code path} is inside one, otherwise null. */
	private static String setFolderOf(final String path) {
		final int slash = path.indexOf('/');
		if (slash > 0) {
			final String first = path.substring(0, slash);
			for (final String set : SET_FOLDERS) {
				if (set.equalsIgnoreCase(first)) {
					return set;
				}
			}
		}
		return null;
	}

	/**
	 * {@code root} of an HD graphics-set zip: the archive root or a single top folder
	 * holding the set folders. Every file must lie inside a set folder.
	 */
	private static String setRoot(final List<ZipArchiveEntry> all) throws ImportException {
		String root = null;
		for (final ZipArchiveEntry entry : all) {
			if (entry.isDirectory()) {
				continue;
			}
			final String name = entry.getName().replace('\\', '/');
			if (root == null) {
				final int slash = name.indexOf('/');
				root = setFolderOf(name) == null && slash >= 0 ? name.substring(0, slash + 1) : "";
			}
			if (!name.startsWith(root) || setFolderOf(name.substring(root.length())) == null) {
				throw new ImportException(Problem.NO_MARKER, "");
			}
		}
		if (root == null) {
			throw new ImportException(Problem.NO_MARKER, "");
		}
		return root;
	}

	/**
	 * The {@code _de.w3mod} or {@code _hd.w3mod} that {@code root} holds: the one with a
	 * {@code .nomedia} file directly inside, otherwise the one with the most files.
	 */
	private static String setFolder(final List<ZipArchiveEntry> all, final String root) {
		final int[] counts = new int[SET_FOLDERS.length];
		for (final ZipArchiveEntry entry : all) {
			if (entry.isDirectory()) {
				continue;
			}
			final String name = entry.getName().replace('\\', '/').substring(root.length());
			final String setFolder = setFolderOf(name);
			for (int i = 0; i < SET_FOLDERS.length; i++) {
				if (SET_FOLDERS[i].equals(setFolder)) {
					if (name.substring(setFolder.length() + 1).equalsIgnoreCase(NOMEDIA)) {
						return setFolder;
					}
					counts[i]++;
				}
			}
		}
		int best = 0;
		for (int i = 1; i < counts.length; i++) {
			if (counts[i] > counts[best]) {
				best = i;
			}
		}
		return SET_FOLDERS[best];
	}

	/**
	 * The canonical code of the one {@code _locales/xxxx.w3mod} folder that every file
	 * besides the marker lies in; anything else is refused.
	 */
	private static String languageCode(final List<ZipArchiveEntry> all, final String root,
			final String marker) throws ImportException {
		String code = null;
		for (final ZipArchiveEntry entry : all) {
			final String name = entry.getName().replace('\\', '/');
			if (entry.isDirectory() || name.equals(marker)) {
				continue;
			}
			final String path = name.startsWith(root) ? name.substring(root.length()) : name;
			final Matcher matcher = LANGUAGE_FOLDER.matcher(path);
			if (!matcher.matches()) {
				throw new ImportException(Problem.NO_MARKER, "");
			}
			final String found = GameLanguage.canonical(matcher.group(1));
			if (code != null && !code.equals(found)) {
				throw new ImportException(Problem.NO_MARKER, "");
			}
			code = found;
		}
		if (code == null) {
			throw new ImportException(Problem.NO_MARKER, "");
		}
		return code;
	}

	/** Anything but a plain data zip is added alongside a classic install, never swapped in for it. */
	public boolean addsToClassic() {
		return this.graphicsSet != null || !this.language.isEmpty();
	}

	/** The set's folder without its {@code _} and {@code .w3mod} marks, in upper case. */
	public String setName() {
		if (this.graphicsSet == null) {
			return "";
		}
		final String plain = this.graphicsSet.startsWith("_") ? this.graphicsSet.substring(1) : this.graphicsSet;
		final int dot = plain.indexOf('.');
		return (dot < 0 ? plain : plain.substring(0, dot)).toUpperCase(Locale.ROOT);
	}

	/** Root-relative and safe: not empty, no leading slash, no {@code ..} part, no colon, no NUL. */
	private static boolean isSafe(final String path) {
		if (path.isEmpty() || path.startsWith("/") || path.indexOf(':') >= 0 || path.indexOf('\u0000') >= 0) {
			return false;
		}
		for (final String part : path.split("/")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces {@code target} with the contents of the package, or merges a graphics set
	 * or language pack into it.
	 *
	 * <p>
	 * Entry data is streamed to disk and CRC-checked as it goes; a mismatch is refused
	 * before the swap.
	 *
	 * <p>
	 * The existing folder is kept until the new one is complete, then moved aside and
	 * deleted.
	 *
	 * @throws ImportException for anything wrong with the archive. Cancelling is a
	 *                         {@link Problem#CANCELLED}.
	 */
	public File importInto(final File target, final Progress progress, final BooleanSupplier cancelled)
			throws ImportException {
		final File parent = target.getAbsoluteFile().getParentFile();
		parent.mkdirs();
		final File staging = new File(parent, target.getName() + ".importing");
		final File old = new File(parent, target.getName() + ".old");
		// Leftovers of an earlier run.
		deleteTree(staging);
		// A run that died between the two renames below left the data in .old.
		if (!target.exists() && old.isDirectory()) {
			old.renameTo(target);
		}
		// Sets and locales from the previous data are carried over.
		keepGraphicsSets(old, target);
		deleteTree(old);

		if (addsToClassic()) {
			return importSet(target, staging, progress, cancelled);
		}

		final long free = parent.getUsableSpace();
		if (free < neededBytes()) {
			throw new ImportException(Problem.NO_SPACE, free + " / " + neededBytes());
		}

		boolean done = false;
		try {
			unpack(staging, progress, cancelled);
			final DataFolderCheck.Kind kind = DataFolderCheck.detect(staging);
			if (kind == DataFolderCheck.Kind.NONE) {
				throw new ImportException(Problem.NO_GAME_DATA, "");
			}
			if (target.exists() && !target.renameTo(old)) {
				throw new ImportException(Problem.IO, target.getName());
			}
			if (!staging.renameTo(target)) {
				// Put the old data back rather than leave the game without any.
				old.renameTo(target);
				throw new ImportException(Problem.IO, target.getName());
			}
			done = true;
		} finally {
			if (!done) {
				deleteTree(staging);
			}
		}
		keepGraphicsSets(old, target);
		deleteTree(old);
		DataFolderCheck.forget(target);
		FolderDataSource.reindex(target);
		return target;
	}

	/**
	 * Moves a folder built beside the target (the import of an install) into its place, as
	 * {@link #importInto} does with an unpacked package: the previous data stays aside until the new
	 * data stands, and its graphics sets and locales are carried over.
	 *
	 * @throws ImportException NO_GAME_DATA when the built folder holds no game data, IO when it cannot
	 *                         be moved
	 */
	public static void commitStaged(final File staging, final File target) throws ImportException {
		final File old = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".old");
		if (DataFolderCheck.detect(staging) == DataFolderCheck.Kind.NONE) {
			throw new ImportException(Problem.NO_GAME_DATA, "");
		}
		deleteTree(old);
		if (target.exists() && !target.renameTo(old)) {
			throw new ImportException(Problem.IO, target.getName());
		}
		if (!staging.renameTo(target)) {
			// Put the old data back rather than leave the game without any.
			old.renameTo(target);
			throw new ImportException(Problem.IO, target.getName());
		}
		keepGraphicsSets(old, target);
		deleteTree(old);
		DataFolderCheck.forget(target);
		FolderDataSource.reindex(target);
	}

	/**
	 * Merges a graphics set or a language pack into the classic data in {@code target}.
	 */
	private File importSet(final File target, final File staging, final Progress progress,
			final BooleanSupplier cancelled) throws ImportException {
		// A set or language pack needs classic data to add to.
		if (DataFolderCheck.detect(target) == DataFolderCheck.Kind.NONE) {
			throw this.language.isEmpty()
					? new ImportException(Problem.NO_CLASSIC, setName())
					: new ImportException(Problem.NO_CLASSIC_LANGUAGE, this.language);
		}
		final File stagingParent = staging.getAbsoluteFile().getParentFile();
		if (!target.canWrite() || !stagingParent.canWrite()) {
			throw new ImportException(Problem.NOT_WRITABLE, target.getName());
		}
		final long free = stagingParent.getUsableSpace();
		if (free < neededBytes()) {
			throw new ImportException(Problem.NO_SPACE, free + " / " + neededBytes());
		}
		DataFolderCheck.beforeImport(target);
		final DataFolderCheck.Tally added = new DataFolderCheck.Tally();

		boolean done = false;
		try {
			unpack(staging, progress, cancelled);
			final File[] folders = staging.listFiles();
			if (folders != null) {
				for (final File folder : folders) {
					if (folder.isDirectory()) {
						final File into = existingChild(target, folder.getName());
						if (!move(folder, into, true, added)) {
							throw new ImportException(Problem.IO, folder.getName());
						}
					}
					// Loose files at the top level are left out.
				}
			}
			done = true;
		} finally {
			deleteTree(staging);
			if (!done) {
				// A partial merge leaves the folder's recorded state and index stale.
				DataFolderCheck.forget(target);
				FolderDataSource.dropIndex(target);
			}
		}
		DataFolderCheck.added(target, added);
		FolderDataSource.reindex(target);
		return target;
	}

	/**
	 * Moves the {@code _locales} and graphics-set folders of {@code old} into
	 * {@code target}, without replacing files already there.
	 */
	private static void keepGraphicsSets(final File old, final File target) {
		final File[] leftovers = old.isDirectory() && target.isDirectory() ? old.listFiles() : null;
		if (leftovers == null) {
			return;
		}
		for (final File folder : leftovers) {
			boolean keep = folder.isDirectory() && LOCALES.equalsIgnoreCase(folder.getName());
			for (final String set : SET_FOLDERS) {
				keep |= folder.isDirectory() && set.equalsIgnoreCase(folder.getName());
			}
			if (keep) {
				move(folder, existingChild(target, folder.getName()), false, null);
			}
		}
	}

	/**
	 * The child of {@code folder} named {@code name}, compared case-insensitively; a new
	 * {@link File} under {@code folder} when none matches.
	 */
	private static File existingChild(final File folder, final String name) {
		final File[] children = folder.listFiles();
		if (children != null) {
			for (final File child : children) {
				if (child.getName().equalsIgnoreCase(name)) {
					return child;
				}
			}
		}
		return new File(folder, name);
	}

	/**
	 * Moves {@code from} onto {@code to}, merging two folders that both exist:
	 * {@code File.renameTo} cannot do that. An existing file in {@code to} is replaced
	 * only when {@code replace} is set. Moves are recorded in {@code added} when given.
	 */
	private static boolean move(final File from, final File to, final boolean replace, final DataFolderCheck.Tally added) {
		if (!to.exists()) {
			final DataFolderCheck.Tally moving = added == null ? null : DataFolderCheck.tally(from, to);
			if (from.renameTo(to)) {
				if (moving != null) {
					added.add(moving);
					added.touch(to.getParentFile());
				}
				return true;
			}
			if (!from.isDirectory()) {
				return false;
			}
		}
		if (from.isDirectory() && to.isDirectory()) {
			// One failure does not stop moving the rest.
			boolean moved = true;
			final File[] children = from.listFiles();
			if (children != null) {
				for (final File child : children) {
					moved &= move(child, existingChild(to, child.getName()), replace, added);
				}
			}
			return moved;
		}
		// A folder that could not be renamed into place is created and filled one by one.
		if (from.isDirectory() && !to.exists()) {
			if (!to.mkdirs()) {
				return false;
			}
			if (added != null) {
				added.entries++;
				added.touch(to);
				added.touch(to.getParentFile());
			}
			return move(from, to, replace, added);
		}
		if (!replace || from.isDirectory() || to.isDirectory()) {
			return !replace; // leaving an existing file be is not a failure
		}
		if (added != null) {
			added.touch(to.getParentFile());
		}
		return to.delete() && from.renameTo(to);
	}

	private void unpack(final File root, final Progress progress, final BooleanSupplier cancelled)
			throws ImportException {
		final byte[] buffer = new byte[BUFFER];
		final CRC32 crc = new CRC32();
		// The marker is written last, so an unfinished import cannot look complete.
		final List<ZipArchiveEntry> ordered = new ArrayList<>(this.files);
		if (this.marker != null) {
			ordered.remove(this.marker);
			ordered.add(this.marker);
		}
		long bytes = 0;
		int count = 0;
		progress.update(0, this.totalBytes, 0, ordered.size());
		for (final ZipArchiveEntry entry : ordered) {
			final String name = entry.getName().replace('\\', '/').substring(this.root.length());
			final File file = new File(root, name);
			file.getParentFile().mkdirs();
			crc.reset();
			try (InputStream in = this.zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					if (cancelled.getAsBoolean()) {
						throw new ImportException(Problem.CANCELLED, "");
					}
					out.write(buffer, 0, read);
					crc.update(buffer, 0, read);
					bytes += read;
					progress.update(bytes, this.totalBytes, count, ordered.size());
				}
			} catch (final ImportException e) {
				throw e;
			} catch (IOException | RuntimeException e) {
				// A write error on a nearly full volume is reported as lack of space.
				if (root.getUsableSpace() < BUFFER) {
					throw new ImportException(Problem.NO_SPACE,
							root.getUsableSpace() + " / " + neededBytes(), e);
				}
				throw new ImportException(Problem.IO, name, e);
			}
			if (entry.getCrc() != -1 && crc.getValue() != entry.getCrc()) {
				throw new ImportException(Problem.DAMAGED, name);
			}
			count++;
			progress.update(bytes, this.totalBytes, count, ordered.size());
		}
	}

	public static void deleteTree(final File file) {
		// Symbolic links are removed, not followed.
		final File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
		if (children != null) {
			for (final File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

	/** Zips in {@code folder} that open as packages: data zips first, then sets and language packs, each sorted. */
	public static List<File> packagesIn(final File folder) {
		final List<File> data = new ArrayList<>();
		final List<File> sets = new ArrayList<>();
		final File[] listed = folder == null ? null : folder.listFiles();
		if (listed != null) {
			for (final File file : listed) {
				if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
					try (DataPackage candidate = open(file)) {
						(candidate.addsToClassic() ? sets : data).add(file);
					} catch (final IOException e) {
						// Not a package: skipped.
					}
				}
			}
		}
		Collections.sort(data);
		Collections.sort(sets);
		data.addAll(sets);
		return data;
	}

	@Override
	public void close() throws IOException {
		this.zip.close();
	}
}
