package com.normerel.zalsalix.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Spellings of a map path, including the same path under the other Android
 * shared storage roots.
 */
public final class MapFiles {

	private MapFiles() {
	}

	/**
	 * The spellings of {@code recorded} worth trying, in order: the path itself
	 * (with a {@code file:} prefix removed), then, when it starts with a known
	 * storage root, the same path under every other root.
	 */
	public static List<String> candidates(final String recorded) {
		final List<String> out = new ArrayList<>();
		// A null path throws here.
		String value = recorded.trim();
		if (value.startsWith("file://")) {
			value = value.substring("file://".length());
		}
		else if (value.startsWith("file:/")) {
			// Keep the leading slash.
			value = value.substring("file:".length());
		}
		out.add(value);
		final String[] roots = externalRoots();
		for (final String root : roots) {
			// Roots end in '/', so "/sdcardx/" never matches. Only the first matching root is
			// expanded.
			if (value.startsWith(root)) {
				for (final String alt : roots) {
					if (!alt.equals(root)) {
						// "/sdcard/Maps/a.w3x" also yields "/storage/emulated/0/Maps/a.w3x" and
						// the three other roots.
						out.add(alt + value.substring(root.length()));
					}
				}
				break;
			}
		}
		return out;
	}

	/** Paths under which Android exposes the same shared storage. */
	private static String[] externalRoots() {
		return new String[] {"/sdcard/", "/storage/emulated/0/", "/storage/self/primary/", "/mnt/sdcard/",
				"/mnt/user/0/primary/"};
	}

	/**
	 * A message naming the missing map file and whether its folder exists and
	 * can be read.
	 */
	public static String describeMissing(final String recorded) {
		// The first spelling is the recorded path with the file prefix removed.
		final File file = new File(candidates(recorded).get(0));
		final File folder = file.getParentFile();
		final boolean folderExists = (folder != null) && folder.exists();
		final boolean folderReadable = (folder != null) && folder.canRead();
		return "No map file " + file + " (folder exists " + folderExists + ", readable " + folderReadable
				+ "); on Android the shared storage needs All files access";
	}

	/** First spelling that exists on disk, or null. */
	public static File find(final String recorded) {
		for (final String candidate : candidates(recorded)) {
			final File file = new File(candidate);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	/** Whether the path is absolute or a file URL. */
	public static boolean isAbsolute(final String recorded) {
		return (recorded != null) && (recorded.startsWith("/") || recorded.startsWith("file:/"));
	}
}
