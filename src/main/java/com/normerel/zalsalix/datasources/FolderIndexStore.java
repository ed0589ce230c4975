package com.normerel.zalsalix.datasources;

import com.normerel.zalsalix.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the file lists of big folders between runs (see
 * {@link FolderDataSource}). Each folder gets its own file.
 *
 * The lists are a cache. When one cannot be read or written, only a
 * warning is logged.
 */
public final class FolderIndexStore {
	/** The lists are kept for this many folders. The rest is deleted. */
	private static final int MAX_FILES_KEPT = 8;

	/** A folder below this many files is not kept. */
	static final int MIN_FILES = 1000;

	/**
	 * A kept file with any other header is refused by load.
	 */
	private static final String HEADER = "zalsalix-folder-index 1";

	private static volatile File directory;

	private FolderIndexStore() {
	}

	/**
	 * The file with the list of a folder. It is found again from the path of
	 * the folder.
	 */
	private static File fileOf(final File folder) {
		final File directory = FolderIndexStore.directory;
		if (directory == null) {
			return null;
		}
		// Two folders whose paths hash alike share one file. The "folder" line checked in load
		// tells them apart.
		return new File(directory, "folder-index-" + Integer.toHexString(folder.getAbsolutePath().hashCode()) + ".txt");
	}

	public static boolean isUsed() {
		return directory != null;
	}

	/**
	 * Keeps the list of a folder. A folder with less than {@link #MIN_FILES}
	 * files is not kept.
	 */
	public static void keep(final File folder, final FolderSignature signature, final Collection<String> files) {
		if (directory == null || files.size() < MIN_FILES) {
			return;
		}
		/* The paths are kept with the separator of this system. */
		if (File.separatorChar == '/') {
			save(folder, signature, files);
		}
		else {
			final List<String> nativePaths = new ArrayList<>(files.size());
			for (String file : files) {
				nativePaths.add(file.replace('/', File.separatorChar));
			}
			save(folder, signature, nativePaths);
		}
	}

	/**
	 * A kept list. {@link #files} holds the paths of the files of the folder.
	 */
	static final class Kept {
		/** The signature the list was kept with. */
		final FolderSignature signature = new FolderSignature();
		/** The paths of the files, in the kept order. */
		final ArrayList<String> files = new ArrayList<>();
	}

	/**
	 * Reads the kept list of a folder. The folder has to be unchanged since
	 * it was kept, otherwise null is returned.
	 */
	public static Kept load(final File folder) {
		final File file = fileOf(folder);
		if (file == null || !file.isFile()) {
			return null;
		}
		final Kept kept = new Kept();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8), 1 << 16)) {
			// A file for another folder, or of another format, is refused.
			if (!HEADER.equals(reader.readLine()) || !("folder\t" + folder.getAbsolutePath()).equals(reader.readLine())) {
				return null;
			}
			String line;
			int countedFiles = -1;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("files\t")) {
					countedFiles = Integer.parseInt(line.substring("files\t".length()));
					break;
				}
				// The -1 limit keeps trailing empty fields for the signature to check.
				final String[] parts = line.split("\t", -1);
				if (!kept.signature.read(parts)) {
					// One unknown signature line rejects the whole list.
					return null;
				}
			}
			if (countedFiles < 0) {
				return null;
			}
			kept.files.ensureCapacity(countedFiles);
			boolean closed = false;
			String path;
			while ((path = reader.readLine()) != null) {
				if (path.equals("end")) {
					closed = true;
					break;
				}
				kept.files.add(path);
			}
			// Both the "end" line and the count have to match, so a cut-off file is refused.
			if (!closed || kept.files.size() != countedFiles) {
				return null;
			}
			if (!kept.signature.matches(folder)) {
				return null;
			}
			return kept;
		}
		catch (final IOException | RuntimeException e) {
			Log.warn("The folder index cannot be read: " + e);
			return null;
		}
	}

	/**
	 * Throws away the kept list of the folder.
	 */
	public static void remove(final File folder) {
		final File file = fileOf(folder);
		if (file == null || !file.isFile()) {
			return;
		}
		if (!file.delete()) {
			Log.warn("The folder index cannot be removed: " + file);
		}
	}

	/**
	 * Writes the list. The folder signature is put into the file so a kept
	 * list can be checked without a walk of the folder.
	 */
	public static void save(final File folder, final FolderSignature signature,
			final Collection<String> files) {
		final File file = fileOf(folder);
		if (file == null || files.size() < MIN_FILES) {
			return;
		}
		// The size is a guess of 48 chars per path, plus 4096 for the header and signature.
		final StringBuilder builder = new StringBuilder(files.size() * 48 + 4096);
		builder.append(HEADER).append('\n');
		builder.append("folder\t").append(folder.getAbsolutePath()).append('\n');
		if (!FolderSignature.plain(folder.getAbsolutePath())) {
			return;
		}
		// Nothing is written when the signature cannot be written out.
		if (!signature.appendTo(builder)) {
			return;
		}
		builder.append("files\t").append(files.size()).append('\n');
		for (String path : files) {
			if (!FolderSignature.plain(path)) {
				/* A path that is not plain cannot be kept. */
				return;
			}
			builder.append(path).append('\n');
		}
		builder.append("end\n");
		// The list is written to a temp file first, so a failed write leaves the earlier list file
		// untouched.
		final File temp = new File(file.getParentFile(), file.getName() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			Files.write(temp.toPath(), builder.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			trim(file);
		}
		catch (final IOException e) {
			Log.warn("The folder index cannot be written: " + e);
		}
	}

	/**
	 * Deletes the oldest files when there are too many files of indexes.
	 */
	private static void trim(final File justWritten) {
		// Only files named like index files count.
		final File[] indexes = justWritten.getParentFile().listFiles((dir, name) -> name.startsWith("folder-index-") && name.endsWith(".txt"));
		if (indexes == null || indexes.length <= MAX_FILES_KEPT) {
			return;
		}
		// Oldest mtime first. With 10 files, the 2 oldest go, except the one just written.
		Arrays.sort(indexes, Comparator.comparingLong(File::lastModified));
		for (int i = 0; i < indexes.length - MAX_FILES_KEPT; i++) {
			if (!indexes[i].equals(justWritten)) {
				indexes[i].delete();
			}
		}
	}

	/**
	 * Sets the directory the lists are kept in; null turns the lists off.
	 */
	public static void use(final File directory) {
		// Volatile, so other threads see the change.
		FolderIndexStore.directory = directory;
	}
}
