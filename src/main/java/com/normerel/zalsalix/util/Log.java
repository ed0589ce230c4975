/*
 * Static console logger filtered by one global threshold: ERROR and WARN go to standard error,
 * INFO and DEBUG to standard output. The write path also counts every throwable passed in and
 * keeps the last one logged at ERROR with its message, even when that level is filtered out, so
 * callers can query them later. The printf-style methods and infoPart skip that bookkeeping and
 * only check the threshold.
 */
package com.normerel.zalsalix.util;

import java.io.PrintStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public final class Log {
	/**
	 * Declared from least to most verbose; isEnabled and write compare ordinals, so this order
	 * matters.
	 */
	public enum Level {
		OFF, ERROR, WARN, INFO, DEBUG
	}

	private static volatile Throwable lastError;
	private static volatile String lastErrorMessage;
	/**
	 * Set from the "zalsalix.log" system property; a missing or unrecognised value gives DEBUG.
	 */
	private static volatile Level threshold = parseLevel(System.getProperty("zalsalix.log"), Level.DEBUG);
	private static final AtomicInteger loggedThrowables = new AtomicInteger();

	private Log() {
	}

	public static void debug(final Object data) {
		write(Level.DEBUG, data, null);
	}

	public static void debug(final Object data, final Throwable throwable) {
		write(Level.DEBUG, data, throwable);
	}

	public static void error(final Object data) {
		write(Level.ERROR, data, null);
	}

	public static void error(final Object data, final Throwable throwable) {
		write(Level.ERROR, data, throwable);
	}

	public static void error(final Throwable throwable) {
		write(Level.ERROR, null, throwable);
	}

	public static void errorf(final String format, final Object... arguments) {
		if (isEnabled(Level.ERROR))
			System.err.printf(format, arguments);
	}

	public static Throwable getLastError() {
		return lastError;
	}

	public static String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public static Level getLevel() {
		return threshold;
	}

	public static int getLoggedThrowableCount() {
		return loggedThrowables.get();
	}

	public static void info(final Object data) {
		write(Level.INFO, data, null);
	}

	public static void infoPart(final Object data) {
		if (isEnabled(Level.INFO))
			System.out.print(data);
	}

	public static void infof(final String format, final Object... arguments) {
		if (isEnabled(Level.INFO))
			System.out.printf(format, arguments);
	}

	public static boolean isEnabled(final Level level) {
		// A level passes when it is no more verbose than the threshold: with threshold WARN, ERROR
		// and WARN print while INFO and DEBUG do not; OFF as a level never prints.
		return level != Level.OFF && level.ordinal() <= threshold.ordinal();
	}

	public static Level parseLevel(final String value, final Level fallback) {
		if (value != null)
			try {
				// Case and surrounding spaces are ignored, so " warn " gives WARN; an unknown name
				// lands in the catch and the fallback is returned.
				return Level.valueOf(value.trim().toUpperCase(Locale.US));
			}
			catch (final IllegalArgumentException ignored) {
			}
		return fallback;
	}

	public static void setLevel(final Level level) {
		threshold = level;
	}

	public static void warn(final Object data) {
		write(Level.WARN, data, null);
	}

	public static void warn(final Object data, final Throwable throwable) {
		write(Level.WARN, data, throwable);
	}

	public static void warn(final Throwable throwable) {
		write(Level.WARN, null, throwable);
	}

	private static void write(final Level level, final Object data, final Throwable throwable) {
		// Bookkeeping runs before the threshold check so the counters stay accurate even when
		// output is off.
		if (throwable != null) {
			loggedThrowables.incrementAndGet();
			if (level == Level.ERROR) {
				lastError = throwable;
				lastErrorMessage = data == null ? null : data.toString();
			}
		}
		if (!isEnabled(level))
			return;
		// ERROR and WARN go to standard error, INFO and DEBUG to standard output.
		final PrintStream stream = level.ordinal() <= Level.WARN.ordinal() ? System.err : System.out;
		if (throwable == null) {
			stream.println(data);
			return;
		}
		// Keep the message and its stack trace together when several threads log
		synchronized (stream) {
			if (data != null)
				stream.println(data);
			throwable.printStackTrace(stream);
		}
	}

}
