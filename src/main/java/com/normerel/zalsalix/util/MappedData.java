/*
 * Table of named rows, each a MappedDataRow of column label to value, loaded from SLK spreadsheet
 * text or INI text. SLK row keys and the names given to getRow, getProperty and setRow are
 * lowercased. Loading more content merges into existing rows, with later values replacing earlier
 * ones under the same column label.
 */
package com.normerel.zalsalix.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MappedData implements Iterable<Map.Entry<String, MappedDataRow>> {
	private final Map<String, MappedDataRow> stringToHeaderRowMap;

	public MappedData() {
		this(null);
	}

	public MappedData(final String contents) {
		this.stringToHeaderRowMap = new HashMap<>();
		if (contents != null) {
			load(contents);
		}
	}

	/**
	 * Turns whole floats into integer text so numeric SLK keys match string lookups: 3.0f gives
	 * "3", while 2.5f gives "2.5".
	 */
	private static String numericKey(final float value) {
		final long asLong = (long) value;
		if (value == asLong) {
			return Long.toString(asLong);
		}
		return Float.toString(value);
	}

	public Object getProperty(final String headerName, final String propertyKey) {
		final MappedDataRow headerRow = this.stringToHeaderRowMap.get(headerName.toLowerCase(Locale.ROOT));
		return headerRow.get(propertyKey);
	}

	public MappedDataRow getRow(final String headerName) {
		return this.stringToHeaderRowMap.get(headerName.toLowerCase(Locale.ROOT));
	}

	@Override
	public Iterator<Map.Entry<String, MappedDataRow>> iterator() {
		return this.stringToHeaderRowMap.entrySet().iterator();
	}

	public void load(final String contents) {
		// Content starting with "ID;" is parsed as SLK, anything else as INI.
		if (contents.startsWith("ID;")) {
			final SlkFile slkFile = new SlkFile(contents);
			final List<List<Object>> rows = slkFile.rows;
			final List<Object> headerRow = rows.get(0);
			int keyColumnIndex = 0;
			// The first SLK row holds column labels; the key column is column 0 unless a later
			// column is labelled AnimationEventCode, and the last such column wins.
			for (int i = 1; i < headerRow.size(); i++) {
				if ("AnimationEventCode".equals(headerRow.get(i))) {
					keyColumnIndex = i;
				}
			}
			for (int rowIndex = 1, rowCount = rows.size(); rowIndex < rowCount; rowIndex++) {
				final List<Object> row = rows.get(rowIndex);
				if (row == null) {
					continue;
				}
				Object keyValue = row.get(keyColumnIndex);
				// A "_" in that key column falls back to the column-0 value as the key.
				if (("_".equals(keyValue)) && (keyColumnIndex != 0)) {
					keyValue = row.get(0);
				}
				final String key;
				if (keyValue instanceof Float) {
					key = numericKey(((Float) keyValue).floatValue());
				}
				else if (keyValue == null) {
					key = null;
				}
				else {
					key = keyValue.toString();
				}
				// Rows with no key value are skipped.
				if (key == null) {
					continue;
				}
				final String lowercaseKey = key.toLowerCase(Locale.ROOT);
				if (!this.stringToHeaderRowMap.containsKey(lowercaseKey)) {
					this.stringToHeaderRowMap.put(lowercaseKey, new MappedDataRow());
				}
				final MappedDataRow colLabelValue = this.stringToHeaderRowMap.get(lowercaseKey);
				final int columnCount = headerRow.size();
				for (int i = 0; i < columnCount; i++) {
					final Object header = headerRow.get(i);
					String columnLabel = null;
					if (header == null) {
						columnLabel = null;
					}
					else {
						columnLabel = header.toString();
					}
					if (columnLabel == null) {
						// Unlabelled columns get a positional label, such as "3column" for index
						// 3.
						columnLabel = i + "column";
					}
					// Rows shorter than the header store null for the missing columns.
					colLabelValue.put(columnLabel, i < row.size() ? row.get(i) : null);
				}
			}
		}
		else {
			final IniFile iniFile = new IniFile(contents);
			for (final Map.Entry<String, Map<String, String>> tableLabelAndCols : iniFile.sections.entrySet()) {
				final String tableLabel = tableLabelAndCols.getKey();
				// INI section names are stored as given, without lowercasing.
				if (!this.stringToHeaderRowMap.containsKey(tableLabel)) {
					this.stringToHeaderRowMap.put(tableLabel, new MappedDataRow());
				}
				final MappedDataRow colLabelValue = this.stringToHeaderRowMap.get(tableLabel);
				for (final Map.Entry<String, String> colLabelAndValue : tableLabelAndCols.getValue().entrySet()) {
					colLabelValue.put(colLabelAndValue.getKey(), colLabelAndValue.getValue());
				}
			}
		}
	}

	public void setRow(final String rowKey, final MappedDataRow data) {
		this.stringToHeaderRowMap.put(rowKey.toLowerCase(Locale.ROOT), data);
	}
}
