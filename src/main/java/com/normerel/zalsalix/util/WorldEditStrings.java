/*
 * Reads the two string files into one DataTable, then copies every key of every section into two
 * maps, one by exact key and one by lower-cased key. getString looks a key up without regard to
 * case, getStringCaseSensitive looks it up exactly, and both fall back to the key itself.
 */
package com.normerel.zalsalix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;

/**
 * The world editor's strings (WESTRING_... keys) from UI\WorldEditStrings.txt and
 * UI\WorldEditGameStrings.txt, by key. A key that no file holds is given back as it is.
 */
public class WorldEditStrings implements StringBundle {
	private final Map<String, String> strings = new HashMap<>();
	private final Map<String, String> lowerCaseStrings = new HashMap<>();

	public WorldEditStrings(final DataSource dataSource) throws IOException {
		// StringBundle.EMPTY, because this bundle is still being built and can't serve the table.
		final DataTable table = new DataTable(StringBundle.EMPTY);
		// The files are read in this order into one table, and a missing file is skipped.
		for (final String path : new String[] { "UI\\WorldEditStrings.txt", "UI\\WorldEditGameStrings.txt" }) {
			if (dataSource.has(path)) {
				try (InputStream stream = dataSource.getResourceAsStream(path)) {
					table.readTXT(stream, true);
				}
			}
		}
		for (final String sectionName : table.keySet()) {
			final Element section = table.get(sectionName);
			for (final String key : section.keySet()) {
				final String value = section.getField(key);
				// Section names are dropped: a key found in two sections keeps the value from the
				// section visited later.
				this.strings.put(key, value);
				// Keys that differ only in case collapse here, and the later one wins.
				this.lowerCaseStrings.put(key.toLowerCase(Locale.ROOT), value);
			}
		}
	}

	@Override
	public String getString(final String key) {
		// For example, "westring_x" finds "WESTRING_X", and an unknown key comes back unchanged.
		return this.lowerCaseStrings.getOrDefault(key.toLowerCase(Locale.ROOT), key);
	}

	@Override
	public String getStringCaseSensitive(final String key) {
		return this.strings.getOrDefault(key, key);
	}
}
