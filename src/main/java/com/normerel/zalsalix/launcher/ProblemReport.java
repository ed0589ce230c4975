/*
 * Collects a player's logs, marks, screenshot, replay, map and save into one zip under a byte
 * budget, and scrubs personal paths and mail addresses out of the text entries. The stream-level
 * write adds parts in a fixed priority order through the private Zip helper. Zip's fits check
 * compares the bytes Counted has seen against the budget, so earlier parts win space over later
 * ones. The folder-level write streams into a .part file, renames it to a timestamped name, prunes
 * older reports and returns a Result. The included and left-out lists are shared: they are filled
 * while the zip is written and read by info and issueText afterwards.
 */
package com.normerel.zalsalix.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the bug-report zip: logs, marks, screenshot, replay, map and save, and a report.txt that
 * lists what went in and what was left out.
 */
public final class ProblemReport {
	/**
	 * Input to a report; any File may be null or missing and is then skipped or noted as left out.
	 * facts keeps insertion order, so report.txt prints labels in the order they were put in, and
	 * time is epoch milliseconds used for both the file name and the Time line.
	 */
	public static final class Request {
		public final Map<String, String> facts = new LinkedHashMap<>();
		public long time;
		public File screenshot;
		public File replay;
		public File map;
		public File save;
		public File marks;
		public File unrecordedMarks;
		public File aiTrace;
		/**
		 * Order matters: the first existing session log is treated as the newest and goes in
		 * early, the rest only after the replay; for script logs only the first existing one is
		 * used.
		 */
		public final List<File> sessionLogs = new ArrayList<>();
		public final List<File> crashLogs = new ArrayList<>();
		public final List<File> scriptLogs = new ArrayList<>();
	}

	/**
	 * Outcome of a folder write; size is read from the finished file when the Result is built, and
	 * included and leftOut are the same lists filled while the zip was written.
	 */
	public static final class Result {
		public final File file;
		public final long size;
		public final List<String> included;
		public final List<String> leftOut;
		/** Text to start an issue with. */
		public final String issueText;

		public Result(File file, List<String> included, List<String> leftOut, String issueText) {
			this.file = file;
			this.size = file.length();
			this.included = included;
			this.leftOut = leftOut;
			this.issueText = issueText;
		}
	}

	public static final String INFO = "report.txt";
	public static final String SCREENSHOT = "screenshot.jpg";
	public static final String REPLAY = "replay.wsr";
	public static final String MAP_FOLDER = "map/";
	public static final String SAVE_FOLDER = "save/";
	public static final String SESSION_FOLDER = "sessions/";
	public static final String CRASH_FOLDER = "crash/";
	public static final String SCRIPT_FOLDER = "script/";

	public static final String MARKS = "marks.txt";
	public static final String UNRECORDED_MARKS = "marks-unrecorded.txt";
	public static final String AI_TRACE = "ai-trace.txt";

	private static final String PREFIX = "bug-report-";
	private static final String SUFFIX = ".zip";

	/**
	 * 24 MiB, that is 25,165,824 bytes, the default ceiling for the whole zip.
	 */
	public static final long LIMIT = 24L << 20;
	/**
	 * How many reports the folder write leaves in place after pruning.
	 */
	public static final int KEEP = 3;

	/** Most bytes kept from the end of a crash or script log. */
	public static final int CRASH_LIMIT = 1 << 20;

	/** Room kept free for report.txt. */
	private static final long INFO_ROOM = 256 << 10;
	/** Extra room counted for each entry. */
	private static final long ENTRY_ROOM = 1 << 10;

	/**
	 * Fixed-width digits from year down to second, so report names sort by time when compared as
	 * plain strings.
	 */
	private static final DateTimeFormatter NAME_TIME = DateTimeFormatter
		.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);
	private static final DateTimeFormatter TEXT_TIME = DateTimeFormatter
		.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT);

	private static final Pattern WINDOWS_HOME = Pattern
		.compile("(?i)\\b[a-z]:[\\\\/]+(?:users|documents and settings)[\\\\/]+[^\\\\/\\r\\n\"'<>|:*?]+");
	private static final Pattern UNIX_HOME = Pattern
		.compile("(?<![\\w.])/(?:home|Users)/[^/\\s\"']+");
	private static final Pattern PHONE_STORAGE = Pattern
		.compile("(?<![\\w.])/(?:storage/emulated/\\d+|sdcard|mnt/sdcard|storage/self/primary)(?=/|\\b)");
	private static final Pattern CARD_STORAGE = Pattern
		.compile("(?<![\\w.])/storage/[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}");
	private static final Pattern APP_FILES = Pattern
		.compile("(?<![\\w.])/data/(?:user/\\d+|data)/[^/\\s\"']+");
	private static final Pattern MAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	private ProblemReport() {}

	/**
	 * Missing and empty facts both read as unknown, matching line.
	 */
	private static String fact(final Request request, final String label) {
		final String value = request.facts.get(label);
		return value == null || value.isEmpty() ? "unknown" : value;
	}

	/**
	 * The time is formatted in the given zone, so the same instant gives different names in
	 * different zones.
	 */
	public static String fileName(final long time, final ZoneId zone) {
		return PREFIX + NAME_TIME.format(Instant.ofEpochMilli(time).atZone(zone)) + SUFFIX;
	}

	public static String info(final Request request, final ZoneId zone, final List<String> included, final List<String> leftOut) {
		final StringBuilder out = new StringBuilder(2048);
		out.append("Zalsalix bug report\n");
		line(out, "Time", TEXT_TIME.format(Instant.ofEpochMilli(request.time).atZone(zone)));
		for (final Map.Entry<String, String> fact : request.facts.entrySet()) {
			line(out, fact.getKey(), fact.getValue());
		}
		out.append("\nIncluded\n");
		for (final String entry : included) {
			out.append("- ").append(entry).append('\n');
		}
		if (!leftOut.isEmpty()) {
			out.append("\nLeft out\n");
			for (final String entry : leftOut) {
				out.append("- ").append(entry).append('\n');
			}
		}
		// Scrubbed as a whole, so fact values and entry descriptions, which carry file names, lose
		// home paths and mail addresses too.
		return scrub(out.toString());
	}

	/** Whether a file name looks like a report written by this class. */
	public static boolean isReport(final String name) {
		// Accepts a bare name only: any separator is rejected, and the length check demands at
		// least one character between prefix and suffix. A name ending in .zip.part fails the
		// suffix test, so pruning never touches an unfinished write.
		return name != null
			&& name.startsWith(PREFIX)
			&& name.endsWith(SUFFIX)
			&& name.indexOf('/') < 0
			&& name.indexOf('\\') < 0
			&& name.length() > PREFIX.length() + SUFFIX.length();
	}

	/**
	 * The issue text: the known facts and the report's name and size, followed by three questions for
	 * the player to answer.
	 */
	public static String issueText(final Request request, final String fileName, final long bytes, final List<String> leftOut) {
		final StringBuilder out = new StringBuilder(512);
		out.append("**Version:** ").append(fact(request, "App version"))
			.append(" (").append(fact(request, "Commit")).append(")\n");
		out.append("**Device:** ").append(fact(request, "Device"));
		// Read directly rather than through fact, so the Android part is added only when the key
		// exists.
		final String android = request.facts.get("Android");
		if (android != null) {
			out.append(", Android ").append(android);
		}
		out.append('\n');
		// Only the map fact is scrubbed here; version, commit and device are printed as given.
		out.append("**Map:** ").append(scrub(fact(request, "Map"))).append('\n');
		// Shown in MiB with one decimal, e.g. 3,670,016 bytes prints 3.5 MB.
		out.append("**Report:** ").append(fileName)
			.append(" (").append(String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024)))
			.append(")\n");
		if (!leftOut.isEmpty()) {
			out.append("**Left out:** ").append(leftOut.size()).append(" part(s), see report.txt\n");
		}
		out.append("\n**What happened:**\n\n");
		out.append("**What I expected:**\n\n");
		out.append("**How to make it happen again:**\n");
		return out.toString();
	}

	private static void line(final StringBuilder out, final String label, final String value) {
		out.append(label).append(": ").append(value == null || value.isEmpty() ? "unknown" : value).append('\n');
	}

	private static String megabytes(final long bytes) {
		return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
	}

	private static byte[] read(final File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	private static String safeName(final String name) {
		// Replaces path separators, characters Windows forbids in names, and control characters,
		// so the name stays a single path segment after the folder prefix.
		final String safe = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		// An empty name becomes file, so the entry is never the bare folder prefix.
		return safe.isEmpty() ? "file" : safe;
	}

	/** Replaces home folders, phone and card storage paths, app data paths and mail addresses with fixed
	 * placeholders. */
	public static String scrub(final String text) {
		String out = text;
		final String home = System.getProperty("user.home");
		// Homes of three characters or fewer are skipped, since replacing something as short as /
		// would mangle every path in the text.
		if (home != null && home.length() > 3) {
			out = out.replace(home, "<HOME>");
		}
		// The literal home goes first; the patterns then catch home folders of other users or
		// other systems that appear in the text.
		out = WINDOWS_HOME.matcher(out).replaceAll("<HOME>");
		out = UNIX_HOME.matcher(out).replaceAll("<HOME>");
		out = PHONE_STORAGE.matcher(out).replaceAll("<STORAGE>");
		out = CARD_STORAGE.matcher(out).replaceAll("<CARD>");
		out = APP_FILES.matcher(out).replaceAll("<APP>");
		// Mail addresses are replaced last, after the paths are already gone.
		return MAIL.matcher(out).replaceAll("<mail>");
	}

	/** The SHA-1 of a file in hex, or "unreadable". */
	private static String sha1(final File file) {
		// Streams the file in 64 KiB chunks, so large replays or maps are hashed without loading
		// them whole.
		try (InputStream in = new FileInputStream(file)) {
			final MessageDigest sha = MessageDigest.getInstance("SHA-1");
			final byte[] buffer = new byte[64 << 10];
			int read;
			while ((read = in.read(buffer)) > 0) {
				sha.update(buffer, 0, read);
			}
			final StringBuilder out = new StringBuilder();
			for (final byte b : sha.digest()) {
				// Masks to 0..255 so negative bytes print as two hex digits instead of a
				// sign-extended value.
				out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
			}
			return out.toString();
		}
		catch (final IOException | NoSuchAlgorithmException ignored) {
			// Failure is reported in the text rather than thrown, so the left-out note is still
			// written.
			return "unreadable";
		}
	}

	/** The absolute path, with the user's home shown as "~". */
	public static String shownPath(final File file) {
		final String path = file.getAbsolutePath();
		final String home = System.getProperty("user.home");
		// Only a prefix match counts; with home /home/name, the path /home/name/r.zip shows as
		// ~/r.zip.
		if (home != null && home.length() > 3 && path.startsWith(home)) {
			return "~" + path.substring(home.length());
		}
		return path;
	}

	/** The last bytes of a text, cut on a line break. */
	public static byte[] tail(final byte[] text, final int limit) {
		// Text within the limit is returned as the same array, not a copy.
		if (text.length <= limit) {
			return text;
		}
		// Example: 10 bytes with limit 4 start at index 6, then move right until the byte before
		// start is a line break, so the first kept line is whole. Because text is longer than
		// limit, start is at least 1 for any limit of zero or more. With no break in the tail, the
		// result is empty.
		int start = text.length - limit;
		while (start < text.length && text[start - 1] != '\n') {
			start++;
		}
		return Arrays.copyOfRange(text, start, text.length);
	}

	/**
	 * Counts the bytes that reach the wrapped stream, i.e. the compressed zip as written, which
	 * Zip's budget check reads.
	 */
	private static final class Counted extends FilterOutputStream {
		long count;

		Counted(final OutputStream out) {
			super(out);
		}

		@Override
		public void write(final int b) throws IOException {
			out.write(b);
			count++;
		}

		@Override
		public void write(final byte[] buffer, final int offset, final int length) throws IOException {
			// Overridden as well because FilterOutputStream's bulk write would otherwise pass
			// bytes one by one through write(int).
			out.write(buffer, offset, length);
			count += length;
		}
	}

	/**
	 * Adds entries to one zip while keeping its size under room; each entry is either written
	 * whole and named in included, or skipped and described in leftOut, never cut to fit.
	 */
	private static final class Zip {
		final ZipOutputStream zip;
		private final Counted counted;
		private final long room;
		private final List<String> included;
		private final List<String> leftOut;

		Zip(final ZipOutputStream zip, final Counted counted,
			final long room, final List<String> included, final List<String> leftOut) {
			this.zip = zip;
			this.counted = counted;
			this.room = room;
			this.included = included;
			this.leftOut = leftOut;
		}

		/** Whether an entry of this size still fits; if not, it is noted as left out. */
		private boolean fits(final long size, final String what) throws IOException {
			// Pushes buffered output on to Counted before count is read.
			zip.flush();
			// size is the uncompressed length, plus ENTRY_ROOM for headers. With the default
			// limit, room is 24,903,680 bytes, so a 2,000,000-byte screenshot fits only while
			// count is at most 22,902,656.
			if (counted.count + size + ENTRY_ROOM <= room) {
				return true;
			}
			leftOut.add(what + ": " + megabytes(size) + ", would make the report larger than " + megabytes(LIMIT));
			return false;
		}

		void file(final String name, final File file, final String what) throws IOException {
			if (!fits(file.length(), what)) {
				/* Note the size and checksum of the file that was left out. */
				final int index = leftOut.size() - 1;
				// fits has just appended the note for this file, so the last index points at it.
				leftOut.set(index, leftOut.get(index) + " (" + file.length()
					+ " bytes, SHA-1 " + sha1(file) + ")");
				return;
			}

			zip.putNextEntry(new ZipEntry(name));

			try (InputStream in = new FileInputStream(file)) {
				final byte[] buffer = new byte[64 << 10];
				int read;
				// Copied as raw bytes, unlike text entries, which are scrubbed.
				while ((read = in.read(buffer)) != -1) {
					zip.write(buffer, 0, read);
				}
			}

			zip.closeEntry();
			included.add(what);
		}

		void text(final String name, final byte[] text, final String what) throws IOException {
			// Decoded as UTF-8, scrubbed and re-encoded; the fit check uses the scrubbed length,
			// which can differ from the input's.
			final byte[] clean = scrub(new String(text, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			if (!fits(clean.length, what)) {
				return;
			}
			zip.putNextEntry(new ZipEntry(name));
			zip.write(clean);
			zip.closeEntry();
			included.add(what);
		}
	}

	public static void write(final Request request, final OutputStream destination, final ZoneId zone,
			final List<String> included, final List<String> leftOut) throws IOException {
		write(request, destination, zone, included, leftOut, LIMIT);
	}

	/** Writes the whole zip to a stream, leaving out parts that would not fit in the limit. */
	public static void write(final Request request, final OutputStream destination, final ZoneId zone,
			final List<String> included, final List<String> leftOut, final long limit) throws IOException {
		// The budget for every entry but report.txt is limit minus INFO_ROOM, and report.txt
		// itself is later written into that reserve without a check.
		final Counted counted = new Counted(destination);
		final Zip out = new Zip(new ZipOutputStream(counted), counted,
			limit - INFO_ROOM, included, leftOut);

		/* Only the end of each crash log is kept. */
		int crashes = 0;
		// Each existing crash log goes in, cut to its last CRASH_LIMIT bytes; a missing file is
		// skipped silently, and only when none existed is a note left.
		for (final File crash : request.crashLogs) {
			if (crash.isFile()) {
				out.text(CRASH_FOLDER + safeName(crash.getName()), tail(read(crash), CRASH_LIMIT),
					"Crash log " + crash.getName());
				crashes++;
			}
		}
		if (crashes == 0) {
			leftOut.add("Crash logs: none were written");
		}

		// Only the first existing script log is used; break stops at it.
		for (final File log : request.scriptLogs) {
			if (log.isFile()) {
				out.text(SCRIPT_FOLDER + safeName(log.getName()), tail(read(log), CRASH_LIMIT),
					"Script log " + log.getName());
				break;
			}
		}

		final List<File> sessions = new ArrayList<>();
		for (final File session : request.sessionLogs) {
			if (session.isFile()) {
				sessions.add(session);
			}
		}
		if (sessions.isEmpty()) {
			leftOut.add("Session logs: none are kept (Keep session logs is off, or nothing was logged yet)");
		}
		else {
			// The newest session log comes before marks and media, so it claims budget early.
			out.text(SESSION_FOLDER + safeName(sessions.get(0).getName()), read(sessions.get(0)),
				"Session log " + sessions.get(0).getName() + " (newest)");
		}

		if (request.marks != null && request.marks.isFile()) {
			out.text(MARKS, read(request.marks), "Marked moments");
		}
		if (request.unrecordedMarks != null && request.unrecordedMarks.isFile()) {
			out.text(UNRECORDED_MARKS, read(request.unrecordedMarks),
				"Marked moments of a game without a replay");
		}
		if (request.aiTrace != null && request.aiTrace.isFile()) {
			out.text(AI_TRACE, read(request.aiTrace), "AI trace of the last marked moment");
		}
		if (request.screenshot != null && request.screenshot.isFile()) {
			out.file(SCREENSHOT, request.screenshot, "Screenshot of the last marked moment");
		}

		// Null and missing are told apart, so the note says which.
		if (request.replay == null) {
			leftOut.add("Replay: no replay was found (campaign missions and loaded saves are not recorded)");
		}
		else if (!request.replay.isFile()) {
			leftOut.add("Replay: " + request.replay.getName() + " is gone");
		}
		else {
			out.file(REPLAY, request.replay, "Replay " + request.replay.getName());
		}

		/* Older sessions go in after the replay. */
		for (int i = 1; i < sessions.size(); i++) {
			// Starts from index 1 because index 0 was added above.
			out.text(SESSION_FOLDER + safeName(sessions.get(i).getName()), read(sessions.get(i)),
				"Session log " + sessions.get(i).getName());
		}

		/* Map and save: the save goes first only when it is smaller than the map. */
		final List<File> blobs = new ArrayList<>();
		// Three parallel lists keep folder, label and file aligned by index; each insert uses the
		// same place in all three.
		final List<String> folders = new ArrayList<>();
		final List<String> names = new ArrayList<>();

		if (request.map != null && request.map.isFile()) {
			blobs.add(request.map);
			folders.add(MAP_FOLDER);
			names.add("Map");
		}

		if (request.save != null && request.save.isFile()) {
			int place = blobs.size();
			// Example: a 5 MB map and a 2 MB save put the save at 0, so the smaller one claims
			// budget first; with no map, the save lands at 0 anyway.
			if (!blobs.isEmpty() && request.save.length() < blobs.get(0).length()) {
				place = 0;
			}
			blobs.add(place, request.save);
			folders.add(place, SAVE_FOLDER);
			names.add(place, "Latest save");
		}

		for (int i = 0; i < blobs.size(); i++) {
			out.file(folders.get(i) + safeName(blobs.get(i).getName()), blobs.get(i),
				names.get(i) + " " + blobs.get(i).getName());
		}

		/* report.txt goes in last, so it can list everything that was left out. */
		out.zip.putNextEntry(new ZipEntry(INFO));
		// info sees the lists after every other entry has been tried, so all the left-out notes
		// made above are listed.
		out.zip.write(info(request, zone, included, leftOut).getBytes(StandardCharsets.UTF_8));
		out.zip.closeEntry();
		// finish completes the zip but leaves destination open; closing it is the caller's job.
		out.zip.finish();
		destination.flush();
	}

	/** Writes the report into the folder, then keeps only the newest reports there; `null` when the
	 * folder cannot be made or the finished file cannot be named. */
	public static Result write(final Request request, final File folder, final ZoneId zone) throws IOException {
		// An existing folder is used as is; otherwise mkdirs must succeed.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			System.err.println("The folder " + folder + " cannot be made");
			return null;
		}

		final File file = new File(folder, fileName(request.time, zone));
		// Written under a .part name first, so a half-written zip never carries a report name.
		final File part = new File(folder, file.getName() + ".part");
		final List<String> included = new ArrayList<>();
		final List<String> leftOut = new ArrayList<>();

		try (OutputStream out = new FileOutputStream(part)) {
			write(request, out, zone, included, leftOut);
		}
		catch (final IOException | RuntimeException ex) {
			// On any failure, the partial file is removed and the error passes on unchanged.
			part.delete();
			throw ex;
		}

		/* A file of the same name is removed before the rename. */
		file.delete();
		// The target is deleted first because File.renameTo's behaviour over an existing file
		// depends on the platform.
		if (!part.renameTo(file)) {
			part.delete();
			System.err.println("The report could not be named " + file.getName());
			return null;
		}

		final List<String> old = new ArrayList<>();
		final String[] files = folder.list();
		if (files != null) {
			for (final String name : files) {
				if (isReport(name)) {
					old.add(name);
				}
			}
		}
		// Natural string order is time order thanks to the name format, so the oldest come first;
		// with five reports, i runs over 0 and 1 and three remain.
		old.sort(null);
		for (int i = 0; i < old.size() - KEEP; i++) {
			new File(folder, old.get(i)).delete();
		}

		// file.length is read after the rename, so the issue text shows the final size.
		return new Result(file, included, leftOut, issueText(request, file.getName(), file.length(), leftOut));
	}
}
