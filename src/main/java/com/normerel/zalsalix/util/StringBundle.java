/*
 * Defines a key-to-string lookup with a case-sensitive variant, plus a fallback bundle that echoes
 * keys.
 */
package com.normerel.zalsalix.util;

public interface StringBundle {
	/** Bundle that returns every key as itself. */
	StringBundle EMPTY = new StringBundle() {
		@Override
		public String getStringCaseSensitive(final String key) {
			return key;
		}

		@Override
		public String getString(final String string) {
			return string;
		}
	};

	String getString(String string);

	/**
	 * EMPTY returns the argument here too, so case never matters there.
	 */
	String getStringCaseSensitive(String string);
}
