/*
 * Parses text starting with "ID" into rows of cell values: each line splits into ';'-separated
 * commands, X and Y set a 1-based column and row, kept 0-based, and K stores a value at that cell.
 */
package com.normerel.zalsalix.util;

import java.util.ArrayList;
import java.util.List;

public class SlkFile {
	// TODO make complete

	public List<List<Object>> rows = new ArrayList<>();

	public SlkFile(final String slkString) {
		if (slkString != null) {
			this.load(slkString);
		}
	}

	public void load(final String slkString) {
		if (!slkString.startsWith("ID")) {
			throw new IllegalStateException("WrongMagicNumber");
		}
		final String[] lines = slkString.split("\n");
		// Column and row carry over between lines, so a K with no X or Y writes to the last
		// addressed cell; before any X or Y, that is cell 0,0.
		int c = 0;
		int r = 0;

		for (final String line : lines) {
			if (line.isEmpty() || line.charAt(0) == 'B') {
				continue; // bounds
			}
			final String[] merges = line.split(";");
			for (final String command : merges) {
				if (command.isEmpty()) {
					continue;
				}
				// other commands are ignored
				switch (command.charAt(0)) {
				case 'X':
					c = Integer.parseInt(command.substring(1).trim(), 10) - 1;
					break;
				case 'Y':
					r = Integer.parseInt(command.substring(1).trim(), 10) - 1;
					break;
				case 'K':
					while (r >= this.rows.size()) {
						this.rows.add(null);
					}
					if (this.rows.get(r) == null) {
						this.rows.set(r, new ArrayList<>());
					}
					final String value = command.substring(1).trim();
					// Quoted values lose their first and last characters, TRUE and FALSE become
					// Booleans, and other text must parse as a Float.
					final Object cv = value.isEmpty() ? null
							: value.charAt(0) == '"' ? value.substring(1, value.length() - 1)
									: "TRUE".equals(value) ? Boolean.TRUE
											: "FALSE".equals(value) ? Boolean.FALSE : Float.parseFloat(value);
					final List<Object> rr = this.rows.get(r);
					while (c >= rr.size()) {
						rr.add(null);
					}
					rr.set(c, cv);
					break;
				}
			}
		}

	}
}
