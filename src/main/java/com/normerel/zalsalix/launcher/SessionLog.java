package com.normerel.zalsalix.launcher;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The logs of the last few launches, one file per launch in one folder.
 *
 * <p>The folder prunes itself: at most {@link #SESSIONS} files are kept, within about
 * {@link #TOTAL_LIMIT} bytes.
 */
public final class SessionLog implements Closeable {

	public static final String FOLDER = "session-logs";

	/** The whole folder may take about this much, across every kept session. */
	public static final long TOTAL_LIMIT = 10L << 20;

	/** A single session file's size limit; past it, its oldest lines are dropped. */
	public static final int SESSION_LIMIT = 2 << 20;

	/** At most this many session files are kept, whatever their sizes. */
	public static final int SESSIONS = 5;

	/** Marker file whose presence turns session logging off. */
	private static final String OFF_MARKER = "off";
	/** Names are session-&lt;timestamp&gt;.log; sorting by name is sorting by time. */
	private static final String PREFIX = "session-";
	private static final String SUFFIX = ".log";

	private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern(
		"yyyyMMdd-HHmmss", Locale.ROOT);

	/** Past this many buffered bytes the buffer is flushed to the file. */
	private static final int PENDING_LIMIT = 64 << 10;

	private final File file;
	private final byte[] header;
	private final java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream(
		8 << 10);
	private OutputStream out;
	private long size;

	private SessionLog(File file, byte[] header) throws IOException {
		this.file = file;
		this.header = header;
		// Truncates: a reused name starts from the header alone.
		this.out = new FileOutputStream(file, false);
		this.out.write(header);
		this.out.flush();
		this.size = header.length;
	}

	/** Appends one line to a session file, trimming its oldest lines when it would grow past {@link #SESSION_LIMIT}. */
	public static void append(File file, String s) throws IOException {
		String line = s.endsWith("\n") ? s : s + "\n";
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		// length() is 0 for a missing file, so the first append creates it.
		if (file.length() + bytes.length <= SESSION_LIMIT) {
			try (OutputStream stream = new FileOutputStream(file, true)) {
				stream.write(bytes);
			}
			return;
		}
		byte[] old = Files.readAllBytes(file.toPath());
		byte[] notice = (DROPPED + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] join = new byte[old.length + bytes.length];
		System.arraycopy(old, 0, join, 0, old.length);
		System.arraycopy(bytes, 0, join, old.length, bytes.length);
		// Trim to half the limit so the next lines do not trim again at once
		byte[] trimmed = ProblemReport.tail(join, SESSION_LIMIT / 2 - notice.length);
		try (OutputStream stream = new FileOutputStream(file, false)) {
			stream.write(notice);
			stream.write(trimmed);
		}
	}

	/** Whether logging is on, that is, no off marker is in the folder. */
	public static boolean isOn(File folder) {
		return !new File(folder, OFF_MARKER).exists();
	}

	/** Switching on removes the marker; switching off creates it and deletes every kept session. */
	public static void setOn(File folder, boolean on) throws IOException {
		File marker = new File(folder, OFF_MARKER);
		if (on) {
			marker.delete();
			return;
		}
		if (!folder.isDirectory() && !folder.mkdirs()) {
			LauncherLog.w("The folder " + folder + " cannot be made");
			return;
		}
		// The marker is created before sessions are deleted, so logging reads as off even if a
		// deletion fails.
		new FileOutputStream(marker).close();
		// "off" also covers the sessions already on disk
		for (File f : sessions(folder)) {
			f.delete();
		}
	}

	public static boolean isSession(String name) {
		// Separators are rejected so a listed name always stays inside the folder. The length
		// check rejects a bare "session-.log".
		return name != null
			&& name.startsWith(PREFIX) && name.endsWith(SUFFIX)
			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
			&& name.length() > PREFIX.length() + SUFFIX.length();
	}

	/** Every kept session file, newest first. */
	public static List<File> sessions(File folder) {
		// The folder may hold other files; only session files are listed, so pruning never
		// deletes anything else
		List<String> names = new ArrayList<>();
		String[] all = folder.list();
		if (all != null) {
			for (String name : all) {
				if (isSession(name)) {
					names.add(name);
				}
			}
		}
		// Newest first only because the timestamp pattern sorts like time.
		names.sort(Comparator.reverseOrder());
		List<File> files = new ArrayList<>(names.size());
		for (String each : names) {
			files.add(new File(folder, each));
		}
		return files;
	}

	public static SessionLog begin(File folder, long started, ZoneId zone,
		String header) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			LauncherLog.w("The folder " + folder + " cannot be made");
			return null;
		}
		// Keep the newest sessions, leaving room for this one in both the count and the size cap
		List<File> sessions = sessions(folder);
		long retained = 0;
		for (int i = 0; i < sessions.size(); i++) {
			File f = sessions.get(i);
			retained += f.length();
			// Index 4 and up go, leaving at most 4 old files plus the new one. Once the running
			// total passes 8 MiB, that file and every older one go too, even if later ones would
			// have fit.
			if (i >= SESSIONS - 1 || retained > TOTAL_LIMIT - SESSION_LIMIT) {
				f.delete();
			}
		}
		String stamp = NAME_TIME.format(
			Instant.ofEpochMilli(started).atZone(zone));
		File file = new File(folder, PREFIX + stamp + SUFFIX);
		// The first clash gets "-2", then "-3", and so on.
		for (int sibling = 2; file.exists(); sibling++) {
			// Two launches in one second get separate files
			file = new File(folder, PREFIX + stamp + "-" + sibling + SUFFIX);
		}
		if (header == null) {
			header = "";
		}
		// An empty header stays empty rather than becoming a blank line.
		if (!header.isEmpty() && !header.endsWith("\n")) {
			header += "\n";
		}
		return new SessionLog(file, header.getBytes(StandardCharsets.UTF_8));
	}

	public File file() {
		return file;
	}

	/** Append one line of our own. */
	public synchronized void line(String s) throws IOException {
		byte[] line = (s + "\n").getBytes(StandardCharsets.UTF_8);
		write(line, 0, line.length);
	}

	/** Buffers raw output; the buffer is flushed once it reaches {@link #PENDING_LIMIT}. */
	public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
		// Once the log is closed, writes are dropped without error.
		if (out == null) {
			return;
		}
		pending.write(bytes, offset, length);
		if (pending.size() >= PENDING_LIMIT) {
			flush();
		}
	}

	/** Written at the top of a session's lines once older ones were trimmed. */
	static final String DROPPED = "[earlier lines of this session were dropped to keep it under "
		+ (SESSION_LIMIT >> 20) + " MB]";

	public synchronized void flush() throws IOException {
		if (out == null || pending.size() == 0) {
			return;
		}
		byte[] p = pending.toByteArray();
		pending.reset();
		// size counts the bytes in the file, not those still pending.
		long grown = size + p.length;
		if (grown <= SESSION_LIMIT) {
			out.write(p);
			out.flush();
			size = grown;
			return;
		}
		out.close();
		out = null;
		byte[] file = Files.readAllBytes(file().toPath());
		// What was, minus the room for the notice that says these lines are not all there; the
		// header always survives in full
		byte[] notice = (DROPPED + "\n").getBytes(StandardCharsets.UTF_8);
		// The header's bytes are cut from the front here and written back in full below, so it is
		// never trimmed.
		byte[] join = new byte[file.length - Math.min(file.length, header.length) + p.length];
		int kept = file.length - Math.min(file.length, header.length);
		System.arraycopy(file, file.length - kept, join, 0, kept);
		System.arraycopy(p, 0, join, kept, p.length);
		// Trim to half the limit so the next flushes do not trim again at once
		byte[] trimmed = ProblemReport.tail(join, Math.max(0,
			SESSION_LIMIT / 2 - header.length - notice.length));
		out = new FileOutputStream(file(), false);
		out.write(header);
		out.write(notice);
		out.write(trimmed);
		out.flush();
		size = header.length + notice.length + trimmed.length;
	}

	@Override
	public synchronized void close() throws IOException {
		if (out == null) {
			return;
		}
		try {
			// flush runs inside try so the stream is still closed if it throws.
			flush();
		} finally {
			if (out != null) {
				out.close();
			}
			out = null;
		}
	}
}
