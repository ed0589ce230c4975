/*
 * Parses a pipe-separated text table into field names and records. The first line that is neither
 * blank nor a comment becomes the header, with type suffixes cut off. Each later line becomes a
 * record of raw cells, looked up by column index.
 */
package com.zalribex.blizzard.casc.info;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A table in the form of .build.info: a header line of fields such as "Build Key!HEX:16" and one
 * line per record, with cells separated by '|'. Blank lines and lines starting with '#' are
 * skipped.
 */
public class Info
{
	private final List<String> fieldNames = new ArrayList<>();
	private final List<String[]> records = new ArrayList<>();

	public Info(final ByteBuffer encodedText)
	{
		final String text = StandardCharsets.UTF_8.decode(encodedText).toString();
		// Splitting on an optional carriage return accepts both Windows and Unix line ends. A line
		// made only of spaces is not empty, so it is kept.
		for (final String line : text.split("\r?\n"))
		{
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			// The -1 limit keeps trailing empty cells, so the columns stay aligned with the header.
			final String[] cells = line.split("\\|", -1);
			if (fieldNames.isEmpty())
			{
				for (final String field : cells)
				{
					// The name is what comes before the type, as "Build Key" in "Build Key!HEX:16".
					final int type = field.indexOf('!');
					fieldNames.add(type == -1 ? field : field.substring(0, type));
				}
			}
			else
			{
				records.add(cells);
			}
		}
	}

	/**
	 * @return the column of the named field, or -1 when there is none
	 */
	public int getFieldIndex(final String name)
	{
		// Names are matched exactly, including case, and the first column of a repeated name wins.
		return fieldNames.indexOf(name);
	}

	/**
	 * @return the cell, or an empty string when the record is shorter than the header
	 */
	public String getField(final int recordIndex, final int fieldIndex)
	{
		// An index past the record count throws, whereas a short record only yields an empty cell.
		final String[] record = records.get(recordIndex);
		return fieldIndex < record.length ? record[fieldIndex] : "";
	}

	public int getRecordCount()
	{
		return records.size();
	}
}
