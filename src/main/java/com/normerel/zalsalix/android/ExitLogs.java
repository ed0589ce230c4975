package com.normerel.zalsalix.android;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.launcher.CrashReport;
import com.normerel.zalsalix.launcher.SessionLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Logs what ended the <b>previous</b> run of the app.
 * <p>
 * The system's exit history ({@link ActivityManager#getHistoricalProcessExitReasons}) is read on
 * the next start, with each exit's reason, status and, for ANRs and native crashes, a trace.
 * <p>
 * Only abnormal exits are logged, and at most one per start.
 */
final class ExitLogs
{
	/** The timestamp of the newest exit record already seen. */
	private static final String KEY_SEEN = "lastExitSeen";

	/** The summary of the most recent abnormal exit. */
	private static final String KEY_SUMMARY = "lastExitSummary";

	private static final String TAG = "Zalsalix";

	/** How many exit records are read back. */
	private static final int LOOK_BACK = 8;

	/** How long before the recorded exit a crash log counts as that crash's own. */
	private static final long OWN_LOG_MILLIS = 60_000L;

	/** The most of a trace that is kept. */
	private static final int TRACE_LIMIT = 256 * 1024;

	private static final DateTimeFormatter TIME =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

	/**
	 * Set under the class lock in recordPreviousExit, so at most one reader thread starts per
	 * process.
	 */
	private static boolean started;

	private ExitLogs() {
	}

	/**
	 * Crashes, ANRs, native deaths, signals, dependency deaths, failed starts and kills for memory
	 * or resource use always count. A self exit or an unknown or other reason counts only with a
	 * nonzero status, so exit(0) is skipped. Every other reason is never logged.
	 */
	private static boolean abnormal(ApplicationExitInfo info) {
		return switch (info.getReason()) {
			case ApplicationExitInfo.REASON_ANR,
					ApplicationExitInfo.REASON_CRASH,
					ApplicationExitInfo.REASON_CRASH_NATIVE,
					ApplicationExitInfo.REASON_DEPENDENCY_DIED,
					ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
					ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
					ApplicationExitInfo.REASON_LOW_MEMORY,
					ApplicationExitInfo.REASON_SIGNALED -> true;
			case ApplicationExitInfo.REASON_EXIT_SELF,
					ApplicationExitInfo.REASON_UNKNOWN,
					ApplicationExitInfo.REASON_OTHER -> info.getStatus() != 0;
			default -> false;
		};
	}

	private static String describe(ApplicationExitInfo info) {
		return reasonName(info.getReason()) + " (status " + info.getStatus() + ") at " +
				time(info.getTimestamp());
	}

	/** A readable name for a process importance, with its value. */
	private static String importance(int importance) {
		return switch (importance) {
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND -> "foreground (" + importance + ")";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE -> "visible (" + importance + ")";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE -> "perceptible (" + importance + ")";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE -> "service (" + importance + ")";
			case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED -> "cached (" + importance + ")";
			default -> Integer.toString(importance);
		};
	}

	/** Logs a failure instead of throwing it, since nothing else on this thread would catch it. */
	static void recordQuietly(Context context) {
		try {
			record(context);
		} catch (Throwable error) {
			Log.w(TAG, "Unable to read how the last run ended", error);
		}
	}

	/** What ended the last abnormal run, or null until one has been seen. */
	public static String lastSummary(Context context) {
		// Same "launcher" preferences file that record writes.
		return context.getSharedPreferences("launcher", Context.MODE_PRIVATE).getString(KEY_SUMMARY, null);
	}

	/** Adds the exit to the earlier session's log and notes it in the current one. */
	private static void logInSessions(ApplicationExitInfo info, String summary) {
		String line = "PROCESS EXIT " + summary + " importance=" + importance(info.getImportance()) +
				" pss=" + info.getPss() + "kB rss=" + info.getRss() + "kB" +
				" description=" + info.getDescription();
		File previous = AndroidSessionLog.previousSession();
		// The earlier log may not exist. Then the exit is only noted in the current session.
		if (previous != null && previous.isFile()) {
			try {
				SessionLog.append(previous, "\n" + line);
			} catch (IOException error) {
				Log.w(TAG, "Unable to add the exit to the earlier session log", error);
			}
		}
		AndroidSessionLog.line("The earlier session ended: " + line);
	}

	/** True when this is a crash that already wrote its own log shortly before the recorded exit. */
	private static boolean ownLogWritten(Context context, ApplicationExitInfo info) {
		// Only Java crashes are checked for a log of their own.
		if (info.getReason() != ApplicationExitInfo.REASON_CRASH) {
			return false;
		}
		File latest = CrashLogs.latest(context);
		// A log from up to a minute before the exit counts. An exit at 1_000_000 ms matches a log
		// modified at 940_000 ms or later, and an older log belongs to an earlier crash.
		return latest != null && latest.lastModified() >= info.getTimestamp() - OWN_LOG_MILLIS;
	}

	public static String reasonName(int reason) {
		return switch (reason) {
			case ApplicationExitInfo.REASON_ANR -> "ANR";
			case ApplicationExitInfo.REASON_CRASH -> "CRASH";
			case ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE";
			case ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED";
			case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE";
			case ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF";
			case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE";
			case ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY";
			case ApplicationExitInfo.REASON_OTHER -> "OTHER";
			case ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE";
			case ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED";
			case ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN";
			case ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED";
			case ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED";
			default -> "reason " + reason;
		};
	}

	private static void record(Context context) throws IOException {
		ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activities == null) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("launcher", Context.MODE_PRIVATE);
		// Before any exit has been marked seen, the whole history is only marked seen, so deaths
		// already in it are not reported on this first launch.
		boolean firstLaunch = !preferences.contains(KEY_SEEN);
		// Only records newer than this timestamp count. The default of 0 lets every record
		// through.
		long seen = preferences.getLong(KEY_SEEN, 0);
		long newest = seen;
		boolean logged = false;
		for (ApplicationExitInfo info : ApiHelpers.exitReasons(activities, context.getPackageName())) {
			if (info.getTimestamp() <= seen) {
				continue;
			}
			// The newest timestamp is taken over every unseen record, logged or not, so none of
			// them is read as new again.
			newest = Math.max(newest, info.getTimestamp());
			// At most one exit is logged per start: the first abnormal one that has no crash log
			// of its own. The rest are only marked seen.
			if (logged || firstLaunch || !abnormal(info) || ownLogWritten(context, info)) {
				continue;
			}
			String summary = describe(info);
			// Saved first and marked seen second, so a failure in between logs the same death
			// again next launch.
			preferences.edit().putString(KEY_SUMMARY, summary).apply();
			// The summary is kept even when crash logs are off. Only the report and the session
			// lines depend on the setting.
			if (CrashLogs.enabled(context)) {
				write(context, info, summary);
				logInSessions(info, summary);
			}
			logged = true;
		}
		// Written once, after all records. If writing a report throws, the whole batch stays
		// unseen and is read again next launch.
		if (newest != seen || firstLaunch) {
			preferences.edit().putLong(KEY_SEEN, newest).apply();
		}
	}

	/**
	 * Reads the exit history on a worker thread, once per process: the checks touch the
	 * filesystem and can block.
	 */
	public static synchronized void recordPreviousExit(Context context) {
		// ApplicationExitInfo exists only from API 30 (R), so older devices record nothing. Once
		// started is set, later calls return at once, even if the first read failed.
		if (started || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return;
		}
		started = true;
		// The application context outlives the caller, so the thread holds no activity.
		Context application = context.getApplicationContext();
		Thread thread = new Thread(() -> {
			recordQuietly(application);
		}, "exit-log");
		// Daemon, so this thread never keeps the process alive.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private static String time(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(TIME);
	}

	/**
	 * The trace an ANR or a native death carries, cut at {@link #TRACE_LIMIT} bytes, or null when
	 * it has none.
	 */
	private static String trace(ApplicationExitInfo info) {
		if (info.getReason() != ApplicationExitInfo.REASON_ANR &&
				info.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) {
			return null;
		}
		// A trace that cannot be read becomes the report's trace text instead of failing the
		// report.
		try (InputStream stream = info.getTraceInputStream()) {
			if (stream == null) {
				return null;
			}
			// Keeps at most 256 KiB, and the rest of a longer trace is dropped. The loop repeats
			// short reads until the buffer is full or the stream ends.
			byte[] bytes = new byte[TRACE_LIMIT];
			int read = 0;
			while (read < bytes.length) {
				int count = stream.read(bytes, read, bytes.length - read);
				if (count <= 0) {
					break;
				}
				read += count;
			}
			return CrashReport.traceText(bytes, read);
		} catch (IOException | RuntimeException error) {
			return "The trace could not be read: " + error;
		}
	}

	/** Writes a crash report for the exit. */
	private static void write(Context context, ApplicationExitInfo info, String summary) throws IOException {
		String reason = reasonName(info.getReason());
		int status = info.getStatus();
		String exitTime = time(info.getTimestamp());
		String importance = importance(info.getImportance());
		long pss = info.getPss();
		long rss = info.getRss();
		String description = info.getDescription();

		CrashReport.Details details = new CrashReport.Details();
		// Dated by the exit, not by when it was read.
		details.time = info.getTimestamp();
		BuildInfo build = BuildInfo.current();
		details.appVersion = build.getVersionName();
		details.commit = build.getCommit();
		details.device = Build.MANUFACTURER + " " + Build.MODEL;
		details.androidVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
		details.graphics = CrashLogs.graphics(context);
		details.memory = MemoryState.previous(context);
		// trim drops the final newline.
		details.exit = ("Reason: " + reason + "\n" +
				"Status or signal: " + status + "\n" +
				"Exit time: " + exitTime + "\n" +
				"Importance: " + importance + "\n" +
				"PSS: " + pss + " kB\n" +
				"RSS: " + rss + " kB\n" +
				"Description: " + description + "\n").trim();
		details.exitTrace = trace(info);
		CrashLogs.store(context, CrashReport.fileName(details.time, ZoneId.systemDefault()),
				CrashReport.text(details, ZoneId.systemDefault()).getBytes(StandardCharsets.UTF_8));
		Log.i(TAG, "Logged the earlier process exit: " + summary);
	}
}
