package com.normerel.zalsalix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Aggregated reporting for data-file problems (broken game data, missing assets, bad map records).
 *
 *  <p>Each distinct problem is remembered once together with how often it occurred, and the report is capped at
 *  {@link #MAX_ENTRIES} distinct problems; further new problems are only counted. All methods are safe to call from
 *  any thread.</p> */
public final class DataErrors {
	public static final String MISSING_ASSET = "missing asset";
	public static final String MISSING_STRING = "missing string";
	public static final String MISSING_SOUND = "missing sound";
	public static final String UNKNOWN_ID = "unknown id";
	public static final String BAD_ENTRY = "bad data entry";
	public static final String BAD_TEXTURE = "undecodable texture";

	/** Upper bound on remembered distinct problems. */
	private static final int MAX_ENTRIES = 4096;

	/**
	 * Distinct problems in first-seen order, mapped to their repeat count. An int array holds the mutable count - no allocation per recurrence.
	 */
	private static final Map<String, int[]> COUNTS = new LinkedHashMap<>();

	private static int dropped;

	private DataErrors() {
	}

	/** Forgets all recorded problems. */
	public static void clear() {
		synchronized (COUNTS) {
			COUNTS.clear();
			dropped = 0;
		}
	}

	/**
	 * @return the distinct problems, each carrying its repeat count when it occurred more than once.
	 */
	public static List<String> entries() {
		synchronized (COUNTS) {
			List<String> out = new ArrayList<>(COUNTS.size());
			for (Map.Entry<String, int[]> entry : COUNTS.entrySet()) {
				int n = entry.getValue()[0];
				// A key seen three times reads "missing asset: a.mdx (x3)".
				out.add(n > 1 ? entry.getKey() + " (x" + n + ")" : entry.getKey());
			}
			return out;
		}
	}

	/**
	 * Logs what accumulated since the last report, unless nothing did, and then forgets it.
	 */
	public static void logReport(String phase) {
		List<String> report;
		int cut;
		synchronized (COUNTS) {
			if (COUNTS.isEmpty() && dropped == 0) {
				return;
			}
			// entries() takes the COUNTS lock again; Java monitors are reentrant, so this nested
			// acquire does not block.
			report = entries();
			cut = dropped;
			// Snapshot and clear share one lock hold, so a concurrent record() lands either in
			// this report or the next one, never in neither.
			COUNTS.clear();
			dropped = 0;
		}
		// The text is built and logged after the lock is released, so other threads can keep
		// recording while the report is written.
		StringBuilder sb = new StringBuilder();
		sb.append("Data report (").append(phase).append("): ").append(report.size()).append(" distinct problems");
		for (String line : report) {
			sb.append(System.lineSeparator()).append("  ").append(line);
		}
		if (cut > 0) {
			sb.append(System.lineSeparator()).append("  ... and ").append(cut).append(" more not listed");
		}
		Log.warn(sb);
	}

	/** Records a problem without logging. */
	public static void record(String category, String detail) {
		// Category and detail form one key, e.g. "missing asset: a.mdx". The same detail under two
		// categories therefore gives two entries.
		String key = category + ": " + detail;
		synchronized (COUNTS) {
			int[] count = COUNTS.get(key);
			if (count != null) {
				// Repeats of a known problem are still counted when the map is full; only new
				// distinct keys go to dropped.
				count[0]++;
			}
			else if (COUNTS.size() < MAX_ENTRIES) {
				COUNTS.put(key, new int[] { 1 });
			}
			else {
				dropped++;
			}
		}
	}

	/**
	 * Logs the message and records the {@code category}/{@code detail} pair.
	 *
	 * @param category what kind of problem this is, for example {@link #MISSING_ASSET}.
	 * @param detail   what specifically failed, usually the path or id. Two callers reporting the same detail share one entry.
	 * @param message  the log line to emit.
	 */
	public static void report(String category, String detail, Object message) {
		Log.warn(message);
		record(category, detail);
	}

	/** @return the number of distinct problems recorded so far. */
	public static int size() {
		synchronized (COUNTS) {
			return COUNTS.size();
		}
	}
}
