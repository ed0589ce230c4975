/*
 * Wraps an int object id with value equality. fromString and asStringValue convert through
 * RawcodeUtils, and fromFieldValue maps a blank or "_" field to NONE before converting.
 */
package com.normerel.zalsalix.util;

/**
 * A four-character object id such as "hfoo", held as the big-endian int that scripts pass around.
 */
public final class War3ID {
	/** The id 0, which object data uses for "no object". */
	public static final War3ID NONE = new War3ID(0);

	private final int value;

	public War3ID(final int value) {
		this.value = value;
	}

	public static War3ID fromString(final String idString) {
		return new War3ID(RawcodeUtils.toInt(idString));
	}

	/**
	 * Reads an id from an object data field. An empty field, or one holding the "_" placeholder, gives
	 * {@link #NONE}.
	 */
	public static War3ID fromFieldValue(final String fieldValue) {
		// Null counts as empty, so it also gives NONE. Other text is trimmed first, so " hfoo "
		// reads as "hfoo".
		final String trimmed = fieldValue == null ? "" : fieldValue.trim();
		if (trimmed.isEmpty() || "_".equals(trimmed)) {
			return NONE;
		}
		return fromString(trimmed);
	}

	public int getValue() {
		return this.value;
	}

	public String asStringValue() {
		return RawcodeUtils.toString(this.value);
	}

	@Override
	public boolean equals(final Object obj) {
		// Equal by value alone, so NONE equals any War3ID of 0.
		return (obj instanceof War3ID) && (((War3ID) obj).value == this.value);
	}

	@Override
	public int hashCode() {
		// The int itself is the hash, which agrees with equals.
		return this.value;
	}

	@Override
	public String toString() {
		return asStringValue();
	}
}
