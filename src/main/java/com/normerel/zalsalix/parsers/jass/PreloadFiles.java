package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.launcher.StorageRoot;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves preload filespecs to {@link FileHandle}s under the local
 * {@code CustomMapData/} folder.
 */
public final class PreloadFiles {
	public static final String FOLDER = "CustomMapData";

	private PreloadFiles() {
	}

	/**
	 * The file under {@code CustomMapData/} for a filespec, or {@code null} for a
	 * path that {@link #path(String)} rejects.
	 */
	public static FileHandle file(final String filespec) {
		final String relative = path(filespec);
		// Neither existence nor the folder-prefix fallback is checked here; only existing() does
		// that.
		return relative == null ? null : StorageRoot.local(FOLDER + "/" + relative);
	}

	/**
	 * Opens the file {@link #exists(String)} found.
	 *
	 * @throws IOException
	 *             when there is no such preload file.
	 */
	public static InputStream open(final String filespec) throws IOException {
		// Throws for a rejected filespec, a missing file or a directory alike.
		final FileHandle file = existing(filespec);
		if (file == null) {
			throw new IOException("No preload file: " + filespec);
		}
		return file.read();
	}

	/** Whether a preload file exists for {@code filespec}. */
	public static boolean exists(final String filespec) {
		return existing(filespec) != null;
	}

	/**
	 * The preload file for {@code filespec}, or {@code null} when there is none.
	 *
	 * <p>
	 * Checks the path as given first, then the path with a leading
	 * {@code CustomMapData/} removed (see {@link #withoutFolder}).
	 */
	private static FileHandle existing(final String filespec) {
		final String relative = path(filespec);
		if (relative == null) {
			return null;
		}
		FileHandle file = StorageRoot.local(FOLDER + "/" + relative);
		// A directory at the path does not count as a preload file.
		if (file.exists() && !file.isDirectory()) {
			return file;
		}
		// For example, "CustomMapData/save.txt" first tries CustomMapData/CustomMapData/save.txt
		// and then CustomMapData/save.txt.
		final String withoutFolder = withoutFolder(relative);
		if (withoutFolder != null) {
			file = StorageRoot.local(FOLDER + "/" + withoutFolder);
			if (file.exists() && !file.isDirectory()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * The part after a leading {@code CustomMapData/} (case-insensitive), or
	 * {@code null} when there is no such prefix or nothing follows it.
	 */
	public static String withoutFolder(final String relative) {
		// The prefix match ignores case, so "custommapdata/a" gives "a". The length check returns
		// null for "CustomMapData/" with nothing after it.
		if (!relative.regionMatches(true, 0, FOLDER + "/", 0, FOLDER.length() + 1) || relative.length() <= FOLDER.length() + 1) {
			return null;
		}
		return relative.substring(FOLDER.length() + 1);
	}

	/**
	 * The path under {@code CustomMapData/} that a filespec names, or {@code null}
	 * when it names none.
	 *
	 * @return the filespec with {@code '\\'} replaced by {@code '/'}; {@code null}
	 *         for absolute paths, paths with a drive letter or {@code ':'}, and
	 *         paths with empty, {@code "."} or {@code ".."} components.
	 */
	public static String path(final String filespec) {
		if (filespec == null) {
			return null;
		}
		// Backslashes are converted first, so every check below covers both separators;
		// "Maps\\save.txt" becomes "Maps/save.txt".
		final String relative = filespec.replace('\\', '/');
		// Absolute paths and drive letters name something outside the folder.
		if (relative.startsWith("/") || relative.contains(":")) {
			return null;
		}
		// Reject empty components and any "." or ".." so the path cannot leave the folder.
		for (String part : relative.split("/", -1)) {
			if (part.isEmpty() || part.equals("..") || part.equals(".")) {
				return null;
			}
		}
		return relative;
	}
}
