/*
 * Each report is logged first; only while a folder is set and exists or can be made is it also
 * appended to that day's file, as a time line and then the stack trace. The folder is the only
 * shared state: setFolder writes it, and report reads it, under the class lock.
 */
package com.normerel.interpreter.ast.util;

import com.normerel.zalsalix.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reports script errors to the log and, once a folder is set, appends each to a file there (one
 * file a day), so a problem report can carry them.
 */
public final class JassLog {
	private static File folder;

	private JassLog() {
	}

	public static synchronized void setFolder(final File folder) {
		JassLog.folder = folder;
	}

	public static void report(final Exception exception) {
		Log.error("Script error: " + exception);
		final File into;
		synchronized (JassLog.class) {
			// Read once under the lock, so one report uses one folder throughout.
			into = folder;
		}
		if ((into == null) || (!into.isDirectory() && !into.mkdirs())) {
			return;
		}
		final Date now = new Date();
		final File file = new File(into, "jass-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(now) + ".log");
		// New formatters each call, as SimpleDateFormat is not thread-safe; the file is opened for
		// appending with autoflush and closed after each report.
		try (PrintStream out = new PrintStream(new FileOutputStream(file, true), true, StandardCharsets.UTF_8.name())) {
			out.println(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(now));
			exception.printStackTrace(out);
		}
		catch (final IOException e) {
			// A failed write only warns; the log entry was written already.
			Log.warn("Script log not written: " + e);
		}
	}

	/**
	 * The log files in folder, oldest first; none when it holds none.
	 */
	public static List<File> logs(final File folder) {
		final File[] files = folder == null ? null : folder.listFiles((dir, name) -> name.startsWith("jass-") && name.endsWith(".log"));
		if (files == null) {
			return new ArrayList<>();
		}
		// The zero-padded year-month-day names sort by name in day order.
		Arrays.sort(files);
		return new ArrayList<>(Arrays.asList(files));
	}
}
