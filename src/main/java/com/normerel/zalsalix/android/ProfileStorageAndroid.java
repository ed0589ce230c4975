package com.normerel.zalsalix.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.normerel.zalsalix.launcher.CustomKeys;
import com.normerel.zalsalix.launcher.ProfileMirror;
import com.normerel.zalsalix.launcher.ProfileStorage;
import com.normerel.zalsalix.launcher.StorageRoot;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Chooses where the profiles, saves and custom keys live on Android: a shared folder on the
 *  external storage when it is wanted and access is granted, the app's private storage
 *  otherwise, and moves the files between the two. */
final class ProfileStorageAndroid {
	private static final String TAG = "ProfileStorage";
	/** Flags in the launcher settings recording how far the moves have come. */
	private static final String KEY_MOVED_OUT = "profilesMovedOut";
	private static final String KEY_MOVED_IN = "profilesMovedIn";
	private static final String KEY_PRELOAD_MOVED = "profilesPreloadMoved";
	/** Set once the background copy into the shared folder succeeded; the next start copies
	 *  again and then finishes the move. */
	private static final String KEY_MOVE_PENDING = "profilesMovePending";
	private static final String KEY_KEYS_MOVED = "profilesKeysMoved";

	/** Where the game's folders live while they can; null means on the private storage. */
	private static File active;
	/** The current storage situation: shared, private, noaccess, unwritable or failed. */
	private static String state = ""; // "" = untouched yet, else the named situation
	private static boolean moving;

	private ProfileStorageAndroid() {
	}

	/** The shared folder in use, or null while the private storage is used. */
	public static File active() {
		return active;
	}

	/** On Android 11 and later the all-files access; on earlier versions the write
	 *  permission. */
	public static boolean allFilesAccess(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			return Environment.isExternalStorageManager();
		}
		return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
			== PackageManager.PERMISSION_GRANTED;
	}

	/** Picks where the data lives — shared folder or private storage. */
	public static synchronized void init(final Context context) {
		choose(context);
		// On the private storage, bring profiles back into the list from their folders.
		if (active == null) {
			// A runtime failure while rebuilding the list is only logged, so init still finishes
			// on the private storage.
			try {
				final SharedPreferences settings = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
				final int restored = ProfileMirror.restore(new Profiles(context, settings), context.getFilesDir());
				if (restored > 0) {
					Log.w(TAG, "Brought " + restored + " profile(s) back into the list from their folders");
				}
			} catch (final RuntimeException e) {
				Log.e(TAG, "Unable to rebuild the profile list from the folders", e);
			}
		}
	}

	private static void choose(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
		// Shared storage is wanted unless it has been turned off.
		final boolean wanted = settings.getBoolean("profilesShared", true);
		final File docs = Environment.getExternalStorageDirectory();
		final File shared = ProfileStorage.sharedFolder(docs);
		// Reset first, so every early return and every failure below leaves the private storage in
		// use.
		active = null;
		StorageRoot.set(null);
		CustomKeys.setEarlierFile(null);
		try {
			final boolean granted = allFilesAccess(context);
			if (wanted && granted) {
				if (!ProfileStorage.writable(shared)) {
					state = "unwritable";
					return;
				}
				if (!settings.getBoolean(KEY_MOVED_IN, false)) {
					final File private0 = context.getFilesDir();
					// The move takes two starts. The first start copies in the background and
					// stays private. The next start, with the pending flag set, copies again to
					// pick up changes made meanwhile, then switches to the shared folder.
					if (settings.getBoolean(KEY_MOVE_PENDING, false) || ProfileStorage.hasFiles(private0)) {
						if (!settings.getBoolean(KEY_MOVE_PENDING, false)) {
							state = "private"; // copied in the background first, used from the next start
							// A second start of the copy is blocked while one runs, for example
							// when recheck() calls init again.
							if (!moving) {
								moving = true;
								background(() -> moveIn(context, settings, shared));
							}
							return;
						}
						// If the second copy fails, the pending flag stays set, so the following
						// start tries again.
						if (!copyFolders(private0, shared)) {
							state = "private";
							return;
						}
						settings.edit().putBoolean(KEY_MOVED_IN, true)
							.putBoolean(KEY_MOVE_PENDING, false).commit();
					} else {
						// With no private files there is nothing to copy, so the move counts as
						// done at once.
						settings.edit().putBoolean(KEY_MOVED_IN, true).commit();
					}
				}
				// These two repeat on every start until their own flags are set. setWanted() never
				// resets those flags.
				movePreloadFiles(context, settings, shared);
				moveCustomKeys(context, settings, shared);
				ProfileStorage.pruneEmpty(new File(shared, "Conflicts"));
				active = shared;
				StorageRoot.set(shared);
				state = "shared";
				// Bring the profiles found in the shared folder into the list, then mirror the
				// list into the folder.
				final Profiles profiles = new Profiles(context, settings);
				ProfileMirror.restore(profiles, shared);
				ProfileMirror.write(profiles, shared);
			} else {
				state = wanted ? "noaccess" : "private";
				// Carry the shared data back into the private storage once.
				if (granted && !settings.getBoolean(KEY_MOVED_OUT, false)) {
					background(() -> moveOut(context, settings, shared));
				}
			}
		} catch (final RuntimeException e) {
			// Any failure leaves the data in the private storage.
			Log.e(TAG, "Profiles stay in the private storage", e);
			active = null;
			StorageRoot.set(null);
			state = "failed";
		}
	}

	private static void background(final Runnable work) {
		final Thread mover = new Thread(() -> {
			try {
				work.run();
			} catch (final RuntimeException e) {
				Log.e(TAG, "Moving the profiles failed", e);
			}
		}, "ProfileMove");
		// A daemon thread does not keep the process alive for an unfinished copy.
		mover.setDaemon(true);
		mover.start();
	}

	/** Copies the shared folders and custom keys back into the private storage. */
	private static void moveOut(final Context context, final SharedPreferences settings, final File shared) {
		// A missing shared folder counts as a finished move.
		if (!shared.isDirectory()) {
			// Nothing to carry back.
			settings.edit().putBoolean(KEY_MOVED_OUT, true).commit();
			return;
		}
		final File private0 = context.getFilesDir();
		// Only a clean copy marks the move as done.
		if (!copyFolders(shared, private0)) return;
		final File docsKeys = new File(shared, "CustomKeys.txt");
		if (!copyKeys(docsKeys, new File(private0, "CustomKeys.txt"), new File(shared, "Conflicts"))) {
			return;
		}
		// Bring the copied profiles into the list.
		ProfileMirror.restore(new Profiles(context, settings), shared);
		settings.edit().putBoolean(KEY_MOVED_OUT, true).commit();
	}

	/** Copies the private data into the shared folder; the next start copies again and
	 *  switches to the shared folder. */
	private static void moveIn(final Context context, final SharedPreferences settings, final File shared) {
		try {
			final File private0 = context.getFilesDir();
			if (!copyFolders(private0, shared)) return;
			settings.edit().putBoolean(KEY_MOVE_PENDING, true).commit();
		} finally {
			// The flag is cleared even when the copy fails or throws, so a later choose can start
			// the move again.
			moving = false;
		}
	}

	/** Copies the private CustomMapData folder into the shared folder until it comes out
	 *  clean. */
	private static void movePreloadFiles(final Context context, final SharedPreferences settings, final File shared) {
		if (settings.getBoolean(KEY_PRELOAD_MOVED, false)) return;
		final File backup = new File(new File(shared, "Conflicts"),
			new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()));
		final ProfileStorage.Result result = ProfileStorage.copyTree(
			new File(context.getFilesDir(), "CustomMapData"),
			new File(shared, "CustomMapData"),
			new File(backup, "CustomMapData"));
		Log.i(TAG, "CustomMapData private -> " + shared + ": copied " + result.copied
			+ ", same " + result.skipped + ", kept apart " + result.conflicts
			+ ", failed " + result.failed.size());
		// Only a clean copy is not repeated.
		if (result.ok()) {
			settings.edit().putBoolean(KEY_PRELOAD_MOVED, true).commit();
		}
	}

	/** Copies the private CustomKeys.txt into the shared folder, repeated until it comes out
	 *  clean. */
	private static void moveCustomKeys(final Context context, final SharedPreferences settings, final File shared) {
		if (settings.getBoolean(KEY_KEYS_MOVED, false)) return;
		final File private0 = new File(context.getFilesDir(), "CustomKeys.txt");
		if (copyKeys(private0, new File(shared, "CustomKeys.txt"), new File(shared, "Conflicts"))) {
			settings.edit().putBoolean(KEY_KEYS_MOVED, true).commit();
		} else {
			// Until the copy has succeeded, the private file is still known to the keys.
			CustomKeys.setEarlierFile(private0);
		}
	}

	/** Copies CustomKeys.txt, keeping a set-aside copy under the conflicts folder. */
	private static boolean copyKeys(final File source, final File target, final File conflicts) {
		final File backup = new File(new File(conflicts,
			new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())),
			"CustomKeys.txt");
		final ProfileStorage.Result result = ProfileStorage.copyOne(source, target, backup);
		Log.i(TAG, "CustomKeys.txt " + source + " -> " + target + ": copied " + result.copied
			+ ", same " + result.skipped + ", kept apart " + result.conflicts
			+ ", failed " + result.failed.size());
		return result.ok();
	}

	/** Copies every data folder, keeping set-aside copies under the target's conflicts
	 *  folder; true when all came out clean. */
	private static boolean copyFolders(final File from, final File to) {
		// Each run gets its own timestamped conflicts folder at one-second resolution. Two runs
		// within the same second share it.
		final File conflicts = new File(new File(to, "Conflicts"),
			new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()));
		boolean clean = true;
		for (final String folder : ProfileStorage.FOLDERS) {
			final ProfileStorage.Result result = ProfileStorage.copyTree(
				new File(from, folder), new File(to, folder), new File(conflicts, folder));
			Log.i(TAG, folder + " " + from + " -> " + to
				+ ": copied " + result.copied
				+ ", same " + result.skipped
				+ ", kept apart " + result.conflicts
				+ ", failed " + result.failed.size()
				+ ", unverified " + result.unverified.size());
			// Every folder is copied even after one fails, and a single failure makes the whole
			// copy unclean.
			clean &= result.ok();
		}
		return clean;
	}

	/** Chooses again when the access was missing or the folder unwritable and access is now
	 *  granted. */
	public static synchronized void recheck(final Context context) {
		// Only a missing access or an unwritable folder is retried. The "private" and "failed"
		// states wait for the next init.
		if (("noaccess".equals(state) || "unwritable".equals(state)) && allFilesAccess(context)) {
			init(context);
		}
	}

	public static void setWanted(final Context context, final boolean shared) {
		// A new choice resets the moves so they run again.
		context.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
			.putBoolean("profilesShared", shared)
			.putBoolean(KEY_MOVED_IN, false)
			.putBoolean(KEY_MOVE_PENDING, false)
			.putBoolean(KEY_MOVED_OUT, false)
			.commit();
	}

	public static boolean wanted(final Context context) {
		return context.getSharedPreferences("launcher", Context.MODE_PRIVATE)
			.getBoolean("profilesShared", true);
	}

	/** Where the game records its saves: a Save folder beside the profiles. */
	public static File saves(final Context context) {
		// Saves follow the active storage and fall back to the private files folder.
		final File dir = active != null ? active : context.getFilesDir();
		return new File(dir, "Save");
	}

	/** Mirrors the current profile list into the shared folder, if it is in use. */
	public static void mirror(final Profiles profiles) {
		// The static field is read once, so a concurrent choose cannot null it between the check
		// and the write.
		final File dir = active;
		if (dir != null && profiles != null) {
			ProfileMirror.write(profiles, dir);
		}
	}

	/** The current storage situation. */
	public static String state() {
		return state;
	}
}
