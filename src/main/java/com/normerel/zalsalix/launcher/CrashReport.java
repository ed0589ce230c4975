package com.normerel.zalsalix.launcher;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Builds crash log file names and the text written to them.
 */
public final class CrashReport {
	public static final int KEEP = 5;
	/** Newest session-log lines retained so a report cannot grow without bound. */
	public static final int LOG_LINES = 2000;
	private static final String PREFIX = "crash-";
	private static final String SUFFIX = ".txt";
	private static final String RENDERER_MARK = "Renderer: ";
	/**
	 * Fixed-width digits make string order match time order within one zone; expired and newest
	 * rely on this. Two crashes in the same second share a name.
	 */
	private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);
	private static final DateTimeFormatter TEXT_TIME =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

	public static final class Details {
		public long time;
		public String appVersion, commit, device, androidVersion, renderer, graphics, map, thread;
		public Throwable error;
		public List<String> log;
		/** The last thing the game logged as a failure before the crash, if anything. */
		public String lastLoggedMessage;
		public Throwable lastLogged;
		/** A system summary of how the process ended, when no exception was caught. */
		public String exit;
		/** The system's trace of that exit. */
		public String exitTrace;
		/** Memory samples, newest last. */
		public String memory;
	}
	private CrashReport() {}

	/** Returns the existing crash logs that must be deleted to keep only the newest {@code keep}. */
	public static List<String> expired(Collection<String> existing, int keep) {
		List<String> crashes = new ArrayList<>();
		for (String name : existing)
			if (isCrashLog(name)) crashes.add(name);
		crashes.sort(null);
		// Returns a copy of the oldest names. With 7 logs and keep 5, the 2 oldest go; with 5 or
		// fewer, none. A negative keep deletes all.
		return new ArrayList<>(crashes.subList(0, Math.max(0, crashes.size() - Math.max(0, keep))));
	}

	/** The filename for a crash at {@code epochMillis}, in the given zone. */
	public static String fileName(long epochMillis, ZoneId zone) {
		return PREFIX + NAME_TIME.format(Instant.ofEpochMilli(epochMillis).atZone(zone)) + SUFFIX;
	}

	public static boolean isCrashLog(String name) {
		return isPlainName(name, PREFIX);
	}

	/** A bare filename, not a path, so {@code ../scores.dat} cannot pass as a report. */
	private static boolean isPlainName(String name, String prefix) {
		return name != null && name.startsWith(prefix) && name.endsWith(SUFFIX)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.length() > prefix.length() + SUFFIX.length();
	}

	public static boolean isShareable(String name) {
		return isCrashLog(name);
	}

	/** Returns the newest report, or null when there is nothing to show. */
	public static String newest(Collection<String> existing) {
		String best = null;
		for (String name : existing)
			if (isCrashLog(name) && (best == null || name.compareTo(best) > 0)) best = name;
		return best;
	}

	/** The renderer named by the newest log line that reports one. */
	public static String rendererFrom(List<String> log) {
		if (log == null) return null;
		for (int i = log.size() - 1; i >= 0; i--) {
			String line = log.get(i);
			// Only the last occurrence of the mark in each line is checked.
			int mark = line.lastIndexOf(RENDERER_MARK);
			// The mark must open a token, not end a longer word.
			if (mark < 0 || mark > 0 && Character.isLetter(line.charAt(mark - 1))) continue;
			return line.substring(mark + RENDERER_MARK.length()).trim();
		}
		return null;
	}

	/** The full log body that gets written and shared. */
	public static String text(Details details, ZoneId zone) {
		StringBuilder out = new StringBuilder(8 * 1024);
		out.append("Zalsalix crash log\n");
		line(out, "Time", TEXT_TIME.format(Instant.ofEpochMilli(details.time).atZone(zone)));
		line(out, "App version", details.appVersion);
		line(out, "Commit", details.commit);
		line(out, "Device", details.device);
		line(out, "Android", details.androidVersion);
		line(out, "GPU", details.renderer);
		line(out, "Graphics", details.graphics);
		line(out, "Map", details.map);
		line(out, "Thread", details.thread);
		if (details.memory != null && !details.memory.isEmpty()) {
			out.append("\nMemory (newest last)\n").append(details.memory).append('\n');
		}
		// An exit report stops here: no error, last logged error or app log follows.
		if (details.exit != null) {
			out.append("\nProcess exit (no exception was caught; the system ended the process)\n")
					.append(details.exit).append('\n');
			if (details.exitTrace != null && !details.exitTrace.isEmpty())
				out.append("\nSystem trace of the exit\n").append(details.exitTrace).append('\n');
			return out.toString();
		}
		out.append("\nError\n").append(trace(details.error)).append('\n');

		if (details.lastLogged != null || details.lastLoggedMessage != null) {
			out.append("\nLast error the game logged before\n");
			if (details.lastLoggedMessage != null) out.append(details.lastLoggedMessage).append('\n');
			if (details.lastLogged != null) out.append(trace(details.lastLogged)).append('\n');
		}
		out.append("\nApp log (newest last)\n");
		if (details.log != null) {
			// Only the newest LOG_LINES lines are written; 2500 lines start at index 500.
			int from = Math.max(0, details.log.size() - LOG_LINES);
			for (int i = from; i < details.log.size(); i++) out.append(details.log.get(i)).append('\n');
		}
		return out.toString();
	}

	public static String trace(Throwable error) {
		if (error == null) return "none";
		StringWriter buffer = new StringWriter();
		try (PrintWriter printer = new PrintWriter(buffer)) {
			error.printStackTrace(printer);
		}
		return buffer.toString().trim();
	}

	/**
	 * Pulls the printable runs out of a binary trace. A trace without a zero byte in
	 * its first 512 bytes is taken as text and returned whole.
	 */
	public static String traceText(byte[] bytes, int length) {
		boolean binary = false;
		// Only the first length bytes are read, so length must not exceed the array.
		for (int i = 0; i < Math.min(length, 512); i++)
			if (bytes[i] == 0) {
				binary = true;
				break;
			}
		if (!binary) return new String(bytes, 0, length, StandardCharsets.UTF_8);

		StringBuilder out = new StringBuilder();
		int start = -1;
		// The extra step at i == length flushes a run that reaches the end.
		for (int i = 0; i <= length; i++) {
			// Bytes are signed, so values of 0x80 and up are negative and never printable; tab
			// counts as printable.
			boolean printable = i < length && (bytes[i] >= 0x20 && bytes[i] < 0x7f || bytes[i] == '\t');
			if (printable) {
				if (start < 0) start = i;
			} else if (start >= 0) {
				// Runs shorter than four bytes are dropped.
				if (i - start >= 4) out.append(new String(bytes, start, i - start, StandardCharsets.US_ASCII))
						.append('\n');
				start = -1;
			}
		}
		return out.toString();
	}

	private static void line(StringBuilder out, String label, String value) {
		// Null and empty values both print as "unknown".
		out.append(label).append(": ").append(value == null || value.isEmpty() ? "unknown" : value).append('\n');
	}
}
