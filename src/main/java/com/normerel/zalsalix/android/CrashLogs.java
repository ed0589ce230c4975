/*
 * Keeps crash logs in a folder under the app's private files, writes one when an uncaught error
 * arrives, and moves logs and reports out to other apps or to Downloads. prepare sets memory aside
 * for write to free. write then gathers the details (logcat through ownLog, renderer, graphics,
 * map, memory) and hands the text to store, which saves it and prunes older files. all, latest and
 * share work on the same private folder that CrashLogProvider serves. publish copies a report to
 * Downloads, through MediaStore from Android 10 on, and keeps three reports there. reportRequest
 * collects facts and files for a problem report, and clearLegacyCopies runs until it has once
 * succeeded, as recorded in the preferences.
 */
package com.normerel.zalsalix.android;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.launcher.CrashReport;
import com.normerel.zalsalix.launcher.ProblemReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where crash logs are kept, and how they are shared and published.
 */
final class CrashLogs {
	/**
	 * The tag on the warnings and errors this class writes to Android's log.
	 */
	private static final String TAG = "Zalsalix";

	/** How long the app log is read for at most. */
	private static final long LOGCAT_MILLIS = 5_000L;

	/** The folder in the app's private storage. */
	private static final String SHARED_FOLDER = "crash-logs";
	/**
	 * The subfolder under Downloads for published reports and under Documents for the copies
	 * clearLegacyCopies removes; publish, publishToDownloads and reportLocation all build their
	 * paths from it.
	 */
	static final String FOLDER = "Zalsalix";

	/**
	 * Only static members; never instantiated.
	 */
	private CrashLogs() {
	}

	/** Preference keys of the crash log copies which older versions made. */
	private static final String LEGACY_PREF = "crashLogs";
	/**
	 * Set to true only after a clearing that threw nothing, so later calls to clearLegacyCopies
	 * return at once.
	 */
	private static final String LEGACY_CLEARED_PREF = "legacyCrashCopiesCleared";

	/**
	 * Crash logs follow the same switch as the session log.
	 */
	public static boolean enabled(final Context context) {
		return AndroidSessionLog.enabled(context);
	}

	public static void prepare() {
		// 256 KiB; write must find this set to have anything to free, and each call replaces the
		// array.
		reserve = new byte[256 * 1024];
	}

	/**
	 * Memory held back, and released when a crash log is written, so that
	 * there is some left to build it with.
	 */
	private static volatile byte[] reserve;

	/**
	 * The recent logcat lines of this process.
	 */
	public static List<String> ownLog() {
		// Shared with the reader thread, so every access holds its lock; the reader may still add
		// lines after the join has timed out.
		final List<String> lines = new ArrayList<>();
		// A daemon thread, waited for no longer than LOGCAT_MILLIS, so that a
		// stuck logcat cannot hold up the crash log.
		final Thread reader = new Thread(() -> {
			try {
				// -d dumps and exits instead of following, -t 2000 keeps the last 2000 lines, and
				// --pid limits them to this process; error output is merged so logcat's own
				// complaints also end up in the lines.
				final Process logcat = new ProcessBuilder("logcat", "-d", "-t", "2000",
						"--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
				try (BufferedReader lineReader = new BufferedReader(
						new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = lineReader.readLine()) != null) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				}
				finally {
					// Ends the process even when reading stops with an exception.
					logcat.destroy();
				}
			}
			catch (final IOException e) {
				synchronized (lines) {
					lines.add("The app log could not be read: " + e.getMessage());
				}
			}
		}, "crash-log-reader");
		// A daemon, so a reader still running after the timeout does not keep the process alive.
		reader.setDaemon(true);
		reader.start();
		try {
			// On timeout, whatever has been read so far is returned.
			reader.join(LOGCAT_MILLIS);
		}
		catch (final InterruptedException e) {
			// Restores the interrupt flag for the caller after giving up the wait.
			Thread.currentThread().interrupt();
		}
		synchronized (lines) {
			// A copy, so lines a late reader adds do not change the list returned.
			return new ArrayList<>(lines);
		}
	}

	public static File privateFolder(final Context context) {
		// files/crash-logs; CrashLogProvider resolves names against this same folder, so both stay
		// in step.
		return new File(context.getFilesDir(), SHARED_FOLDER);
	}

	/** Every crash log, in reverse order of name. */
	public static List<File> all(final Context context) {
		final List<String> names = new ArrayList<>();
		// list() gives null when the folder is missing or unreadable; the result is then empty.
		final String[] listed = privateFolder(context).list();
		if (listed != null) {
			for (final String name : listed) {
				if (CrashReport.isCrashLog(name)) {
					names.add(name);
				}
			}
		}
		// Descending string order, e.g. "b" and "a" come out as "b", "a".
		names.sort((first, second) -> second.compareTo(first));
		final List<File> files = new ArrayList<>();
		for (final String name : names) {
			files.add(new File(privateFolder(context), name));
		}
		return files;
	}

	public static File latest(final Context context) {
		final String[] names = privateFolder(context).list();
		// Null when the folder cannot be listed or CrashReport.newest picks nothing.
		final String newest = names == null ? null : CrashReport.newest(Arrays.asList(names));
		return newest == null ? null : new File(privateFolder(context), newest);
	}

	/**
	 * Copies a report to where the user can reach it, keeping only the three
	 * reports that sort last, and returns where it went.
	 */
	public static String publish(final Context context, final File report) throws IOException {
		// From API 29 on, public storage is written through MediaStore instead of file paths.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return publishToDownloads(context, report);
		}
		final String name = report.getName();
		// With the storage permission the report goes to public Downloads/Zalsalix, otherwise to
		// the app's own external Downloads; getExternalFilesDir can return null when storage is
		// unavailable.
		final File folder = publicDownloadsWritable(context) ? publicFolder()
				: context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Fails if there is no folder, or it is not a directory and cannot be made.
		if (folder == null || !folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("No folder for the report");
		}
		// A copy with the same name overwrites the earlier one.
		Files.copy(report.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		final List<String> reports = new ArrayList<>();
		final String[] listed = folder.list();
		if (listed != null) {
			for (final String existing : listed) {
				if (ProblemReport.isReport(existing)) {
					reports.add(existing);
				}
			}
		}
		// Ascending natural order, so the first size minus three entries are deleted: with five
		// reports, indexes 0 and 1 go; with three or fewer the loop does not run. Failed deletes
		// are ignored.
		reports.sort(null);
		for (int i = 0; i < reports.size() - 3; i++) {
			new File(folder, reports.get(i)).delete();
		}
		// reportLocation applies the same permission test, so this names the folder used above.
		return reportLocation(context) + "/" + name;
	}

	/** Android 10 and newer: the report goes to Downloads through MediaStore. */
	private static String publishToDownloads(final Context context, final File report) throws IOException {
		final String name = report.getName();
		final ContentResolver resolver = context.getContentResolver();
		final Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		// The relative path, Download/Zalsalix, that MediaStore stores for the entry.
		final String folder = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER;

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
		// IS_PENDING 1 hides the entry from other apps until it is set back to 0 after the copy.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);
		final Uri file = resolver.insert(downloads, values);
		if (file == null) {
			throw new IOException("MediaStore made no file");
		}
		try {
			try (OutputStream output = resolver.openOutputStream(file)) {
				if (output == null) {
					throw new IOException("MediaStore opened no file");
				}
				Files.copy(report.toPath(), output);
			}
		}
		catch (final IOException | RuntimeException e) {
			// Removes the half-written entry.
			resolver.delete(file, null, null);
			// The original error is rethrown once the entry is deleted.
			throw e;
		}
		final ContentValues release = new ContentValues();
		release.put(MediaStore.MediaColumns.IS_PENDING, 0);
		// Clearing IS_PENDING makes the finished file visible.
		resolver.update(file, release, null, null);

		// Only the three reports that sort last are kept.
		final List<String> keptNames = new ArrayList<>();
		final List<Long> keptIds = new ArrayList<>();
		try (Cursor stored = resolver.query(downloads, new String[] {MediaStore.MediaColumns._ID,
				MediaStore.MediaColumns.DISPLAY_NAME},
				MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", new String[] {folder + "%"}, null)) {
			while (stored != null && stored.moveToNext()) {
				// Only names ProblemReport accepts count; other files there are left alone.
				if (ProblemReport.isReport(stored.getString(1))) {
					keptIds.add(stored.getLong(0));
					keptNames.add(stored.getString(1));
				}
			}
		}
		// The ids stay paired with keptNames by index, while a sorted copy picks the stale names.
		final List<String> sorted = new ArrayList<>(keptNames);
		sorted.sort(null);
		// Five reports give an excess of 2, so the two names sorting first are stale; two reports
		// give 0.
		final int excess = Math.max(0, sorted.size() - 3);
		final List<String> stale = sorted.subList(0, excess);
		for (int i = 0; i < keptNames.size(); i++) {
			// Each entry with a stale name is deleted, including several that share one name.
			if (stale.contains(keptNames.get(i))) {
				resolver.delete(ContentUris.withAppendedId(downloads, keptIds.get(i)), null, null);
			}
		}

		// MediaStore may have given the file another name; report the one it has.
		String displayed = name;
		try (Cursor filed = resolver.query(file, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
			// Keeps the requested name if the query returns no row or no name.
			if (filed != null && filed.moveToFirst() && filed.getString(0) != null) {
				displayed = filed.getString(0);
			}
		}
		return folder + "/" + displayed;
	}

	/**
	 * The folder a published report goes to, as the user would find it.
	 */
	public static String reportLocation(final Context context) {
		// The same test publish uses, so the text names the folder it wrote to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || publicDownloadsWritable(context)) {
			return Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER;
		}
		// The app's external Downloads folder, written as a file browser shows it.
		return "Android/data/" + context.getPackageName() + "/files/" + Environment.DIRECTORY_DOWNLOADS;
	}

	public static ProblemReport.Request reportRequest(final Context context) {
		final ProblemReport.Request request = new ProblemReport.Request();
		// The report's time is when the request is built.
		request.time = System.currentTimeMillis();
		final BuildInfo build = BuildInfo.current();
		request.facts.put("App version", build.getVersionName());
		request.facts.put("Commit", build.getBuildId());
		request.facts.put("Device", Build.MANUFACTURER + " " + Build.MODEL);
		request.facts.put("Android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
		request.sessionLogs.addAll(AndroidSessionLog.sessions(context));
		// The first session log which names the GPU.
		String renderer = null;
		// Stops at the first session log from which rendererFrom returns a name.
		for (final File session : request.sessionLogs) {
			try {
				renderer = CrashReport.rendererFrom(Files.readAllLines(session.toPath(), StandardCharsets.UTF_8));
			}
			catch (final IOException | RuntimeException notReadable) {
				// An unreadable log is skipped.
			}
			if (renderer != null) {
				break;
			}
		}
		// Stands in for the GPU when no session log names it.
		request.facts.put("GPU", renderer != null ? renderer : "not in the session logs (it is logged once a game runs)");
		request.facts.put("Graphics", graphics(context));
		// The fact is left out unless this property is set in the process.
		final String simThread = System.getProperty("zalsalix.simthread");
		if (simThread != null) {
			request.facts.put("Simulation thread", simThread);
		}
		request.crashLogs.addAll(all(context));
		// Script logs come from files/script-logs.
		request.scriptLogs.addAll(JassLog.logs(scriptLogFolder(context)));
		final String lastExit = ExitLogs.lastSummary(context);
		if (lastExit != null) {
			// Added only when ExitLogs has a summary.
			request.facts.put("Last abnormal process exit", lastExit);
		}
		return request;
	}

	/**
	 * The graphics settings, or null if they cannot be read.
	 */
	public static String graphics(final Context context) {
		// Any RuntimeException while reading the settings gives null, so the log is built without
		// them; the second arguments are the defaults shown when a setting is absent.
		try {
			final com.normerel.zalsalix.launcher.EngineSettings settings = new EngineSettings(context);
			return "set=" + settings.graphics("Set", "") + ", textureSize=" + settings.graphics("TextureSize", "")
					+ ", textureCompression=" + settings.graphics("TextureCompression", "") + ", renderScale="
					+ settings.graphics("RenderScale", "") + ", frameCap=" + settings.number("frameCap", 0)
					+ ", particles=" + settings.number("particles", 2) + ", unitShadows="
					+ settings.flag("unitShadows", true);
		}
		catch (final RuntimeException e) {
			return null;
		}
	}

	/**
	 * Null on a RuntimeException, so a crash log is still written without the map.
	 */
	private static String map(final AndroidLauncher launcher) {
		try {
			return launcher.currentMapFile();
		}
		catch (final RuntimeException e) {
			return null;
		}
	}

	/**
	 * Notes the memory at the crash, then returns the recent memory state.
	 */
	private static String memoryAtCrash(final Context context) {
		// Catches even errors such as running out of memory, since this runs during a crash; the
		// recent state is read either way.
		try {
			MemoryState.note(context, "crash");
		}
		catch (final Throwable e) {
			Log.w(TAG, "Unable to note the memory at the crash", e);
		}
		return MemoryState.recent(context);
	}

	public static void store(final Context context, final String name, final byte[] text) throws IOException {
		final File log = new File(privateFolder(context), name);
		// The result is ignored; if the folder is missing, the FileOutputStream below throws.
		log.getParentFile().mkdirs();
		try (OutputStream output = new FileOutputStream(log)) {
			output.write(text);
		}
		final String[] names = privateFolder(context).list();
		if (names != null) {
			// CrashReport.expired chooses the names beyond its limit of 5, and those are deleted;
			// failed deletes are ignored.
			for (final String expired : CrashReport.expired(Arrays.asList(names), 5)) {
				new File(privateFolder(context), expired).delete();
			}
		}
	}

	/**
	 * Writes a crash log for an uncaught error, if crash logs are enabled.
	 */
	public static void write(final AndroidLauncher launcher, final Thread thread, final Throwable error) {
		// Frees the reserve, so that there is memory to build the log with.
		reserve = null;
		// Everything below is inside a catch of Throwable, so nothing escapes to the crashing
		// thread's handler.
		try {
			if (!enabled(launcher)) {
				return;
			}
			final CrashReport.Details details = new CrashReport.Details();
			details.time = System.currentTimeMillis();
			// The thread may be null.
			details.thread = thread == null ? null : thread.getName();
			details.error = error;
			details.lastLogged = com.normerel.zalsalix.util.Log.getLastError();
			details.lastLoggedMessage = com.normerel.zalsalix.util.Log.getLastErrorMessage();
			// Identity check: when the last logged error is the crash itself it is dropped so it
			// is not reported twice.
			if (details.lastLogged == error) {
				details.lastLogged = null;
				details.lastLoggedMessage = null;
			}
			final BuildInfo build = BuildInfo.current();
			details.appVersion = build.getVersionName();
			details.commit = build.getCommit();
			details.device = Build.MANUFACTURER + " " + Build.MODEL;
			details.androidVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
			// May block for up to LOGCAT_MILLIS.
			details.log = ownLog();
			details.renderer = CrashReport.rendererFrom(details.log);
			details.graphics = graphics(launcher);
			details.map = map(launcher);
			details.memory = memoryAtCrash(launcher);
			// The same time and system zone feed both the file name and the text.
			store(launcher, CrashReport.fileName(details.time, ZoneId.systemDefault()),
					CrashReport.text(details, ZoneId.systemDefault()).getBytes(StandardCharsets.UTF_8));
		}
		catch (final Throwable e) {
			Log.e(TAG, "Unable to write the crash log", e);
		}
	}

	/**
	 * The folder under the app's files that holds script logs.
	 */
	private static final String SCRIPT_LOGS = "script-logs";

	public static File scriptLogFolder(final Context context) {
		return new File(context.getFilesDir(), SCRIPT_LOGS);
	}

	/**
	 * Offers a crash log or report to other apps through Android's chooser.
	 */
	public static boolean share(final Context context, final File crashLog, final String subject) {
		// The provider only serves crash log or report names that exist in the private folder.
		final Uri shared = CrashLogProvider.uri(context, crashLog.getName());
		final Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(CrashLogProvider.type(crashLog.getName()));
		send.putExtra(Intent.EXTRA_STREAM, shared);
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The ClipData carries the address so that the read grant set by
		// FLAG_GRANT_READ_URI_PERMISSION reaches the receiving app; the chooser carries the flag
		// as well.
		send.setClipData(ClipData.newRawUri(crashLog.getName(), shared));
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		final Intent chooser = Intent.createChooser(send, null);
		chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(chooser);
		// Always true; an exception from startActivity propagates instead.
		return true;
	}

	/**
	 * A debuggable build crashes on purpose when this file exists; a non-empty
	 * one makes the crash an {@link OutOfMemoryError}.
	 */
	private static final String CRASH_TEST_FILE = "crash-test";
	/**
	 * How long the test thread waits before crashing.
	 */
	private static final long CRASH_TEST_MILLIS = 8_000L;

	public static void crashIfAsked(final Context context) {
		// Only debuggable builds.
		if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			return;
		}
		final File trigger = new File(context.getFilesDir(), CRASH_TEST_FILE);
		if (!trigger.isFile()) {
			return;
		}
		// Read before the delete; any content at all, even one byte, selects an OutOfMemoryError.
		final boolean outOfMemory = trigger.length() > 0;
		// Removed first, so each trigger file causes one crash.
		trigger.delete();
		// Crashes after a delay, on a thread of its own.
		new Thread(() -> {
			try {
				Thread.sleep(CRASH_TEST_MILLIS);
			}
			catch (final InterruptedException e) {
				// An interrupt during the wait ends the thread without crashing.
				return;
			}
			if (outOfMemory) {
				// Uncaught on this thread, so it reaches whatever uncaught handler the process
				// has.
				throw new OutOfMemoryError("Test crash");
			}
			throw new Error("Test crash");
		}, CRASH_TEST_FILE).start();
	}

	private static boolean publicDownloadsWritable(final Context context) {
		// A runtime permission check on the storage write permission.
		return context.checkSelfPermission(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private static File publicFolder() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER);
	}

	/**
	 * Removes, once, the crash log copies which older versions put under
	 * Documents/Zalsalix, and drops their preference.
	 */
	public static void clearLegacyCopies(final Context context, final SharedPreferences preferences) {
		// Once the flag is set, nothing below runs.
		if (preferences.getBoolean(LEGACY_CLEARED_PREF, false)) {
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				final ContentResolver resolver = context.getContentResolver();
				final Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
				final List<Long> ids = new ArrayList<>();
				// Ids are collected first and deleted after the cursor has closed; the prefix
				// covers every entry under Documents/Zalsalix.
				try (Cursor stored = resolver.query(files, new String[] {MediaStore.MediaColumns._ID},
						MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
						new String[] {Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER + "%"}, null)) {
					while (stored != null && stored.moveToNext()) {
						ids.add(stored.getLong(0));
					}
				}
				for (final Long id : ids) {
					resolver.delete(ContentUris.withAppendedId(files, id), null, null);
				}
			}
			else {
				// Below API 29 the copies sit in the app's external Documents folder;
				// getExternalFilesDir can be null.
				final File legacy = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
				final File legacyFolder = legacy == null ? null : new File(legacy, FOLDER);
				final String[] names = legacyFolder == null ? null : legacyFolder.list();
				if (names != null) {
					for (final String name : names) {
						// Only direct children are deleted, and File.delete on the folder returns
						// false while anything remains in it.
						new File(legacyFolder, name).delete();
					}
					legacyFolder.delete();
				}
			}
		}
		catch (final RuntimeException e) {
			// Not marked as cleared, so it is tried again next time.
			Log.w(TAG, "The old crash log copies could not be removed", e);
			return;
		}
		// Drops the old key and sets the flag in one edit; apply writes it asynchronously.
		preferences.edit().remove(LEGACY_PREF).putBoolean(LEGACY_CLEARED_PREF, true).apply();
	}
}
