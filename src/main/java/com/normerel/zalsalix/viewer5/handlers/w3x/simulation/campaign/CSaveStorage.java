package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.GameOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Private file storage for saves and other game data, kept below a folder per
 * player profile.
 */
public final class CSaveStorage {

	public interface Patcher {
		void patch(RandomAccessFile file) throws IOException;
	}

	public interface Reader {
		void read(DataInputStream in) throws IOException;
	}

	public interface Writer {
		void write(DataOutputStream out) throws IOException;
	}

	public static final String SAVE_EXTENSION = ".w3z";

	private static final String CURRENT_PROFILE_FALLBACK = "Player";
	private static String profile = CURRENT_PROFILE_FALLBACK;
	/**
	 * A single worker runs writes one at a time in submission order. With the core timeout below,
	 * the thread ends after 5 seconds idle and restarts on the next submit.
	 */
	private static final ThreadPoolExecutor BACKGROUND_WRITER = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), r -> new Thread(r, "SaveWriter"));
	private static Future<?> lastBackgroundWrite;

	static {
		BACKGROUND_WRITER.allowCoreThreadTimeOut(true);
	}

	private CSaveStorage() {
	}

	/**
	 * The visible file behind an object or save name: "Folder/Name" and
	 * "Folder/Name.w3z" resolve to the same file.
	 */
	private static String fileNameOf(final String name) {
		// Example: "Folder\\..\\Name.W3Z" becomes "Folder/Name.W3Z". The case-insensitive check
		// strips that ending, and the result is "Folder/Name.w3z".
		String fileName = folderOf(name);
		if (fileName.toLowerCase(Locale.ROOT).endsWith(SAVE_EXTENSION)) {
			fileName = fileName.substring(0, fileName.length() - SAVE_EXTENSION.length());
		}
		return fileName + SAVE_EXTENSION;
	}

	/**
	 * Waits for queued and in-flight background writes to reach the disk.
	 * Returns immediately once everything is written.
	 */
	public static void finishBackgroundWrites() {
		final Future<?> writing;
		synchronized (CSaveStorage.class) {
			writing = lastBackgroundWrite;
		}
		// Waiting on the last submission is enough: the single worker runs tasks in order, so once
		// it is done every earlier write is done too.
		if ((writing != null) && !writing.isDone()) {
			try {
				writing.get();
			}
			catch (final InterruptedException e) {
				// Restores the interrupt flag and returns without waiting further.
				Thread.currentThread().interrupt();
			}
			catch (final ExecutionException e) {
				Log.error(e);
			}
		}
	}

	/**
	 * Sanitizes each component of a path and joins the non-empty ones with
	 * forward slashes.
	 */
	private static String folderOf(final String name) {
		final StringBuilder out = new StringBuilder();
		// Backslashes count as separators. Components that sanitize to nothing, such as "..", are
		// dropped, so "a/../b" becomes "a/b".
		for (final String part : name.replace('\\', '/').split("/")) {
			final String component = safeName(part);
			if (!component.isEmpty()) {
				out.append((out.length() == 0) ? "" : "/").append(component);
			}
		}
		return out.toString();
	}

	/**
	 * A file in the current profile's save folder.
	 */
	public static FileHandle profileFile(final String path) {
		return StorageRoot.local("Save/" + profile + "/" + path);
	}

	/** Reads a private save file. Missing or unreadable files are treated as absent. */
	public static boolean read(final FileHandle file, final Reader reader) {
		if (!file.exists()) {
			return false;
		}
		// Returns false on any failure, but the reader may already have taken in part of the data
		// by then.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.read()))) {
			reader.read(in);
			return true;
		}
		catch (final Exception e) {
			Log.error(e);
			return false;
		}
	}

	/**
	 * Moves the finished temporary file over the real one, atomically where the
	 * file system allows it.
	 */
	public static void replaceFile(final File source, final File target) throws IOException {
		try {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		}
		catch (final AtomicMoveNotSupportedException e) {
			Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Replaces characters that are illegal in file names and strips leading dots. */
	public static String safeName(final String name) {
		// Leading dots and spaces are stripped together, so "..x" and " ..x" both become "x".
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").replaceAll("^[\\s.]+", "").trim();
	}

	/**
	 * The folder for a directory name, relative to the profile's save folder;
	 * null when nothing of the name is left after sanitizing.
	 */
	public static FileHandle saveFolder(final String name) {
		// Lookups first wait for pending writes so they see files that were queued but not yet
		// written.
		finishBackgroundWrites();
		final String folder = folderOf(name);
		return folder.isEmpty() ? null : profileFile(folder);
	}

	/** The visible save file for a save name, in its canonical full form. */
	public static FileHandle savedGame(final String saveName) {
		finishBackgroundWrites();
		return profileFile(fileNameOf(saveName));
	}

	/** The visible saves in the profile's folder, without the .w3z they are saved with. */
	public static List<String> savedGameNames() {
		finishBackgroundWrites();
		final List<String> names = new ArrayList<>();
		final FileHandle saves = profileFile("");
		if (saves.isDirectory()) {
			// Only names ending in .w3z are listed, so leftover ".tmp" files from interrupted
			// writes never show up.
			for (final FileHandle file : saves.list(SAVE_EXTENSION)) {
				names.add(file.nameWithoutExtension());
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	/** Selects the player save slot used for all subsequent visible file operations. */
	public static void setProfile(final String name) {
		final String slot = safeName(name);
		final String newProfile = slot.isEmpty() ? CURRENT_PROFILE_FALLBACK : slot;
		// Caches are cleared only on an actual switch; a name that sanitizes to empty selects the
		// fallback profile.
		if (!newProfile.equals(profile)) {
			profile = newProfile;

			/* data loaded for the previous profile no longer applies */
			CGameCache.forgetLoaded();
			CCampaignProgress.forgetLoaded();
			GameOptions.reload();
		}
	}

	/**
	 * Saves through a temporary file. A failed write removes its partial output
	 * and never deletes the previous file.
	 */
	public static boolean writeAtomically(final FileHandle file, final Writer writer, final Patcher patcher) {
		// The temporary file sits next to the target so the final move stays within one folder.
		final FileHandle temporary = file.sibling(file.name() + ".tmp");
		try {
			file.parent().mkdirs();
			try (FileOutputStream output = new FileOutputStream(temporary.file())) {
				final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(output));
				writer.write(out);
				out.flush();
				// Synced before the move so the rename can never expose a file whose data is not
				// yet on disk.
				output.getFD().sync();
			}
			if (patcher != null) {
				// The patch runs on the closed, complete file and before the move, so the visible
				// file is never seen unpatched.
				try (RandomAccessFile patchable = new RandomAccessFile(temporary.file(), "rw")) {
					patcher.patch(patchable);
					patchable.getFD().sync();
				}
			}
			replaceFile(temporary.file(), file.file());
			return true;
		}
		catch (final Exception e) {
			Log.error(e);
			if (temporary.exists()) {
				temporary.delete();
			}
			return false;
		}
	}

	/** Queues an atomic write on the single writer thread. */
	public static synchronized void writeInBackground(final FileHandle file, final Writer writer,
			final Patcher patcher) {
		// Only the newest future is kept; finishBackgroundWrites depends on the in-order single
		// worker for the older ones.
		lastBackgroundWrite = BACKGROUND_WRITER.submit(() -> writeAtomically(file, writer, patcher));
	}

	public static synchronized void writeInBackground(final FileHandle file, final Writer writer) {
		writeInBackground(file, writer, null);
	}

	/** Writes through a temporary private file without a post-write patch step. */
	public static boolean writeAtomically(final FileHandle file, final Writer writer) {
		return writeAtomically(file, writer, null);
	}
}
