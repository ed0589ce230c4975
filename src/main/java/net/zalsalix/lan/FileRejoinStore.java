/*
 * Keeps one rejoin key per game as a file in one folder, named by the game id in hex with a ".key"
 * suffix, and prunes such files older than a week on construction. Every method maps an id to its
 * file through fileOf; save logs a write failure instead of throwing it.
 */
package net.zalsalix.lan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.zalsalix.lan.transport.LanLog;

/**
 * File-backed store: one key file per game under a folder the embedder
 * chooses. Keys older than a week are deleted when the store is created.
 */
public final class FileRejoinStore implements RejoinStore {
	/**
	 * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
	 */
	private static final long STALE_MS = 7L * 24 * 3600 * 1000;

	private final File folder;

	public FileRejoinStore(final File folder) {
		this.folder = folder;
		// listFiles gives null when the folder is missing, which skips pruning.
		final File[] old = folder.listFiles();
		if (old != null) {
			final long now = System.currentTimeMillis();
			for (final File f : old) {
				if (f.getName().endsWith(".key") && now - f.lastModified() > STALE_MS) {
					RejoinKey.delete(f);
				}
			}
		}
	}

	private File fileOf(final long gameId) {
		// For example, game id 255 maps to "ff.key".
		return new File(folder, Long.toHexString(gameId) + ".key");
	}

	@Override
	public RejoinKey load(final long gameId) {
		final RejoinKey key = RejoinKey.load(fileOf(gameId));
		// Discards a key whose stored game id differs from the one its file name encodes.
		return (key != null && key.gameId == gameId) ? key : null;
	}

	@Override
	public void save(final RejoinKey key) {
		try {
			// Creates the folder on demand, because the constructor does not.
			folder.mkdirs();
			key.save(fileOf(key.gameId));
		}
		catch (final IOException e) {
			LanLog.warn("cannot store the rejoin key", e);
		}
	}

	@Override
	public List<RejoinKey> all() {
		final List<RejoinKey> keys = new ArrayList<>();
		final File[] files = folder.listFiles();
		if (files != null) {
			for (final File f : files) {
				if (f.getName().endsWith(".key")) {
					// Unreadable files load as null and are skipped; unlike load(gameId), no game
					// id check is done here.
					final RejoinKey key = RejoinKey.load(f);
					if (key != null) {
						keys.add(key);
					}
				}
			}
		}
		return keys;
	}

	@Override
	public void clear(final long gameId) {
		RejoinKey.delete(fileOf(gameId));
	}
}
