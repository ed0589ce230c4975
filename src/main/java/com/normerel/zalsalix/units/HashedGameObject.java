/*
 * Stores each field as a list of strings parsed from comma-separated text, and answers
 * GameObject's getters from that map with fixed rules: absent fields give "" or 0, indices clamp
 * into the list, and numbers that fail to parse become 0. Every stored value passes through a
 * static pool that maps equal strings to one instance, so objects reading the same tables hold one
 * copy of repeated values. The pool is shared by all objects and threads until releaseSharedValues
 * clears it, while each object's field map is a plain HashMap.
 */
package com.normerel.zalsalix.units;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A game object whose fields sit in a hash map, each a list of values. Field names are matched
 * as written. Equal values are shared between all objects until {@link #releaseSharedValues()}.
 */
public abstract class HashedGameObject implements GameObject {
	/**
	 * A concurrent map, so the pool's own lookups and insertions can run from several threads.
	 */
	private static final Map<String, String> SHARED_VALUES = new ConcurrentHashMap<>();

	private final String id;
	private final Map<String, List<String>> fields = new HashMap<>();

	protected HashedGameObject(final String id) {
		this.id = id;
	}

	/**
	 * Forgets the pool of shared values, so that the memory of values no object holds any more can
	 * be reclaimed. Values read later start a new pool.
	 */
	public static void releaseSharedValues() {
		SHARED_VALUES.clear();
	}

	private static String shared(final String value) {
		// putIfAbsent returns the instance already pooled, or null when this value was just added
		// and is itself the pooled one.
		final String known = SHARED_VALUES.putIfAbsent(value, value);
		return known == null ? value : known;
	}

	/**
	 * Splits a field's text at the commas that stand outside double quotes, and drops the quotes:
	 * {@code "a,b",c} gives the two values {@code a,b} and {@code c}.
	 */
	static List<String> parseValues(final String text) {
		final List<String> values = new ArrayList<>();
		final StringBuilder value = new StringBuilder();
		boolean quoted = false;
		// A quote only toggles the state and is never copied, so the text ab""c gives abc.
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			}
			else if ((c == ',') && !quoted) {
				values.add(shared(value.toString()));
				value.setLength(0);
			}
			else {
				value.append(c);
			}
		}
		// The last value is always added, so "" gives one empty value and "a," gives a and an
		// empty value.
		values.add(shared(value.toString()));
		return values;
	}

	public boolean hasField(final String field) {
		return this.fields.containsKey(field);
	}

	/** The number of fields. */
	public int size() {
		return this.fields.size();
	}

	@Override
	public List<String> getFieldAsList(final String field) {
		final List<String> values = this.fields.get(field);
		// A copy, so callers may change it without touching the stored field.
		return values == null ? new ArrayList<>() : new ArrayList<>(values);
	}

	@Override
	public String getField(final String field) {
		final List<String> values = this.fields.get(field);
		return values == null ? "" : String.join(",", values);
	}

	/**
	 * One value of a field; an index past the end gives the last value, as lists written for
	 * fewer levels than an object has do. An absent field gives "".
	 */
	@Override
	public String getField(final String field, final int index) {
		final List<String> values = this.fields.get(field);
		if ((values == null) || values.isEmpty()) {
			return "";
		}
		// Values [a, b] give a for index -1 and b for index 5.
		return values.get(Math.min(Math.max(0, index), values.size() - 1));
	}

	@Override
	public int getFieldValue(final String field) {
		return getFieldValue(field, 0);
	}

	/**
	 * The value as a whole number: a long keeps its low 32 bits, "1.5" gives 1, and text that is no
	 * number gives 0.
	 */
	@Override
	public int getFieldValue(final String field, final int index) {
		final String text = getField(field, index).trim();
		try {
			// "2147483648" parses as a long and wraps to -2147483648; "1.5" fails as a long and
			// falls through to float, giving 1.
			return (int) Long.parseLong(text);
		}
		catch (final NumberFormatException exc) {
			return (int) parseFloat(text);
		}
	}

	@Override
	public float getFieldFloatValue(final String field) {
		return getFieldFloatValue(field, 0);
	}

	@Override
	public float getFieldFloatValue(final String field, final int index) {
		return parseFloat(getField(field, index).trim());
	}

	private static float parseFloat(final String text) {
		try {
			return Float.parseFloat(text);
		}
		catch (final NumberFormatException exc) {
			return 0;
		}
	}

	/** Sets a field from its text, a comma-separated list as the tables write it. */
	@Override
	public void setField(final String field, final String value) {
		// Replaces the whole list; nothing is merged with earlier values.
		this.fields.put(field, parseValues(value));
	}

	public void setField(final String field, final List<String> values) {
		final List<String> copy = new ArrayList<>(values.size());
		for (final String value : values) {
			copy.add(shared(value));
		}
		this.fields.put(field, copy);
	}

	@Override
	public void setField(final String slk, final String field, final String value) {
		setField(field, value);
	}

	/** Sets one value of a field's list, padding it with "" up to the index. */
	@Override
	public void setField(final String slk, final String field, final String value, final int index) {
		// On an absent field, index 2 gives ["", "", value].
		final List<String> values = this.fields.computeIfAbsent(field, key -> new ArrayList<>());
		while (values.size() <= index) {
			values.add("");
		}
		values.set(index, shared(value));
	}

	@Override
	public void clearFieldList(final String slk, final String field) {
		this.fields.remove(field);
	}

	@Override
	public List<? extends GameObject> getFieldAsList(final String field, final ObjectData objectData) {
		final List<GameObject> objects = new ArrayList<>();
		for (final String objectId : getFieldAsList(field)) {
			// Ids are trimmed, so spaces after the commas in a list do not prevent a match.
			final GameObject object = objectData.get(objectId.trim());
			if (object != null) {
				objects.add(object);
			}
		}
		return objects;
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		// Field names are case-sensitive, so "Name" here and the "name" of getLegacyName are
		// separate fields.
		return getField("Name");
	}

	/** The name in the SLK tables' "name" column, which older scripts use for unit types. */
	@Override
	public String getLegacyName() {
		return getField("name");
	}

	@Override
	public Set<String> keySet() {
		// A read-only view: it reflects later changes to the fields but cannot be used to remove
		// them.
		return Collections.unmodifiableSet(this.fields.keySet());
	}
}
