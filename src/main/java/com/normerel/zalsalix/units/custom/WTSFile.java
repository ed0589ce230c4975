/*
 * Parses a string table stream line by line into a map from number to text, which get then
 * answers. A STRING line sets the pending key, and a { line opens a block only while a key is
 * pending. Lines up to the next } line are joined with newlines and stored under that key.
 */
package com.normerel.zalsalix.units.custom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A map's or campaign's string table (war3map.wts): blocks of {@code STRING n}, then the text
 * between a line holding "{" and a line holding "}". Scripts and data name them TRIGSTR_n.
 */
public class WTSFile implements WTS {
	/**
	 * Keyed by the number after STRING; a number that appears twice keeps the later block.
	 */
	private final Map<Integer, String> strings = new HashMap<>();

	public WTSFile(final InputStream stream) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		Integer key = null;
		StringBuilder text = null;
		String line;
		// A block still open when the stream ends is never stored.
		while ((line = reader.readLine()) != null) {
			if (text != null) {
				// Inside a block, only a line that starts with } ends it. The line is not trimmed
				// first, so an indented } stays part of the text.
				if (line.startsWith("}")) {
					this.strings.put(key, text.toString());
					text = null;
					key = null;
				}
				else {
					// A newline goes only between lines, so a block of "a" then "b" gives "a\nb"
					// with no trailing newline.
					if (text.length() > 0) {
						text.append('\n');
					}
					text.append(line);
				}
				continue;
			}
			// Outside a block, a byte order mark is removed and the line is trimmed before it is
			// matched.
			final String trimmed = line.replace("\uFEFF", "").trim();
			if (trimmed.startsWith("STRING ")) {
				try {
					// For example, "STRING 12" gives key 12. A number that won't parse clears the
					// key, so the block that follows is skipped.
					key = Integer.valueOf(trimmed.substring(7).trim());
				}
				catch (final NumberFormatException exc) {
					key = null;
				}
			}
			else if (trimmed.startsWith("{") && (key != null)) {
				// A { with no pending key is ignored.
				text = new StringBuilder();
			}
		}
	}

	@Override
	public String get(final int key) {
		// Null for a number the file lacks; the int is boxed to match the Integer keys.
		return this.strings.get(key);
	}
}
