/*
 * Sets up crash reporting as a side effect of the provider's creation, which Android performs when
 * the process starts. onCreate allocates the memory reserve, wraps any earlier default handler and
 * starts a daemon thread. That thread posts GL checks to the game's render thread, and those
 * checks feed the shared bounded GL_ERRORS queue. The crash handler reads that queue in write().
 * The query and update methods do nothing, so the class exposes no data.
 */
package com.normerel.zalsalix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Debug;
import android.util.Log;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Crash capture: installs a process-wide uncaught-exception handler that
 * writes the throwable, heap and native memory numbers, the current screen,
 * the recent GL errors and a logcat tail for this process to one timestamped
 * text file under getFilesDir()/crash. A reserve of memory is held until a
 * crash so the report can still be built. It also polls for GL errors once a
 * second.
 */
public final class DebugCrashLog extends ContentProvider {
	private static final String TAG = "ZalsalixCrash";
	private static final int LOG_LINES = 2000;
	/** Held back on the Java heap until a crash so the report survives. */
	private static final int RESERVE_SIZE = 512 * 1024;
	/**
	 * Static, so a single reserve serves the whole process. The crash handler drops it before
	 * write() allocates anything.
	 */
	private static byte[] reserve;

	/** How often the GL error queue is polled. */
	private static final long GL_CHECK_MILLIS = 1000L;
	private static final int GL_ERRORS_KEPT = 50;
	private static final ArrayDeque<String> GL_ERRORS = new ArrayDeque<>();
	/**
	 * True while a posted check has not yet run, so at most one check waits in the render queue
	 * even if that thread stalls.
	 */
	private static final AtomicBoolean GL_CHECK_PENDING = new AtomicBoolean();
	/**
	 * Identity hash of the last Gdx.app seen. It starts at 0, which is also what
	 * System.identityHashCode(null) returns, so having no app at all does not count as a change.
	 */
	private static int checkedApp = 0;

	@Override
	public boolean onCreate() {
		final File crashDir = new File(getContext().getFilesDir(), "crash");
		reserve = new byte[RESERVE_SIZE];
		// The earlier handler is called after the report is written so its normal handling, such
		// as ending the process, still happens.
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			reserve = null; // give the report builder heap to allocate
			try {
				write(crashDir, thread, error);
			} catch (Throwable writeError) {
				Log.e(TAG, "Unable to write the crash report", writeError);
			}
			if (previous != null) {
				previous.uncaughtException(thread, error);
			}
		});
		startGlErrorCheck();
		return true;
	}

	/** Polls glGetError on the render thread once a second. */
	private static void startGlErrorCheck() {
		final Thread checker = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(GL_CHECK_MILLIS);
				} catch (final InterruptedException e) {
					// An interrupt is the only way this loop ends.
					return;
				}
				checkGlErrors();
			}
		}, "DebugGlErrorCheck");
		// A daemon thread does not keep the process alive on its own account.
		checker.setDaemon(true);
		checker.start();
	}

	private static void checkGlErrors() {
		final Application app = Gdx.app;
		final int appId = System.identityHashCode(app);
		if (appId != checkedApp) {
			checkedApp = appId;
			GL_CHECK_PENDING.set(false); // a new application may have dropped the pending runnable
		}
		// compareAndSet lets only one poll claim the slot; a poll that finds a check still pending
		// skips this second.
		if (app == null || Gdx.gl == null || !GL_CHECK_PENDING.compareAndSet(false, true)) {
			return;
		}
		app.postRunnable(() -> {
			GL_CHECK_PENDING.set(false); // allow the next check
			// Runs inside postRunnable, on the thread that owns the GL context, and reads one
			// error code per poll.
			final int error = Gdx.gl.glGetError();
			if (error != 0) {
				final String line = time() + " GL error 0x" + Integer.toHexString(error) + " on " + describeScreen();
				Log.w(TAG, line);
				synchronized (GL_ERRORS) {
					// Keeps only the newest 50: when a 51st error arrives, the oldest entry is
					// dropped first.
					if (GL_ERRORS.size() >= GL_ERRORS_KEPT) {
						GL_ERRORS.removeFirst();
					}
					GL_ERRORS.addLast(line);
				}
			}
		});
	}

	private static void write(File crashDir, Thread thread, Throwable error) throws Exception {
		crashDir.mkdirs();
		final String fileName = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".txt";
		final File report = new File(crashDir, fileName);
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(report), StandardCharsets.UTF_8))) {
			out.println("time: " + time());
			out.println("thread: " + thread.getName());
			out.println("screen: " + describeScreen());
			final Runtime runtime = Runtime.getRuntime();
			final long used = runtime.totalMemory() - runtime.freeMemory();
			out.println("java heap: used " + mb(used) + ", total " + mb(runtime.totalMemory()) + ", max " + mb(runtime.maxMemory()));
			out.println("native heap: allocated " + mb(Debug.getNativeHeapAllocatedSize()) + ", size " + mb(Debug.getNativeHeapSize()));
			final Debug.MemoryInfo memory = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memory);
			out.println("pss: total " + memory.getTotalPss() + " KB, java " + memory.getMemoryStat("summary.java-heap")
					+ " KB, native " + memory.getMemoryStat("summary.native-heap") + " KB, graphics "
					+ memory.getMemoryStat("summary.graphics") + " KB");
			out.println();
			final StringWriter stack = new StringWriter();
			error.printStackTrace(new PrintWriter(stack));
			out.println(stack);
			out.println("GL errors (newest last):");
			synchronized (GL_ERRORS) {
				for (final String line : GL_ERRORS) {
					out.println(line);
				}
			}
			out.println();
			out.println("log (this process, last " + LOG_LINES + " lines):");
			// Flushes the header, stack and GL errors to the file before starting logcat, so they
			// are kept even if starting the process throws.
			out.flush();
			// -d dumps the buffer and exits, -t limits the dump to the last LOG_LINES lines, and
			// --pid keeps only this process. redirectErrorStream merges logcat's error output into
			// the same stream.
			final Process logcat = new ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", Integer.toString(LOG_LINES),
					"--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(logcat.getInputStream(), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					out.println(line);
				}
			}
		}
		Log.e(TAG, "Crash report: " + report);
	}

	/** Builds a concise description of the currently running game screen. */
	private static String describeScreen() {
		// Catches every Throwable because this runs inside the crash handler and on the render
		// thread, where a second exception must not escape.
		try {
			final Application app = Gdx.app;
			if (app == null) {
				return "no game";
			}
			final ApplicationListener listener = app.getApplicationListener();
			if (listener instanceof Game) {
				final Screen screen = ((Game) listener).getScreen();
				if (screen instanceof ZalsalixGdxMapScreen) {
					final War3MapViewer viewer = ((ZalsalixGdxMapScreen) screen).getViewer();
					// A map screen without a viewer reports "map null".
					return "map " + (viewer == null ? null : viewer.getMapFileName());
				}
				return screen == null ? "none" : screen.getClass().getSimpleName();
			}
			return String.valueOf(listener);
		} catch (final Throwable screenError) {
			return "unknown (" + screenError + ")";
		}
	}

	private static String time() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date());
	}

	private static String mb(final long bytes) {
		// Shifting right by 20 divides by 1,048,576 and truncates, so 1,572,864 bytes prints as "1
		// MB".
		return (bytes >> 20) + " MB";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Every data method returns null or 0.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
