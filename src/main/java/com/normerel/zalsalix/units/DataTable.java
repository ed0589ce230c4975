/*
 * Collects elements by id from ini-style .txt and SLK text, creating an Element the first time an
 * id is seen and letting later files overwrite or add fields on the same element. Both readers
 * stream lines as UTF-8 and pass each raw value text to Element.setField, which splits it into a
 * list. Elements keep the order in which their ids first appeared. The world editor strings are
 * kept only to look up localized texts on request.
 */
package com.normerel.zalsalix.units;

import com.normerel.zalsalix.util.War3ID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.normerel.zalsalix.util.StringBundle;

/**
 * One of the game's tables: sections of .txt files ([Section] then key=value lines) and rows of
 * SLK files, by id. Reading several files into one table merges their fields by id.
 */
public class DataTable implements ObjectData {
	private final StringBundle worldEditStrings;
	/**
	 * The LinkedHashMap keeps first-insertion order for keySet, and putting an id again keeps its
	 * place.
	 */
	private final Map<String, Element> elements = new LinkedHashMap<>();

	public DataTable(final StringBundle worldEditStrings) {
		this.worldEditStrings = worldEditStrings;
	}

	@Override
	public Element get(final String id) {
		return this.elements.get(id);
	}

	/** The row of the id's four characters. */
	public Element get(final War3ID id) {
		return get(id.asStringValue());
	}

	public void put(final String id, final Element element) {
		this.elements.put(id, element);
	}

	public Set<String> keySet() {
		return this.elements.keySet();
	}

	/** The text that the world editor strings give for a key such as WESTRING_UNKNOWN. */
	public String getLocalizedString(final String key) {
		return this.worldEditStrings.getString(key);
	}

	/**
	 * Reuses the element already held for an id, so reading a second file adds to it instead of
	 * replacing it.
	 */
	private Element produce(final String id) {
		Element element = this.elements.get(id);
		if (element == null) {
			element = new Element(id, this);
			this.elements.put(id, element);
		}
		return element;
	}

	/**
	 * Reads an ini-style .txt file (UTF-8). Lines starting with // are comments. A value is a
	 * comma-separated list, and double quotes keep commas within one value. With
	 * {@code canProduce} false, only sections that the table already holds are read.
	 */
	public void readTXT(final InputStream txt, final boolean canProduce) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(txt, StandardCharsets.UTF_8));
		Element current = null;
		String line;
		while ((line = reader.readLine()) != null) {
			// Drops a byte order mark, which would otherwise make a first-line section header fail
			// the "[" test.
			if (!line.isEmpty() && (line.charAt(0) == '\uFEFF')) {
				line = line.substring(1);
			}
			line = line.trim();
			if (line.isEmpty() || line.startsWith("//")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				final String id = line.substring(1, line.length() - 1);
				// With canProduce false, current becomes null for an unknown section, so its key
				// lines are skipped until the next header.
				current = canProduce ? produce(id) : this.elements.get(id);
			}
			else if (current != null) {
				final int equals = line.indexOf('=');
				// A line with no '=' or starting with '=' is ignored, and a repeated key replaces
				// the earlier value.
				if (equals > 0) {
					current.setField(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}
	}

	/**
	 * Reads an SLK table. Its C;X;Y;K records place values in cells, and a record without X or Y
	 * keeps the last one. The first row names the fields, and the first column holds each row's
	 * id.
	 */
	public void readSLK(final InputStream slk) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(slk, StandardCharsets.UTF_8));
		final Map<Integer, String> fieldNames = new HashMap<>();
		final Map<Integer, Element> rows = new HashMap<>();
		// x and y persist across records, so "C;Y3;X1;K..." followed by "C;X2;K..." fills cells
		// (1, 3) and (2, 3).
		int x = 1;
		int y = 1;
		String line;
		while ((line = reader.readLine()) != null) {
			if (!line.startsWith("C;")) {
				continue;
			}
			String value = null;
			int start = 2;
			while (start < line.length()) {
				final char kind = line.charAt(start);
				if (kind == 'K') {
					// K is taken as the last part, so the value is the rest of the line,
					// semicolons included.
					value = line.substring(start + 1).trim();
					break;
				}
				int end = line.indexOf(';', start);
				if (end < 0) {
					end = line.length();
				}
				if (kind == 'X') {
					// A non-numeric X or Y makes parseInt throw NumberFormatException out of this
					// method.
					x = Integer.parseInt(line.substring(start + 1, end).trim());
				}
				else if (kind == 'Y') {
					y = Integer.parseInt(line.substring(start + 1, end).trim());
				}
				start = end + 1;
			}
			if (value == null) {
				continue;
			}
			if ((value.length() >= 2) && value.startsWith("\"") && value.endsWith("\"")) {
				value = value.substring(1, value.length() - 1);
			}
			// Row 1 only names columns; its values are never stored on an element.
			if (y == 1) {
				fieldNames.put(x, value);
				continue;
			}
			// Column 1 creates or reuses the element for the id, then falls through so the id is
			// also stored under the first column's field name.
			if (x == 1) {
				rows.put(y, produce(value));
			}
			final Element row = rows.get(y);
			final String field = fieldNames.get(x);
			// Cells of a row whose id has not appeared yet, or of a column without a name, are
			// dropped.
			if ((row != null) && (field != null)) {
				row.setField(field, value);
			}
		}
	}
}
