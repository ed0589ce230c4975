/*
 * Backs the launcher's key-value store with SharedPreferences. Reads go straight to the
 * preferences with the caller's defaults; each edit() opens its own SharedPreferences.Editor,
 * whose put and remove calls chain on the same Edit object until apply writes the changes in the
 * background or commit writes them before returning.
 */
package com.normerel.zalsalix.android;

import android.content.SharedPreferences;

import com.normerel.zalsalix.launcher.LauncherStore;

final class AndroidStore implements LauncherStore {
    private final SharedPreferences preferences;

    public AndroidStore(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean contains(final String key) {
        return preferences.contains(key);
    }

    @Override
    public Edit edit() {
        // Changes made through this Edit stay invisible to readers until apply or commit is
        // called.
        final SharedPreferences.Editor editor = preferences.edit();
        return new Edit() {
            @Override
            public void apply() {
                editor.apply();
            }

            @Override
            public void commit() {
                editor.commit();
            }

            @Override
            public Edit putBoolean(final String key, final boolean value) {
                editor.putBoolean(key, value);
                // Returns the same Edit so calls can be chained.
                return this;
            }

            @Override
            public Edit putInt(final String key, final int value) {
                editor.putInt(key, value);
                return this;
            }

            @Override
            public Edit putLong(final String key, final long value) {
                editor.putLong(key, value);
                return this;
            }

            @Override
            public Edit putString(final String key, final String value) {
                editor.putString(key, value);
                return this;
            }

            @Override
            public Edit remove(final String key) {
                editor.remove(key);
                return this;
            }
        };
    }

    @Override
    public Object get(final String key) {
        // Returns the stored value whatever its type, or null when the key is absent.
        return preferences.getAll().get(key);
    }

    @Override
    public boolean getBoolean(final String key, final boolean defaultValue) {
        // The default is returned only when the key is absent; a key stored with another type
        // makes SharedPreferences throw ClassCastException.
        return preferences.getBoolean(key, defaultValue);
    }

    @Override
    public int getInt(final String key, final int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    @Override
    public long getLong(final String key, final long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    @Override
    public String getString(final String key, final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
