package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.util.Log;

/**
 * Where the launcher sends its diagnostics. Everything routes through a replaceable static sink; the default one
 * writes to {@link Log}.
 */
public final class LauncherLog {
	private LauncherLog() {
	}

	/**
	 * Level values passed to the sink. The default sink treats any value other than INFO or WARN
	 * as an error.
	 */
	public static final int INFO = 0;
	public static final int WARN = 1;
	public static final int ERROR = 2;

	/** A redirect for diagnostics. */
	public interface Sink {
		void log(int level, String line, Throwable cause);
	}

	/**
	 * Default sink, used until setSink replaces it.
	 */
	private static volatile Sink sink = (level, line, cause) -> {
		final String prefix = level == ERROR ? "E " : level == WARN ? "W " : "I ";
		final String full = prefix + line;
		if (level == INFO) {
			Log.info(full);
		} else if (level == WARN) {
			Log.warn(full, cause);
		} else {
			Log.error(full, cause);
		}
	};

	/**
	 * Replaces the sink for every later call. It must not be null, since each log call invokes it
	 * directly.
	 */
	public static void setSink(final Sink sink) {
		LauncherLog.sink = sink;
	}

	public static void i(final String line) {
		sink.log(INFO, line, null);
	}

	public static void w(final String line) {
		sink.log(WARN, line, null);
	}

	public static void w(final String line, final Throwable cause) {
		sink.log(WARN, line, cause);
	}

	public static void e(final String line, final Throwable cause) {
		sink.log(ERROR, line, cause);
	}
}
