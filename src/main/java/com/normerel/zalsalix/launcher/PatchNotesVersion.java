package com.normerel.zalsalix.launcher;

import com.dorvarex.w3prep.FolderAccess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game version an install carries, read from the `Patch 1.NN[a]`
 * headings of its patch notes; the newest heading wins.
 */
public final class PatchNotesVersion {

	// Versions at or above this minor are shown as "1.26+"; older builds
	// show their real number.
	private static final int LAST_NOTED_MINOR = 26;
	/**
	 * Whole-line match with optional trailing space. "Patch 1.24b" gives groups "1.24b", "24" and
	 * "b".
	 */
	private static final Pattern HEADING = Pattern.compile("^Patch (1\\.(\\d+)([a-z]?))\\s*$");
	/**
	 * The same form without the "Patch " prefix, used for the seed.
	 */
	private static final Pattern VERSION = Pattern.compile("^(1\\.(\\d+)([a-z]?))$");

	/**
	 * Only these two names count for isNotes() and ofFolder(). ofInstall() also reads patch.txt.
	 */
	private static String[] files() {
		return new String[] { "patch-tft.txt", "patch-roc.txt" };
	}

	private static String[] installFiles() {
		return new String[] { "patch-tft.txt", "patch-roc.txt", "patch.txt" };
	}

	private PatchNotesVersion() {
	}

	/** Whether a file name is one of the patch notes files. */
	public static boolean isNotes(final String fileName) {
		for (final String name : files()) {
			if (name.equalsIgnoreCase(fileName)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a version is missing, empty or "unknown". */
	public static boolean isUnknown(final String version) {
		return version == null || version.isEmpty() || "unknown".equalsIgnoreCase(version);
	}

	/** The newest of the seed and the stream's patch headings; the stream
	 * is read as Latin-1, since only the ASCII headings matter. */
	public static String newest(final InputStream in, final String seed) throws IOException {
		// A seed that does not match VERSION leaves best at -1, so any heading replaces it. With
		// no heading, it is returned unchanged.
		String version = seed == null ? "" : seed;
		int best = -1;
		String letter = "";
		final Matcher seeded = VERSION.matcher(version);
		if (seeded.matches()) {
			best = Integer.parseInt(seeded.group(2));
			letter = seeded.group(3);
		}
		// Closing the reader also closes the caller's stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
			String line;
			while ((line = reader.readLine()) != null) {
				final Matcher heading = HEADING.matcher(line);
				if (!heading.matches()) {
					continue;
				}
				final int minor = Integer.parseInt(heading.group(2));
				final String suffix = heading.group(3);
				// A heading outranks the current best only when its minor
				// patch is higher, or equal with a higher letter
				// (1.24 < 1.24a < 1.24b).
				if (minor > best || minor == best && suffix.compareTo(letter) > 0) {
					best = minor;
					letter = suffix;
					version = heading.group(1);
				}
			}
		}
		return version;
	}

	public static String ofFolder(final File folder) {
		String version = "";
		// The version is carried from file to file, so the newest across all notes wins.
		for (final String name : files()) {
			final File file = new File(folder, name);
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					version = newest(in, version);
				}
				catch (final IOException ioException) {
					// an unreadable notes file is skipped
				}
			}
		}
		return shown(version);
	}

	/** The newest version in the notes at the root of an opened source. */
	public static String ofInstall(final FolderAccess folder) {
		String version = "";
		for (final String name : installFiles()) {
			try {
				final FolderAccess.Child child = folder.child(name);
				// A missing child or a folder under that name is skipped.
				if (child != null && !child.isFolder()) {
					try (InputStream in = Channels.newInputStream(folder.open(child.getName()))) {
						version = newest(in, version);
					}
				}
			}
			catch (final IOException | RuntimeException exception) {
				// what the notes do not say stays unsaid
			}
		}
		return shown(version);
	}

	/** The version for display: "1.26+" from 1.26 on, the version itself
	 * below that, and "" for null. */
	public static String shown(final String version) {
		// Reuses HEADING by adding the prefix. "1.27a" gives "1.26+", "1.24b" stays as is, and a
		// string that does not match is returned unchanged.
		final Matcher matcher = HEADING.matcher("Patch " + (version == null ? "" : version));
		if (matcher.matches() && Integer.parseInt(matcher.group(2)) >= LAST_NOTED_MINOR) {
			return "1.26+";
		}
		return version == null ? "" : version;
	}
}
