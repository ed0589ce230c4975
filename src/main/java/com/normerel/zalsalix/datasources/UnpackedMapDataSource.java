package com.normerel.zalsalix.datasources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * A view of an unpacked map folder inside another data source. Paths are relative to
 * the folder; listings match the folder prefix case-insensitively and with either
 * path separator.
 */
public class UnpackedMapDataSource extends SubdirDataSource {

	private final String folder;

	public UnpackedMapDataSource(DataSource source, String mapRoot) {
		// For example, "Maps\\X" becomes "Maps\\X\\". Reads go through the superclass's exact
		// concatenation, so only listings match tolerantly.
		super(source, folderOf(mapRoot));
		this.folder = folderOf(mapRoot);
	}

	private static String folderOf(String mapRoot) {
		return mapRoot.endsWith("\\") || mapRoot.endsWith("/") ? mapRoot : mapRoot + "\\";
	}

	private boolean inFolder(String path, int keyIndex) {
		int folderLength = this.folder.length();
		// This also keeps charAt below from running past the end of path.
		if (path.length() - keyIndex < folderLength) {
			return false;
		}
		for (int i = 0; i < folderLength; i++) {
			// tolerant equality: \\ and / are interchangeable, case is ignored
			if (!sameChar(path.charAt(keyIndex + i), this.folder.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	private java.util.Collection<String> parentListfile(PathFilter filter) {
		// Lists the wrapped source directly, bypassing SubdirDataSource's case-sensitive prefix
		// filter.
		return base().getListfile(filter);
	}

	private static boolean sameChar(char a, char b) {
		if (a == b) {
			return true;
		}
		boolean aSlash = a == '\\' || a == '/';
		boolean bSlash = b == '\\' || b == '/';
		if (aSlash && bSlash) {
			return true;
		}
		// case-only mismatches still match
		return Character.toLowerCase(a) == Character.toLowerCase(b);
	}

	@Override
	public Collection<String> getListfile(Predicate<String> filter) {
		int folderLength = this.folder.length();
		PathFilter pathFilter = PathFilter.of(filter);
		List<String> result = new ArrayList<>();
		for (String path : parentListfile((p, keyOffset) -> inFolder(p, keyOffset)
				&& pathFilter.test(p, keyOffset + folderLength))) {
			// Strips the matched prefix by length, whatever its case or separators.
			result.add(path.substring(folderLength));
		}
		return result;
	}

	@Override
	public Collection<String> getListfileByExtension(String extension) {
		// Routed through the tolerant listing rather than the superclass's case-sensitive one.
		return getListfile(PathFilter.endingWith(extension));
	}

	@Override
	public Collection<String> getListfile() {
		return getListfile(path -> true);
	}
}
