/*
 * Tracks, for one map script, the first tick in the range 2 to MAX_TICK at which each type was
 * created, and shares one file in the texture cache folder with every other script. The
 * constructor loads only the lines whose key matches this script. created adds new types and marks
 * the data dirty, and flushIfDue writes at most once every three seconds. flush rewrites the whole
 * file, with this script's lines first and other scripts' lines after them. When there is no cache
 * folder, nothing is loaded or written.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.blp.TextureTranscoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers, per map script, the tick at which each type was first created, kept in a
 * cache file. Each line is "key type tick"; the key is the script's hash code and length
 * in hex.
 */
final class MapTypeUsage {
	private static final String FILE = "script-type-usage.lst";
	private static final int MAX_LINES = 3000;
	static final int MAX_TICK = 4800;
	private static final long WRITE_INTERVAL_NANOS = 3000000000L;

	private final String key;
	private final Map<War3ID, Integer> types = new LinkedHashMap<>();
	private long lastWrite = System.nanoTime();
	private boolean dirty;

	public MapTypeUsage(final String script) {
		// Scripts with equal hash code and length share a key, and so share their records.
		this.key = Integer.toHexString(script.hashCode()) + "." + Integer.toHexString(script.length());
		final File file = file();
		if (file != null && file.isFile()) {
			try {
				final String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				for (final String line : content.split("\n")) {
					final String[] parts = line.trim().split(" ");
					// Malformed lines and other scripts' lines are skipped. A read failure or an
					// unparsable id or tick clears everything loaded so far, so the records start
					// empty rather than partial.
					if (parts.length == 3 && parts[0].equals(this.key)) {
						types.put(War3ID.fromString(parts[1]), Integer.parseInt(parts[2]));
					}
				}
			}
			catch (final IOException | RuntimeException exc) {
				types.clear();
			}
		}
	}

	private static File file() {
		final File root = TextureTranscoder.cacheFolder();
		return root == null ? null : new File(root, FILE);
	}

	public void created(final War3ID type, final int tick) {
		// Only the first creation of a type counts, and ticks of 1 or less or above MAX_TICK are
		// ignored.
		if (tick <= 1 || tick > MAX_TICK || types.containsKey(type)) {
			return;
		}
		types.put(type, tick);
		dirty = true;
	}

	public void flushIfDue() {
		// A due write happens on the first call at least three seconds after the last write;
		// nanoTime differences stay correct even if the counter wraps.
		if (dirty && System.nanoTime() - lastWrite >= WRITE_INTERVAL_NANOS) {
			flush();
		}
	}

	public void flush() {
		// dirty is cleared before writing, so a failed write is not retried until a new type is
		// recorded.
		dirty = false;
		lastWrite = System.nanoTime();
		try {
			final File file = file();
			if (file == null) {
				return;
			}
			final StringBuilder content = new StringBuilder();
			int lines = 0;
			for (final Map.Entry<War3ID, Integer> entry : types.entrySet()) {
				content.append(key).append(' ').append(entry.getKey()).append(' ').append(entry.getValue())
						.append('\n');
				lines++;
			}
			if (file.isFile()) {
				final String old = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				for (final String line : old.split("\n")) {
					// This script's lines are always written and count toward MAX_LINES. Other
					// scripts' lines fill the rest, and those nearest the end of the old file are
					// the first to be dropped.
					if (lines >= MAX_LINES) {
						break;
					}
					if (line.isEmpty() || line.startsWith(key + " ")) {
						continue;
					}
					content.append(line).append('\n');
					lines++;
				}
			}
			// The content goes to a temporary file first and is then moved over the cache file, so
			// a failed write leaves the old file in place.
			final File temp = new File(file.getParentFile(), FILE + ".tmp");
			Files.write(temp.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (final IOException | RuntimeException exc) {
			Log.warn("Types a map made not kept: " + exc);
		}
	}

	/**
	 * The recorded types, ordered by the tick at which they were first created.
	 */
	public List<War3ID> typesByTick() {
		final ArrayList<Map.Entry<War3ID, Integer>> entries = new ArrayList<>(types.entrySet());
		// List.sort is stable, so types with equal ticks keep insertion order: for example, A:30,
		// B:10, C:30 gives B, A, C.
		entries.sort((a, b) -> Integer.compare(a.getValue(), b.getValue()));
		final ArrayList<War3ID> result = new ArrayList<>(entries.size());
		for (final Map.Entry<War3ID, Integer> entry : entries) {
			result.add(entry.getKey());
		}
		return result;
	}
}
