package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A snapshot of a folder: the write times of its directories plus the size and write time of its
 * listed files. The folder counts as unchanged while every recorded value still matches, and as
 * settled once its newest directory write time is at least {@link #settleMillis} old.
 */
public class FolderSignature
{
	/** How long the newest directory write time must lie in the past before the folder counts as settled. */
	public static volatile long settleMillis = 2500L;

	/**
	 * Files whose presence is tracked. A relative path matches when it equals one of these entries or
	 * ends with a slash followed by it, compared case-insensitively.
	 */
	private static final String[] OPENED_FILES = {"units/UnitData.slk", "ui/WorldEditGameStrings.txt", ".build.info"};

	/** Directory write times by relative path. */
	public final Map<String, Long> dirs = new LinkedHashMap<>();

	/** Size and write time by relative file path. */
	public final Map<String, long[]> keys = new LinkedHashMap<>();

	public static File folderOf(File root, String rel)
	{
		// An empty path is the root itself, as relative returns for the root.
		return rel.isEmpty() ? root : new File(root, rel);
	}

	public static boolean isOpenedFile(String relPath)
	{
		String lower = relPath.toLowerCase(Locale.ROOT);
		for (String marker : OPENED_FILES) {
			marker = marker.toLowerCase(Locale.ROOT);
			if (lower.equals(marker) || lower.endsWith("/" + marker)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isReadable(File file)
	{
		if (file == null || !file.isFile()) {
			return false;
		}
		// Opens the file and reads a byte, so only a file that can actually be read counts.
		try (InputStream reader = new FileInputStream(file)) {
			return reader.read() >= 0;
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * True when a record field holds no tab or line break, which would not survive the tab-separated
	 * line format.
	 */
	public static boolean plain(String value)
	{
		return value.indexOf('\t') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0;
	}

	/** Path relative to {@code root} with forward slashes, or {@code null} outside it. */
	public static String relative(File root, File file)
	{
		String top = root.getAbsolutePath();
		String path = file.getAbsolutePath();
		if (path.equals(top)) {
			return "";
		}
		// Appending the separator keeps a sibling such as "/game2" from passing as inside root
		// "/game".
		if (!path.startsWith(top + File.separator)) {
			return null;
		}
		// Skips the separator after the root, e.g. root "/g" and file "/g/ui/a.txt" give
		// "ui/a.txt".
		return path.substring(top.length() + 1).replace(File.separatorChar, '/');
	}

	/** Appends the tab-separated persistence lines, or reports an unwritable field. */
	public boolean appendTo(StringBuilder out)
	{
		for (Map.Entry<String, Long> e : dirs.entrySet()) {
			// Returns at the first key holding a tab or line break, leaving any earlier lines
			// already appended in out.
			if (!plain(e.getKey())) {
				return false;
			}
			out.append("dir\t").append(e.getValue()).append('\t').append(e.getKey()).append('\n');
		}
		for (Map.Entry<String, long[]> e : keys.entrySet()) {
			if (!plain(e.getKey())) {
				return false;
			}
			out.append("key\t").append(e.getValue()[0]).append('\t').append(e.getValue()[1]).append('\t')
					.append(e.getKey()).append('\n');
		}
		return true;
	}

	public void copyFrom(FolderSignature other)
	{
		// Merges into the existing entries without clearing them, and shares the other signature's
		// long arrays.
		dirs.putAll(other.dirs);
		keys.putAll(other.keys);
	}

	/** True once nothing under {@code root} has changed since this signature was read. */
	public boolean matches(File root)
	{
		for (Map.Entry<String, Long> e : dirs.entrySet()) {
			if (folderOf(root, e.getKey()).lastModified() != e.getValue()) {
				return false;
			}
		}
		for (Map.Entry<String, long[]> e : keys.entrySet()) {
			File file = new File(root, e.getKey());
			// A missing file reports length 0 and write time 0, so a recorded pair of zeros would
			// still match it; the read check then fails it. A file emptied to zero bytes also
			// fails, because reading returns end of stream.
			if (file.length() != e.getValue()[0] || file.lastModified() != e.getValue()[1] || !isReadable(file)) {
				return false;
			}
		}
		return true;
	}

	public long newest()
	{
		// With no directories recorded this stays 0, so settled holds for any now of at least
		// settleMillis.
		long newest = 0L;
		for (long time : dirs.values()) {
			newest = Math.max(newest, time);
		}
		return newest;
	}

	/** Reads back one {@code dir} or {@code key} record. */
	public boolean read(String[] s)
	{
		// Field order mirrors appendTo: dir, time, path and key, size, time, path. A short array
		// or a non-numeric field throws rather than returning false.
		switch (s[0]) {
			case "dir" -> {
				dirs.put(s[2], Long.parseLong(s[1]));
				return true;
			}
			case "key" -> {
				keys.put(s[3], new long[]{Long.parseLong(s[1]), Long.parseLong(s[2])});
				return true;
			}
			default -> {
				return false;
			}
		}
	}

	public boolean settled(long now)
	{
		return now - newest() >= settleMillis;
	}
}
