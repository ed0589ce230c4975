/*
 * Parses a SubRip file line by line into parallel lists of start times, end times and texts, with
 * times in milliseconds, and answers which text covers a given time. A null file gives an empty
 * set of captions. A file that fails to read is logged rather than thrown, and keeps the captions
 * read before the failure.
 */
package com.normerel.zalsalix.movie;

import com.normerel.zalsalix.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads captions in the SubRip format.
 */
public final class MovieCaptions {
	/**
	 * Matches a time line such as 00:01:02,5 --> 00:01:04.250, where either a comma or a dot
	 * separates the fraction.
	 */
	private static final Pattern TIMES = Pattern
			.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");
	/**
	 * Removes HTML-like tags and brace blocks that begin with a backslash.
	 */
	private static final Pattern TAGS = Pattern.compile("<[^>]*>|\\{\\\\[^}]*\\}");

	private final List<Long> starts = new ArrayList<>();
	private final List<Long> ends = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();

	private MovieCaptions() {
	}

	/**
	 * Stores a caption only when a time line has opened it and some text followed; the line buffer
	 * is cleared either way.
	 */
	private void add(final long start, final long end, final StringBuilder lines) {
		if ((start >= 0) && (lines.length() > 0)) {
			starts.add(start);
			ends.add(end);
			texts.add(lines.toString());
		}
		lines.setLength(0);
	}

	private static long millis(final Matcher time, final int group) {
		// The fraction is padded or cut to three digits, so 01:02:03,5 gives 3,600,000 + 120,000 +
		// 3,000 + 500 = 3,723,500 ms, and ,1234 counts as 123 ms.
		String fraction = time.group(group + 3);
		while (fraction.length() < 3) {
			fraction += "0";
		}
		return (Long.parseLong(time.group(group)) * 3_600_000) + (Long.parseLong(time.group(group + 1)) * 60_000)
				+ (Long.parseLong(time.group(group + 2)) * 1_000) + Long.parseLong(fraction.substring(0, 3));
	}

	public static MovieCaptions read(final File srt) {
		final MovieCaptions captions = new MovieCaptions();
		if (srt == null) {
			return captions;
		}
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(Files.newInputStream(srt.toPath()), StandardCharsets.UTF_8))) {
			final StringBuilder lines = new StringBuilder();
			long start = -1;
			long end = -1;
			String line;
			while ((line = in.readLine()) != null) {
				// Drops the byte order mark that may start the file.
				line = line.replace("\uFEFF", "").trim();
				final Matcher time = TIMES.matcher(line);
				if (time.find()) {
					// A new time line closes the caption before it.
					captions.add(start, end, lines);
					start = millis(time, 1);
					end = millis(time, 5);
				}
				else if (line.isEmpty()) {
					captions.add(start, end, lines);
					// A blank line ends the caption, so any text after it is ignored until the
					// next time line.
					start = -1;
				}
				else if (start >= 0) {
					if (lines.length() > 0) {
						lines.append('\n');
					}
					lines.append(TAGS.matcher(line).replaceAll(""));
				}
			}
			// Keeps the last caption when the file does not end with a blank line.
			captions.add(start, end, lines);
		}
		catch (final IOException | RuntimeException e) {
			Log.error("Unable to read the captions " + srt + ": " + e);
		}
		return captions;
	}

	/**
	 * @return The caption at the time in milliseconds, or null when nothing is
	 *         shown then.
	 */
	public String at(final long millis) {
		// Where times overlap, the earlier caption wins; the end time is exclusive.
		for (int i = 0; i < texts.size(); i++) {
			if ((millis >= starts.get(i)) && (millis < ends.get(i))) {
				return texts.get(i);
			}
		}
		return null;
	}

	public List<String> getTexts() {
		return Collections.unmodifiableList(texts);
	}

	public int size() {
		return texts.size();
	}
}
