package com.normerel.zalsalix.launcher;

/**
 * The launcher's small preference store, independent of any UI platform.
 */
public interface LauncherStore {
	boolean contains(String key);

	/** The stored value, whatever its type. */
	Object get(String key);

	String getString(String key, String defaultValue);

	int getInt(String key, int defaultValue);

	/** An absent preference reads as {@code defaultValue}. */
	boolean getBoolean(String key, boolean defaultValue);

	long getLong(String key, long defaultValue);

	/**
	 * Changes are grouped in an Edit, whose methods chain, and are ended by commit() or apply().
	 */
	Edit edit();

	/** A set of changes to the store. */
	interface Edit {
		Edit remove(String key);

		Edit putString(String key, String value);

		Edit putInt(String key, int value);

		Edit putBoolean(String key, boolean value);

		Edit putLong(String key, long value);

		void commit();

		void apply();
	}
}
