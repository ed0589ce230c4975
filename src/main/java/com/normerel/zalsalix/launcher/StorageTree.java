package com.normerel.zalsalix.launcher;

import java.io.File;

/**
 * Pure resolution of one persisted SAF tree URI into a {@code java.io.File}. Kept free of Android
 * framework calls so it can run on a plain JVM.
 */
public final class StorageTree {
	public static final String AUTHORITY_STORAGE = "com.android.externalstorage.documents";
	public static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";

	/** Why a tree URI could not be mapped to a path. */
	public enum Problem {
		/** Not produced by a storage provider this class knows how to resolve. */
		UNKNOWN_PROVIDER,
		/** Known provider, but the document id could not be mapped to a path. */
		NO_PATH,
		/** Known provider, but the document id itself is malformed or a path-traversal escape. */
		INVALID
	}

	private StorageTree() {
	}

	/**
	 * Location of a downloads document: {@code relativePath} is the parent directory relative to the
	 * primary external dir, {@code name} the leaf file name.
	 */
	public static final class Location {
		public final String relativePath;
		public final String name;

		public Location(final String relativePath, final String name) {
			this.relativePath = relativePath;
			this.name = name;
		}
	}

	/** Looks up the location of a downloads-tree {@code msd:}/{@code msf:} document id. */
	public interface DownloadsIndex {
		Location locate(String fullDocumentId);
	}

	/**
	 * Outcome of {@link #resolve}: exactly one of {@code folder} (success) or {@code problem}
	 * (failure, with the reason) is non-null.
	 */
	public static final class Result {
		public final File folder;
		public final Problem problem;

		private Result(final File folder, final Problem problem) {
			this.folder = folder;
			this.problem = problem;
		}

		/**
		 * ok() tests folder only; the private constructor, reached only through success and
		 * failure, keeps exactly one field non-null.
		 */
		public boolean ok() {
			return folder != null;
		}
	}

	private static Result success(final File folder) {
		return new Result(folder, null);
	}

	private static Result failure(final Problem problem) {
		return new Result(null, problem);
	}

	/** Convenience overload with no downloads index. */
	public static Result resolve(final String treeAuthority, final String treeDocumentId,
								 final File primaryExternalDir, final File publicDownloadsDir) {
		return resolve(treeAuthority, treeDocumentId, primaryExternalDir, publicDownloadsDir, null);
	}

	/**
	 * @param treeAuthority        authority of the picked tree URI.
	 * @param treeDocumentId       document id of the picked tree URI.
	 * @param primaryExternalDir   anchor for the storage tree, its {@code Documents} child, and
	 *                             indexed downloads locations.
	 * @param publicDownloadsDir   the public Downloads directory.
	 * @param downloads            index for {@code msd:}/{@code msf:} downloads ids; {@code null}
	 *                             leaves those ids unresolved.
	 */
	public static Result resolve(final String treeAuthority, final String treeDocumentId,
								 final File primaryExternalDir, final File publicDownloadsDir,
								 final DownloadsIndex downloads) {
		// Null or empty input is rejected as INVALID before the authority is checked, so it never
		// reports UNKNOWN_PROVIDER.
		if (treeAuthority == null || treeDocumentId == null || treeDocumentId.isEmpty()) {
			return failure(Problem.INVALID);
		}
		if (AUTHORITY_STORAGE.equals(treeAuthority)) {
			return resolveStorage(treeDocumentId, primaryExternalDir);
		}
		if (AUTHORITY_DOWNLOADS.equals(treeAuthority)) {
			return resolveDownloads(treeDocumentId, publicDownloadsDir, primaryExternalDir, downloads);
		}
		return failure(Problem.UNKNOWN_PROVIDER);
	}

	/**
	 * {@code com.android.providers.downloads.documents} id grammar:
	 * <ul>
	 *   <li>{@code downloads} — the public Downloads directory itself
	 *   <li>{@code raw:/absolute/path} — direct filesystem paths
	 *   <li>{@code msf:<id>} / {@code msd:<id>} — resolved through the {@link DownloadsIndex}
	 * </ul>
	 * Any other id yields {@link Problem#NO_PATH}.
	 */
	private static Result resolveDownloads(final String documentId, final File publicDownloadsDir,
										   final File primaryExternalDir, final DownloadsIndex downloads) {
		if ("downloads".equals(documentId)) {
			return success(publicDownloadsDir);
		}
		if (documentId.startsWith("raw:")) {
			// Strips the four-character "raw:" prefix; the rest must be an absolute path.
			final String path = documentId.substring(4);
			if (path.startsWith("/") && safe(path)) {
				return success(new File(path));
			}
			return failure(Problem.INVALID);
		}
		// msd:/msf: ids with no index also give NO_PATH.
		if (!(documentId.startsWith("msd:") || documentId.startsWith("msf:")) || downloads == null) {
			return failure(Problem.NO_PATH);
		}
		final Location location = downloads.locate(documentId);
		// The name must be a single non-empty leaf with no separator, so it cannot add directories
		// of its own.
		if (location == null || location.name == null || location.name.isEmpty()
				|| location.name.indexOf('/') >= 0 || location.name.indexOf('\\') >= 0 || !safe(location.name)) {
			return failure(Problem.NO_PATH);
		}
		// A null relative path means the file sits directly in primaryExternalDir; a leading slash
		// is rejected so the result stays anchored there.
		final String relative = location.relativePath != null ? location.relativePath : "";
		if (!safe(relative) || relative.startsWith("/")) {
			return failure(Problem.INVALID);
		}
		// The indexed relative path is anchored at the primary external dir.
		final File parent = relative.isEmpty() ? primaryExternalDir : new File(primaryExternalDir, relative);
		return success(new File(parent, location.name));
	}

	/** Storage tree ids: {@code <volume>:<relative/path>}. */
	private static Result resolveStorage(final String documentId, final File primaryExternalDir) {
		final int colon = documentId.indexOf(':');
		// Rejects ids with no colon (index -1) and ids with an empty volume (colon at index 0).
		if (colon <= 0) {
			return failure(Problem.INVALID);
		}
		final String volume = documentId.substring(0, colon);
		// Only the first colon splits, so later colons stay in the relative path:
		// "primary:Games/War3" becomes primaryExternalDir/Games/War3, and "primary:" the directory
		// itself.
		final String relative = documentId.substring(colon + 1);
		if (!safe(relative)) {
			return failure(Problem.INVALID);
		}
		// Volume names match case-insensitively; these two are checked before the slash test
		// below.
		if ("primary".equalsIgnoreCase(volume)) {
			final File parent = primaryExternalDir;
			return success(relative.isEmpty() ? parent : new File(parent, relative));
		}
		if ("home".equalsIgnoreCase(volume)) {
			// The "home" volume is the Documents directory under the primary external dir.
			final File parent = new File(primaryExternalDir, "Documents");
			return success(relative.isEmpty() ? parent : new File(parent, relative));
		}
		if (volume.indexOf('/') >= 0) {
			return failure(Problem.INVALID); // a slash in the volume id would escape /storage/
		}
		// Any other volume maps under /storage/, e.g. "SDCARD:Maps" becomes /storage/SDCARD/Maps.
		final File parent = new File("/storage/" + volume);
		return success(relative.isEmpty() ? parent : new File(parent, relative));
	}

	/** A relative path must not traverse ("..") or embed a NUL character. */
	private static boolean safe(final String relative) {
		// The -1 limit keeps trailing empty segments; only a whole ".." segment fails, so "a..b"
		// passes, and an empty string is allowed.
		for (final String segment : relative.split("/", -1)) {
			if (segment.equals("..")) {
				return false;
			}
		}
		return relative.indexOf('\0') < 0;
	}
}
