package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Unpacks the engine resources shipped in the APK assets under {@code engineResources/} into the
 * {@code resources/} folder of the application folder, and keeps that folder current with the
 * installed build.
 */
final class EngineResources {

	private static final String TAG = "Zalsalix";

	/**
	 * Where the APK keeps the engine folder.
	 */
	private static final String ASSET_ROOT = "engineResources";

	/**
	 * The folder unpacked from it, in the application folder.
	 */
	static final String FOLDER = "resources";

	/**
	 * Records the build the folder was unpacked for and the files it holds.
	 */
	private static final String MANIFEST = "resources.manifest";

	/**
	 * Prefix of folders moved out of the way to be deleted.
	 */
	private static final String ASIDE_PREFIX = "resources.replaced-";

	private EngineResources() {
	}

	/**
	 * The folder Zalsalix works from: the external files directory when there is one, the internal
	 * one otherwise.
	 */
	public static File appFolder(final Context context) {
		// This is null when shared storage is not available.
		final File external = context.getExternalFilesDir(null);
		return external != null ? external : context.getFilesDir();
	}

	/**
	 * Copies every listed asset into the target folder.
	 */
	private static void copyAll(final Context context, final Set<String> assets, final File target)
			throws IOException {
		for (final String asset : assets) {
			copyAsset(context, ASSET_ROOT + '/' + asset, new File(target, asset));
		}
	}

	private static void copyAsset(final Context context, final String asset, final File target) throws IOException {
		// The result of mkdirs is ignored; a missing parent makes the FileOutputStream throw
		// instead.
		target.getParentFile().mkdirs();
		if (target.exists() && !target.canWrite()) {
			// A read-only file is removed so that it can be written again.
			target.delete();
		}
		try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
			final byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	/**
	 * Deletes a file or a folder with everything inside it.
	 *
	 * @return false if anything was left behind
	 */
	private static boolean deleteTree(final File file) {
		// A child that fails to delete does not stop the others. The folder itself then fails to
		// delete because it is not empty, and false is returned.
		boolean removed = true;
		final File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (final File child : children) {
				removed &= deleteTree(child);
			}
		}
		return file.delete() && removed;
	}

	/**
	 * Makes sure the engine folder exists, is writable and matches this build of the application.
	 <p>
	 * Files an earlier build shipped and this one does not are removed. The manifest is written last,
	 * so an interrupted update is redone in full.
	 *
	 * @throws IOException if the folder cannot be brought up to date
	 */
	public static synchronized void ensureCurrent(final Context context) throws IOException {
		// The method is synchronized because the background thread and a caller may run it at the
		// same time.
		final File app = appFolder(context);
		final File target = new File(app, FOLDER);
		final File manifest = new File(app, MANIFEST);
		final String stamp = packageStamp(context);
		final List<String> recorded = readManifest(manifest);
		// The manifest holds the stamp on its first line and one asset path on each line after it.
		// An unwritable folder is redone even when the stamp matches.
		if (recorded != null && !recorded.isEmpty() && recorded.get(0).equals(stamp) && target.isDirectory()
				&& target.canWrite()) {
			return;
		}
		final Set<String> assets = new LinkedHashSet<>();
		listAssets(context, ASSET_ROOT, "", assets);
		// Everything that was here before and no longer is has to go.
		final Set<String> stale = new LinkedHashSet<>();
		if (recorded != null) {
			// For the lines [stamp, a/x, b/y] this gives [a/x, b/y]. For an empty manifest,
			// Math.min makes the range 0 to 0.
			stale.addAll(recorded.subList(Math.min(1, recorded.size()), recorded.size()));
		} else {
			// Without a manifest the files are taken from the folder, but only inside the folders
			// this application ships.
			for (final String child : topFolders(assets)) {
				// For "units/a.mdx" only "units" is searched. A file at the top of the folder is
				// never taken as stale.
				listFiles(new File(target, child), child, stale);
			}
		}
		stale.removeAll(assets);
		// The manifest is deleted before any copying, so an interrupted run leaves none behind and
		// the next run starts again from the folder contents.
		if (manifest.exists() && !manifest.delete()) {
			throw new IOException("Unable to reset " + manifest);
		}
		if (target.exists() && !target.isDirectory()) {
			// Something other than a folder stands where the folder belongs.
			moveAside(app, target);
		}
		try {
			copyAll(context, assets, target);
		} catch (final IOException cannotOverwrite) {
			// The files could not be written in place, so the folder is replaced as a whole.
			Log.w(TAG, "Engine resources could not be written, replacing the folder", cannotOverwrite);
			moveAside(app, target);
			copyAll(context, assets, target);
			// The folder was rebuilt from the assets alone, so there is nothing stale left to
			// delete.
			stale.clear();
		}
		for (final String leftover : stale) {
			final File file = new File(target, leftover);
			// Only files are deleted. A folder that ends up empty is removed up to, but never
			// including, the target.
			if (file.isFile() && file.delete()) {
				pruneEmptyParents(file.getParentFile(), target);
			}
		}
		final List<String> whatIsHere = new ArrayList<>();
		whatIsHere.add(stamp);
		whatIsHere.addAll(assets);
		// The manifest is written to a side file and then renamed, so a half-written manifest is
		// never read as current.
		final File partial = new File(app, MANIFEST + ".part");
		Files.write(partial.toPath(), whatIsHere, StandardCharsets.UTF_8);
		if (!partial.renameTo(manifest)) {
			throw new IOException("Unable to store " + manifest);
		}
		Log.i(TAG, "Engine resources unpacked for " + stamp + ": " + assets.size() + " files, " + stale.size()
				+ " removed");
	}

	/**
	 * The engine folder, where it stands once it has been prepared.
	 */
	public static File folder(final Context context) {
		return new File(appFolder(context), FOLDER);
	}

	/**
	 * Collects the paths, relative to the asset root, of all asset files below the given asset folder.
	 */
	private static void listAssets(final Context context, final String asset, final String relativePath,
			final Set<String> files) throws IOException {
		final String[] children = context.getAssets().list(asset);
		if (children == null || children.length == 0) {
			// A path with no children is taken as a file.
			files.add(relativePath);
			return;
		}
		for (final String child : children) {
			listAssets(context, asset + '/' + child, relativePath.isEmpty() ? child : relativePath + '/' + child,
					files);
		}
	}

	private static void listFiles(final File folder, final String relativePath, final Set<String> files) {
		final File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (final File child : children) {
			final String path = relativePath.isEmpty() ? child.getName() : relativePath + '/' + child.getName();
			if (child.isDirectory()) {
				listFiles(child, path, files);
			} else {
				files.add(path);
			}
		}
	}

	private static void moveAside(final File app, final File target) throws IOException {
		// Leftovers of earlier replacements are deleted first.
		final File[] previous = app.listFiles((FilenameFilter) (dir, name) -> name.startsWith(ASIDE_PREFIX));
		if (previous != null) {
			for (final File file : previous) {
				deleteTree(file);
			}
		}
		if (!target.exists()) {
			return;
		}
		// The time in the name keeps repeated moves from colliding.
		final File aside = new File(app, ASIDE_PREFIX + System.currentTimeMillis());
		// Renaming first frees the target name at once, even if deleting leaves something behind.
		if (target.renameTo(aside)) {
			deleteTree(aside);
		} else {
			throw new IOException("Unable to replace " + target + ": the folder cannot be renamed");
		}
	}

	/**
	 * The version code, version name and last update time of the installed package.
	 */
	private static String packageStamp(final Context context) throws IOException {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// The update time makes a reinstall of the same version unpack again.
			return info.versionCode + "/" + info.versionName + "/" + info.lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException("Own package not found", e);
		}
	}

	/**
	 * Brings the engine folder up to date on a daemon thread.
	 */
	public static void prepareInBackground(final Context context) {
		final Thread thread = new Thread(() -> prepareQuietly(context), "EngineResources");
		// As a daemon the thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static void prepareQuietly(final Context context) {
		try {
			ensureCurrent(context);
		} catch (final IOException | RuntimeException e) {
			// The failure is only logged. With no manifest written, the next ensureCurrent redoes
			// the work.
			Log.w(TAG, "Engine resources are not ready yet", e);
		}
	}

	private static void pruneEmptyParents(File folder, final File boundary) {
		// The boundary itself is never deleted, and the walk stops at the first folder that is not
		// empty or cannot be removed.
		while (folder != null && !folder.equals(boundary)) {
			final String[] children = folder.list();
			if (children == null || children.length > 0 || !folder.delete()) {
				return;
			}
			folder = folder.getParentFile();
		}
	}

	private static List<String> readManifest(final File manifest) throws IOException {
		// Null means there is no manifest, which is not the same as an empty one.
		return manifest.isFile() ? Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8) : null;
	}

	/**
	 * The first path segments of the given asset paths that lie inside a folder.
	 */
	private static Set<String> topFolders(final Set<String> assets) {
		final Set<String> folders = new LinkedHashSet<>();
		for (final String asset : assets) {
			final int slash = asset.indexOf('/');
			// Requiring slash > 0 leaves out files that lie at the top level.
			if (slash > 0) {
				folders.add(asset.substring(0, slash));
			}
		}
		return folders;
	}
}
