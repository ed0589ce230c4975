/*
 * Keeps at most one running session log, held in a static field guarded by the class lock. start
 * opens a new file under the app's session-logs folder with a device and app header, remembers the
 * session listed first before that file existed, installs a crash handler once per process, and
 * starts a daemon thread that copies this process's logcat into the file. stop closes the log and
 * clears the field; the follower thread sees the change on its next line and exits. line and flush
 * take the current log under the lock and write outside it.
 */
package com.normerel.zalsalix.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.launcher.CrashReport;
import com.normerel.zalsalix.launcher.SessionLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.List;

/** Keeps this session's log on disk and remembers the previous session's. */
final class AndroidSessionLog {
    private static final String TAG = "Zalsalix";

    /**
     * The running log, or null when stopped; read and replaced only while holding the class lock.
     */
    private static SessionLog log;

    /**
     * Set by start before the new file is created, so it never names the current session.
     */
    private static File previous;

    /**
     * Static and only touched inside the synchronized start, so the crash handler is chained at
     * most once per process even across several starts.
     */
    private static boolean handlerSet;

    private AndroidSessionLog() {
    }

    public static boolean enabled(final Context context) {
        return SessionLog.isOn(folder(context));
    }

    /**
     * Copies the reference under the lock so the write itself happens without holding it.
     */
    public static void flush() {
        final SessionLog open;
        synchronized (AndroidSessionLog.class) {
            open = log;
        }
        if (open == null) {
            return;
        }
        try {
            open.flush();
        }
        catch (final IOException exception) {
            Log.w(TAG, "Unable to write the session log", exception);
        }
    }

    public static File folder(final Context context) {
        return new File(context.getFilesDir(), "session-logs");
    }

    /** The device and the app, so a report needs nothing else about either. */
    private static String header(final Context context) {
        final BuildInfo build = BuildInfo.current();
        final StringBuilder text = new StringBuilder(512)
                .append("Zalsalix session log\n")
                .append("App version: ").append(build.getVersionName()).append('\n')
                .append("Commit: ").append(build.getBuildId()).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                .append("Android: ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            final ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            // Shifting by 20 turns bytes into megabytes, e.g. 3221225472 >> 20 = 3072.
            text.append("Memory: ").append(memory.availMem >> 20).append(" MB free of ")
                .append(memory.totalMem >> 20).append(" MB, app limit ")
                .append(activityManager.getLargeMemoryClass()).append(" MB\n");
        }
        // The blank line separates the header from the copied log lines.
        return text.append('\n').toString();
    }

    /** Copies this process's logcat output into the session log until that log is replaced. */
    private static void follow(final SessionLog mine) {
        Process logcat = null;
        try {
            // Filters logcat to this process id, uses the threadtime format and merges stderr into
            // the same stream.
            logcat = new ProcessBuilder("logcat", "-v", "threadtime",
                "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(
                logcat.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    synchronized (AndroidSessionLog.class) {
                        // Ends the copy once the log has been stopped or replaced by a newer
                        // start, so an old thread never writes into a new file.
                        if (log != mine) {
                            return;
                        }
                    }
                    mine.line(line);
                    // Flushes only when no more input is buffered, so a burst of lines is written
                    // with one flush.
                    if (!lines.ready()) {
                        mine.flush();
                    }
                }
            }
        }
        catch (final IOException exception) {
            Log.w(TAG, "The session log stopped reading the app log", exception);
        }
        finally {
            if (logcat != null) {
                // Ends the logcat child process on every exit path, including a return out of the
                // loop.
                logcat.destroy();
            }
        }
    }

    public static void line(final String text) {
        final SessionLog open;
        synchronized (AndroidSessionLog.class) {
            open = log;
        }
        if (open == null) {
            return;
        }
        try {
            open.line(text);
            // Each line is flushed at once so it is on disk even if the process dies right after,
            // as in the crash handler.
            open.flush();
        }
        catch (final IOException exception) {
            Log.w(TAG, "Unable to write the session log", exception);
        }
    }

    /** The newest session log from before this session started, or null. */
    public static synchronized File previousSession() {
        return previous;
    }

    public static List<File> sessions(final Context context) {
        // Flushes first so the current session's file is complete in the listing.
        flush();
        return SessionLog.sessions(folder(context));
    }

    public static void setEnabled(final Context context, final boolean on) {
        // Stopping comes before the switch is stored and starting after it, because start returns
        // early unless enabled reads the switch as on.
        if (!on) {
            stop();
        }
        try {
            SessionLog.setOn(folder(context), on);
        }
        catch (final IOException exception) {
            Log.e(TAG, "Unable to switch the session log", exception);
        }
        if (on) {
            start(context);
        }
    }

    /** Does nothing if the log is already running or switched off. */
    public static synchronized void start(final Context context) {
        // Calling start twice, or while switched off, leaves the running state untouched.
        if (log != null || !enabled(context)) {
            return;
        }

        final File folder = folder(context);
        final List<File> sessions = SessionLog.sessions(folder);
        // Listed before begin creates this session's file, so the first entry is an earlier
        // session.
        previous = sessions.isEmpty() ? null : sessions.get(0);

        final SessionLog mine;
        try {
            mine = SessionLog.begin(folder, System.currentTimeMillis(), ZoneId.systemDefault(),
                header(context));
        }
        catch (final IOException exception) {
            Log.e(TAG, "Unable to start the session log", exception);
            return;
        }
        // Set before the follower starts, so its first identity check against log passes.
        log = mine;
        watchCrashes();

        // The thread is handed this exact log, which it compares against the field to know when to
        // stop.
        final Thread follower = new Thread(() -> follow(mine), "session-log");
        follower.setDaemon(true);
        follower.setPriority(Thread.MIN_PRIORITY);
        follower.start();
    }

    private static synchronized void stop() {
        if (log == null) {
            return;
        }
        try {
            // Clearing the field after closing lets the follower and line see that no log is open.
            log.close();
        }
        catch (final IOException exception) {
            Log.w(TAG, "Unable to close the session log", exception);
        }
        log = null;
    }

    /** Writes uncaught exceptions to the session log, then hands them to the previous handler. */
    private static void watchCrashes() {
        if (handlerSet) {
            return;
        }
        handlerSet = true;
        // Captured once, when the handler is first installed.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            try {
                // Goes through line, which flushes, so the trace is written before the previous
                // handler runs.
                line("CRASH on thread " + (thread == null ? "?" : thread.getName())
                    + "\n" + CrashReport.trace(exception));
            }
            catch (final Throwable failure) {
                // A failure while logging must not keep the exception from reaching the previous
                // handler.
                Log.e(TAG, "Unable to log the crash", failure);
            }
            if (previous != null) {
                previous.uncaughtException(thread, exception);
            }
        });
    }
}
