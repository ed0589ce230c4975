/*
 * Maps a string made of the prefix and a decimal number to the text stored under that number, and
 * returns any other string unchanged.
 */
package com.normerel.zalsalix.units.custom;

public interface WTS {
	String KEY_PREFIX = "TRIGSTR_";

	String get(int key);

	static String resolve(final WTS wts, final String value) {
		if ((wts == null) || (value == null) || !value.startsWith(KEY_PREFIX)) {
			return value;
		}

		long context = 0;
		// Reads digits up to the first non-digit, so "TRIGSTR_12x" looks up 12; stopping once past
		// the int range keeps the long from overflowing.
		for (int i = KEY_PREFIX.length(); i < value.length() && context <= Integer.MAX_VALUE; i++) {
			final char digit = value.charAt(i);

			if (digit >= '0' && digit <= '9') {
				context = ((context * 10) + (digit - '0'));
			}
			else {
				break;
			}
		}

		final String wtsResolved = context > Integer.MAX_VALUE ? null : wts.get((int) context);
		// A number too big for an int, or one with no entry, gives an empty string rather than
		// null.
		return wtsResolved == null ? "" : wtsResolved;
	}

	/**
	 * Puts the prefix back on the key, so "TRIGSTR_007" resolves to "TRIGSTR_7".
	 */
	WTS DO_NOTHING = new WTS() {
		@Override
		public String get(final int key) {
			return KEY_PREFIX + key;
		}
	};
}
