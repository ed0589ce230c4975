/*
 * Parses ini text into the public sections map, in order of first appearance, with each section a
 * map from key to value.
 */
package com.normerel.zalsalix.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini text split into [sections] of key=value pairs. Lines starting with ; or // are
 * comments; a key repeated within a section keeps its last value.
 */
public class IniFile {
	public final Map<String, Map<String, String>> sections = new LinkedHashMap<>();

	public IniFile(final String contents) {
		Map<String, String> section = null;
		for (String line : contents.split("\r?\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith(";") || line.startsWith("//")) {
				continue;
			}
			// A section whose name appears twice gathers both bodies into one map.
			if (line.startsWith("[") && line.endsWith("]")) {
				section = this.sections.computeIfAbsent(line.substring(1, line.length() - 1),
						name -> new LinkedHashMap<>());
			}
			else if (section != null) {
				final int equals = line.indexOf('=');
				// A line with no = or starting with = is skipped. Only the first = splits the
				// line, so "a=b=c" gives key a with value "b=c".
				if (equals > 0) {
					section.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}
	}
}
