/*
 * Answers reads of an ability's data fields with values set by script, falling back to the
 * underlying object, while every write goes straight through. The static of method copies the
 * script fields once with lowercased keys. Each getter first asks touched whether any key exists
 * for the field and, if not, delegates unchanged. For touched fields, getFieldAsList builds the
 * merged list, and the single-value, integer and float getters all derive their answers from it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A {@link GameObject} view over an ability's base object that layers in the
 * ability's {@link AbstractCAbility#getScriptFields() script fields}.
 *
 * <p>
 * Script field keys have the form {@code field#index} or {@code field#list}
 * and are matched case-insensitively. Reads of fields that have any script
 * value are answered from the merged values; all other reads and every write
 * are forwarded to the base object.
 */
public final class ScriptFieldOverlay implements GameObject {
	private final GameObject base;
	/**
	 * Lowercased snapshot filled once in of, so script fields added to the ability later do not
	 * appear in this overlay.
	 */
	private final Map<String, String> own;

	private ScriptFieldOverlay(final GameObject base, final Map<String, String> own) {
		this.base = base;
		this.own = own;
	}

	/**
	 * Returns {@code base} wrapped so script-set fields shadow its values, or
	 * {@code base} itself when there is nothing to overlay or it is already
	 * wrapped.
	 */
	public static GameObject of(final AbstractCAbility ability, final GameObject base) {
		final Map<String, String> fields = ability.getScriptFields();
		// An existing overlay is returned as is, so this ability's fields are not layered on top
		// of it a second time.
		if (fields.isEmpty() || base instanceof ScriptFieldOverlay) {
			return base;
		}
		final Map<String, String> lowerCase = new HashMap<>();
		for (final Map.Entry<String, String> entry : fields.entrySet()) {
			lowerCase.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
		}
		return new ScriptFieldOverlay(base, lowerCase);
	}

	private String ownValue(final String field, final int index) {
		// A negative index reads slot 0: field Cool at index -1 looks up key cool#0.
		return this.own.get(field.toLowerCase(Locale.ROOT) + "#" + Math.max(0, index));
	}

	private String ownList(final String field) {
		return this.own.get(field.toLowerCase(Locale.ROOT) + "#list");
	}

	private boolean touched(final String field) {
		// The trailing # keeps field Art from claiming keys such as arts#0.
		final String prefix = field.toLowerCase(Locale.ROOT) + "#";
		for (final String key : this.own.keySet()) {
			if (key.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<String> getFieldAsList(final String field) {
		if (!touched(field)) {
			return this.base.getFieldAsList(field);
		}
		final List<String> merged = new ArrayList<>();
		final String list = ownList(field);
		if (list != null) {
			// A list value replaces the base list outright; split with limit -1 keeps empty slots,
			// so a,,b, gives four entries, and an empty string gives an empty list.
			if (!list.isEmpty()) {
				Collections.addAll(merged, list.split(",", -1));
			}
		} else {
			final List<String> baseList = this.base.getFieldAsList(field);
			if (baseList != null) {
				merged.addAll(baseList);
			}
		}
		final String prefix = field.toLowerCase(Locale.ROOT) + "#";
		// Indexed keys then override single slots, padding gaps with base values: list a plus key
		// #2 set to x gives a, base slot 1, x. Each set writes only its own slot, so map order
		// does not change the result.
		for (final Map.Entry<String, String> entry : this.own.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				final String suffix = entry.getKey().substring(prefix.length());
				if ("list".equals(suffix)) {
					continue;
				}
				final int index = parseIndex(suffix);
				// Keys like cool#abc or cool#-1 parse to a negative index and are skipped.
				if (index < 0) {
					continue;
				}
				while (merged.size() <= index) {
					merged.add(this.base.getField(field, merged.size()));
				}
				merged.set(index, entry.getValue());
			}
		}
		return merged;
	}

	private static int parseIndex(final String text) {
		try {
			return Integer.parseInt(text);
		} catch (final NumberFormatException exc) {
			return -1;
		}
	}

	@Override
	public String getField(final String field) {
		if (!touched(field)) {
			return this.base.getField(field);
		}
		return String.join(",", getFieldAsList(field));
	}

	@Override
	public String getField(final String field, final int index) {
		if (!touched(field)) {
			return this.base.getField(field, index);
		}
		final List<String> merged = getFieldAsList(field);
		if (merged.isEmpty()) {
			return "";
		}
		// An index past the end reads the last entry: merged 5,10 at index 7 gives 10.
		return merged.get(Math.min(Math.max(0, index), merged.size() - 1));
	}

	@Override
	public int getFieldValue(final String field) {
		return getFieldValue(field, 0);
	}

	@Override
	public int getFieldValue(final String field, final int index) {
		if (!touched(field)) {
			return this.base.getFieldValue(field, index);
		}
		// Tries int, then long cast down to int, then float truncated toward zero, so 1.000000
		// gives 1 and unparsable text gives 0.
		final String text = getField(field, index).trim();
		try {
			return Integer.parseInt(text);
		} catch (final NumberFormatException ignored) {
			// fall through to wider numeric parsing (e.g. "1.000000")
		}
		try {
			return (int) Long.parseLong(text);
		} catch (final NumberFormatException ignored) {
			return (int) parseNumber(text);
		}
	}

	@Override
	public float getFieldFloatValue(final String field) {
		return getFieldFloatValue(field, 0);
	}

	@Override
	public float getFieldFloatValue(final String field, final int index) {
		if (!touched(field)) {
			return this.base.getFieldFloatValue(field, index);
		}
		return parseNumber(getField(field, index));
	}

	private static float parseNumber(final String text) {
		try {
			return Float.parseFloat(text.trim());
		} catch (final NumberFormatException ignored) {
			return 0;
		}
	}

	@Override
	public void setField(final String field, final String value) {
		// Writes reach only the base; for a field with a script value the overlay keeps returning
		// that value, so the write is not seen through these getters.
		this.base.setField(field, value);
	}

	@Override
	public void setField(final String slk, final String field, final String value) {
		this.base.setField(slk, field, value);
	}

	@Override
	public void setField(final String slk, final String field, final String value, final int index) {
		this.base.setField(slk, field, value, index);
	}

	@Override
	public void clearFieldList(final String slk, final String field) {
		this.base.clearFieldList(slk, field);
	}

	/**
	 * Object lists and the key set below come from the base alone, ignoring script fields.
	 */
	@Override
	public List<? extends GameObject> getFieldAsList(final String field, final ObjectData objectData) {
		return this.base.getFieldAsList(field, objectData);
	}

	@Override
	public String getId() {
		return this.base.getId();
	}

	@Override
	public ObjectData getTable() {
		return this.base.getTable();
	}

	@Override
	public String getName() {
		return this.base.getName();
	}

	@Override
	public String getLegacyName() {
		return this.base.getLegacyName();
	}

	@Override
	public Set<String> keySet() {
		return this.base.keySet();
	}
}
