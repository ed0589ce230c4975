package com.normerel.zalsalix.android;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A bounded cache of copied game sounds, kept within its limit by trimming the least recently modified copies.
 */
final class SoundCache {
	/**
	 * Every file without this prefix is deleted by trim, so changing the prefix discards all
	 * earlier copies.
	 */
	private static final String COPY_PREFIX = "v3_";
	/** The limit in MB when the zalsalix.soundCacheMb property does not set one. */
	private static final long DEFAULT_LIMIT_MB = 256;
	/**
	 * Limits modification-time writes to one a minute per copy.
	 */
	private static final long TOUCH_AFTER_MILLIS = 60_000;

	/** Copies modified more recently than this are never trimmed. */
	private static final long RECENT_MILLIS = 10 * 60_000;

	/** How many bytes are copied before a trim is started in the background. */
	private static final long TRIM_AFTER_COPIED_BYTES = 48L << 20;

	/** Names of the copies in use; these are never trimmed. */
	private static final Set<String> IN_USE = ConcurrentHashMap.newKeySet();
	private static final AtomicLong COPIED_SINCE_TRIM = new AtomicLong();

	private static final AtomicBoolean TRIMMING = new AtomicBoolean();

	/** Age after which a .part file that is not in use is deleted. */
	private static final long STALE_PART_MILLIS = 60L * 60_000;
	private static final String TAG = "Zalsalix";

	private SoundCache() {
	}

	private static void trimOnThread(File root) {
		try {
			trim(root, limitBytes());
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to trim the sound cache", e);
		} finally {
			// Cleared even after a failure, so a failed trim never blocks later ones.
			TRIMMING.set(false);
		}
	}

	public static void copied(File root, long bytes) {
		// A trim starts once 48 MB has been copied since the last one began.
		if (COPIED_SINCE_TRIM.addAndGet(bytes) >= TRIM_AFTER_COPIED_BYTES) {
			trimInBackground(root);
		}
	}

	/** The file name of a sound's copy, with every character but letters, digits, '.', '_' and '-' replaced. */
	public static String copyName(String sound) {
		return COPY_PREFIX + sound.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	public static long limitBytes() {
		// The property is in MB, with a floor of 32. The default of 256 becomes 256 << 20 =
		// 268,435,456 bytes.
		return Math.max(32, Long.getLong("zalsalix.soundCacheMb", DEFAULT_LIMIT_MB)) << 20;
	}

	/** Marks a copy as recently used, updating its modification time at most once a minute. */
	public static void touch(File file) {
		if (System.currentTimeMillis() - file.lastModified() > TOUCH_AFTER_MILLIS) {
			file.setLastModified(System.currentTimeMillis());
		}
	}

	/**
	 * Deletes files that are not copies and stale .part files, then the least recently modified copies until the
	 * cache is back within the limit.
	 */
	public static void trim(File root, long limitBytes) {
		File[] entries = root.listFiles();
		if (entries == null) {
			return;
		}
		long now = System.currentTimeMillis();
		List<File> candidates = new ArrayList<>();
		long total = 0;
		int deleted = 0;
		for (File file : entries) {
			if (!file.isFile()) {
				continue;
			}
			if (!file.getName().startsWith(COPY_PREFIX)) {
				// files without the current prefix are dropped outright
				file.delete();
				continue;
			}
			if (file.getName().endsWith(".part")) {
				// A partial copy that is not in use and has not been written to for a long time is never finished.
				if (!IN_USE.contains(file.getName().substring(0, file.getName().length() - 5))
						&& now - file.lastModified() > STALE_PART_MILLIS) {
					file.delete();
				}
				continue;
			}
			total += file.length();
			candidates.add(file);
		}
		if (total <= limitBytes) {
			return;
		}
		// sorted by a snapshot of the times, which may change while sorting
		Map<File, Long> modified = new HashMap<>();
		for (File file : candidates) {
			modified.put(file, file.lastModified());
		}
		Collections.sort(candidates, Comparator.comparingLong(modified::get));
		long remaining = total;
		for (Iterator<File> i = candidates.iterator(); i.hasNext();) {
			File file = i.next();
			// The cache can stay over the limit when every remaining copy is in use or recent.
			if (remaining <= limitBytes) {
				break;
			}
			if (IN_USE.contains(file.getName()) || now - file.lastModified() < RECENT_MILLIS) {
				continue;
			}
			long length = file.length();
			if (file.delete()) {
				// Only bytes that were actually deleted are counted off.
				remaining -= length;
				deleted++;
			}
		}
		Log.i(TAG, "Sound cache: " + deleted + " copies deleted, " + (total / 1048576) + " MB -> "
				+ (remaining / 1048576) + " MB (limit " + (limitBytes / 1048576) + " MB)");
	}

	/** Trims only when no trim is already in progress. */
	public static void trimInBackground(File root) {
		if (!TRIMMING.compareAndSet(false, true)) {
			return;
		}
		// Reset before the thread starts, so bytes copied during this trim count toward the next
		// one.
		COPIED_SINCE_TRIM.set(0);
		Thread thread = new Thread(() -> trimOnThread(root), "SoundCacheTrim");
		// A daemon thread does not keep the process alive.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public static void use(File file) {
		IN_USE.add(file.getName());
	}
}
