/*
 * Declares access to an object's fields by name: as a whole, as value lists, or as single values
 * parsed to numbers. It also declares setters that replace a field, clear it or set one index. The
 * default methods only forward to the abstract getters, so their results for absent fields and
 * out-of-range indices come from the implementation.
 */
package com.normerel.zalsalix.units;

import java.util.List;
import java.util.Set;

/**
 * One row of the game's object data: a unit, ability, upgrade or section of an ini-style table,
 * whose fields hold comma-separated lists of values.
 */
public interface GameObject {
	List<String> getFieldAsList(String field);

	/** The whole field, its values joined by commas; "" when the field is absent. */
	String getField(String field);

	String getField(String field, int index);

	int getFieldValue(String field);

	int getFieldValue(String field, int index);

	float getFieldFloatValue(String field);

	float getFieldFloatValue(String field, int index);

	void setField(String field, String value);

	void setField(String slk, String field, String value);

	void setField(String slk, String field, String value, int index);

	void clearFieldList(String slk, String field);

	/** The objects of {@code objectData} whose ids the field lists; unknown ids are left out. */
	List<? extends GameObject> getFieldAsList(String field, ObjectData objectData);

	String getId();

	ObjectData getTable();

	String getName();

	String getLegacyName();

	Set<String> keySet();

	default String getFieldAsString(final String field, final int index) {
		return getField(field, index);
	}

	default int getFieldAsInteger(final String field, final int index) {
		return getFieldValue(field, index);
	}

	default float getFieldAsFloat(final String field, final int index) {
		return getFieldFloatValue(field, index);
	}

	/** True for "TRUE" in any case and for any number other than zero. */
	default boolean getFieldAsBoolean(final String field, final int index) {
		// "0.5" is true by the numeric test; other text is true only if getFieldFloatValue gives
		// non-zero for it, which HashedGameObject never does.
		return "true".equalsIgnoreCase(getField(field, index).trim()) || (getFieldFloatValue(field, index) != 0);
	}

	/** Reads a field by the name of its column in the SLK tables. */
	default String readSLKTag(final String tag) {
		return getField(tag);
	}

	default int readSLKTagInt(final String tag) {
		return getFieldValue(tag);
	}

	default float readSLKTagFloat(final String tag) {
		return getFieldFloatValue(tag);
	}

	default boolean readSLKTagBoolean(final String tag) {
		// Reads index 0, the first value of the field.
		return getFieldAsBoolean(tag, 0);
	}
}
