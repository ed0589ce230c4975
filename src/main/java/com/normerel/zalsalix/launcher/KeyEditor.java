package com.normerel.zalsalix.launcher;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

/**
 * Edits the hotkey bindings and saves them to the keys file.
 */
public final class KeyEditor {
	private final CustomKeys keys;
	private final File file;

	public KeyEditor(final CustomKeys keys, final File file) {
		this.keys = keys;
		this.file = file;
	}

	/** Android key code to the key name. */
	public static String keyOfAndroidCode(final int keyCode) {
		// Android key codes 29-54 map onto 'A'-'Z': 29+36=65, which is 'A'.
		if ((keyCode >= 29) && (keyCode <= 54)) { // a to z
			return keyOfChar((char) (keyCode + 36));
		}
		if ((keyCode >= 7) && (keyCode <= 16)) { // 0 to 9 of the upper row
			// Android codes 7-16 map onto '0'-'9': 7+41=48, which is '0'.
			return keyOfChar((char) (keyCode + 41));
		}
		if ((keyCode >= 144) && (keyCode <= 153)) { // keypad 0 to 9
			// Keypad codes 144-153 map onto '0'-'9': 144-96=48.
			return keyOfChar((char) (keyCode - 96));
		}
		return null;
	}

	/** Key name of a typed character, or null when it has none. */
	public static String keyOfChar(final char c) {
		// Letters are stored in uppercase whatever was typed.
		if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9'))) {
			return String.valueOf(c).toUpperCase(Locale.ROOT);
		}
		// A comma is written as its character code, 44.
		if (c == ',') {
			return String.valueOf((int) c);
		}
		// The remaining printable ASCII keeps its character.
		if ((c > ' ') && (c < 127) && (c != '~') && (c != '|')) {
			return String.valueOf(c);
		}
		return null;
	}

	public static KeyEditor open(final File keys, final LauncherStore pref) {
		// Any stored layout other than "grid", including none, opens the classic layout.
		return new KeyEditor(CustomKeys.read(keys, "grid".equals(pref.getString("hotkeyLayout", ""))), keys);
	}

	/**
	 * Returns false when writing fails; the change stays in memory.
	 */
	private boolean save() {
		if (this.file == null) {
			// Without a file there is nothing to write.
			return true;
		}
		try {
			this.keys.write(this.file);
			return true;
		}
		catch (final IOException e) {
			LauncherLog.w("Unable to write the hotkeys", e);
			return false;
		}
	}

	public boolean anyChanged() {
		return !this.keys.isEmpty();
	}

	public boolean bind(final HotkeyCatalog.Command command, final String key) {
		// The override is cleared first, so binding a command back to its default key leaves no
		// override behind.
		this.keys.remove(command.section, command.field);
		// Keys are compared in their shown form.
		if (!CustomKeys.shown(key).equals(CustomKeys.shown(defaultKeyOf(command)))) {
			this.keys.set(command.section, command.field, key);
		}
		return save();
	}

	public boolean changed(final HotkeyCatalog.Command command) {
		return this.keys.isOwn(command.section, command.field);
	}

	public Set<String> conflicts(final HotkeyCatalog.Card card) {
		return HotkeyCatalog.conflicts(card, this.keys);
	}

	public String defaultKeyOf(final HotkeyCatalog.Command command) {
		return this.keys.defaultKey(command.dataKey, command.x, command.y);
	}

	public String keyOf(final HotkeyCatalog.Command command) {
		return this.keys.key(command.section, command.field, command.dataKey, command.x, command.y);
	}

	public CustomKeys keys() {
		return this.keys;
	}

	public boolean resetAll() {
		this.keys.clear();
		return save();
	}

	public boolean restore(final HotkeyCatalog.Command command) {
		this.keys.remove(command.section, command.field);
		return save();
	}

	/**
	 * Changes the hotkey layout and remembers it in the launcher settings.
	 */
	public void setGrid(final boolean grid, final LauncherStore pref) {
		this.keys.setGrid(grid);
		pref.edit().putString("hotkeyLayout", grid ? "grid" : "classic").commit();
	}
}
