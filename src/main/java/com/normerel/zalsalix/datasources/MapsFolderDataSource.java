/*
 * Exposes only paths under `Maps\` by stripping that prefix, matched without regard to case or
 * slash direction, and passing the rest to a FolderDataSource rooted at the folder's "Maps"
 * subdirectory. Paths outside that prefix, or a missing folder, yield null or false instead of
 * reaching the delegate. Each call reads the volatile `maps` field once into a local, so a
 * concurrent setFolder cannot turn it null between the check and the use. getListfile adds the
 * prefix back, so listed names can be passed straight to the other methods.
 */
package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

/**
 * DataSource that has Maps prefix in its paths
 */
public class MapsFolderDataSource implements DataSource {
	/**
	 * Lowercase and backslashed, because inside() normalizes slashes and lowercases the path
	 * before comparing.
	 */
	private static final String PREFIX = "maps\\";
	/**
	 * Null when no folder was given, and it may be swapped at any time by setFolder.
	 */
	private volatile FolderDataSource maps;

	public MapsFolderDataSource(Path path) {
		this.maps = path == null ? null : new FolderDataSource(path.resolve("Maps"));
	}

	// Case-insensitively strip the `Maps\` prefix, returning null for anything
	// that is not inside Maps\.
	private static String inside(String filepath) {
		// For example, "MAPS/x/y.w3x" becomes "MAPS\x\y.w3x", which passes the lowercase check,
		// and "x\y.w3x" is returned in its original case.
		final String normalized = filepath.replace('/', '\\');
		return normalized.toLowerCase(Locale.ROOT).startsWith(PREFIX) ? normalized.substring(PREFIX.length()) : null;
	}

	@Override
	public void close() {
		final FolderDataSource folder = this.maps;
		if (folder != null) {
			folder.close();
		}
	}

	@Override
	public File fileOnDisk(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.fileOnDisk(inside);
	}

	@Override
	public File getDirectory(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.getDirectory(inside);
	}

	@Override
	public File getFile(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.getFile(inside);
	}

	@Override
	public Collection<String> getListfile() {
		final ArrayList<String> result = new ArrayList<>();
		final FolderDataSource folder = this.maps;
		if (folder != null) {
			for (String path : folder.getListfile()) {
				// Delegate entries may use forward slashes, so they are normalized here to match
				// the separators inside() produces.
				result.add("Maps\\" + path.replace('/', '\\'));
			}
		}
		return result;
	}

	@Override
	public InputStream getResourceAsStream(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.getResourceAsStream(inside);
	}

	@Override
	public boolean has(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside != null && folder != null && folder.has(inside);
	}

	@Override
	public IndependentStream.Opener opener(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.opener(inside);
	}

	@Override
	public String originOf(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.originOf(inside);
	}

	@Override
	public ByteBuffer read(String filepath) {
		final String inside = inside(filepath);
		final FolderDataSource folder = this.maps;
		return inside == null || folder == null ? null : folder.read(inside);
	}

	/**
	 * The new folder is installed before the old one is closed, and a null path leaves no folder,
	 * so every lookup returns null or false.
	 */
	public void setFolder(Path filepath) {
		final FolderDataSource oldFolder = this.maps;
		this.maps = filepath == null ? null : new FolderDataSource(filepath.resolve("Maps"));
		if (oldFolder != null) {
			oldFolder.close();
		}
	}

}
