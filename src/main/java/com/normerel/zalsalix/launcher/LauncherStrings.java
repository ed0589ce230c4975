package com.normerel.zalsalix.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher's strings.xml, read as {@code <string name="...">} entries.
 */
public final class LauncherStrings {

	/**
	 * The body is non-greedy and DOTALL, so each entry ends at its first closing tag and may span
	 * lines. Attributes after name are ignored.
	 */
	private static final Pattern STRING = Pattern.compile("<string name=\"([^\"]+)\"[^>]*>(.*?)</string>",
			Pattern.DOTALL);

	private final Map<String, String> strings = new HashMap<>();

	public LauncherStrings(final InputStream stream) throws IOException {
		final String text = new String(LauncherImages.bytes(stream), StandardCharsets.UTF_8);
		final Matcher matcher = STRING.matcher(text);
		while (matcher.find()) {
			// A repeated name keeps its last entry.
			this.strings.put(matcher.group(1), unescape(matcher.group(2)));
		}
	}

	/** A byte count in decimal units, one decimal below 10. */
	public static String size(final long bytes) {
		if (bytes < 1000) {
			return bytes + " B";
		}
		final String[] units = {"kB", "MB", "GB", "TB"};
		double value = bytes / 1000.0;
		int unit = 0;
		// Scaling stops at TB, so 5e15 bytes gives "5000 TB".
		while ((value >= 1000) && (unit < (units.length - 1))) {
			value /= 1000;
			unit++;
		}
		// 1500 gives "1.5 kB" and 15000 gives "15 kB". Locale.ROOT keeps '.' as the decimal
		// separator.
		return String.format(Locale.ROOT, (value < 10) ? "%.1f %s" : "%.0f %s", value, units[unit]);
	}

	/**
	 * Resolves backslash escapes ({@code \n}, {@code \t}, otherwise the next
	 * character literally) and the basic XML entities.
	 */
	private static String unescape(final String text) {
		final StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			// A lone trailing backslash is kept as is.
			if ((c != '\\') || ((i + 1) >= text.length())) {
				out.append(c);
				continue;
			}
			final char escaped = text.charAt(++i);
			out.append((escaped == 'n') ? '\n' : (escaped == 't') ? '\t' : escaped);
		}
		// &amp; last, so an escaped entity is not decoded twice.
		return out.toString().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/** A missing key returns the key itself. */
	public String get(final String key) {
		final String value = this.strings.get(key);
		return (value != null) ? value : key;
	}

	/** Applies a second strings.xml on top, parsed the same way. */
	public void overlay(final InputStream stream) throws IOException {
		final String text = new String(LauncherImages.bytes(stream), StandardCharsets.UTF_8);
		final Matcher matcher = STRING.matcher(text);
		while (matcher.find()) {
			// Keys found here replace earlier values; all other keys stay.
			this.strings.put(matcher.group(1), unescape(matcher.group(2)));
		}
	}

	/** The string for {@code key}, formatted with {@code args}. */
	public String get(final String key, final Object... args) {
		// The text is a format string, so a literal '%' in it must be written "%%" when args are
		// given.
		return String.format(Locale.ROOT, get(key), args);
	}

}
