/*
 * Caches UnitSound objects by label. getSound builds a sound from the table on first request and
 * keeps it, and keyOf searches that cache in reverse, from sound back to label.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.sound;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;

import java.util.HashMap;
import java.util.Map;

/**
 * The sounds of a sound table by their labels, such as the interface's "InterfaceClick", each made
 * once from its row, with its files read from the data source.
 */
public class KeyedSounds {
	private final DataTable soundsTable;
	private final DataSource dataSource;
	private final Map<String, UnitSound> keyToSound = new HashMap<>();

	public KeyedSounds(final DataTable soundsTable, final DataSource dataSource) {
		this.soundsTable = soundsTable;
		this.dataSource = dataSource;
	}

	/** The sound of the label, or null when the table has no row of that label. */
	public UnitSound getSound(final String key) {
		UnitSound sound = this.keyToSound.get(key);
		// A null key, or a label without a row, is never cached. Each such call asks the table
		// again and returns null.
		if ((sound == null) && (key != null) && (this.soundsTable.get(key) != null)) {
			sound = UnitSound.create(this.dataSource, this.soundsTable, key, "");
			this.keyToSound.put(key, sound);
		}
		return sound;
	}

	/** The label that the sound was found under here, or null for a sound of no label of this table. */
	public String keyOf(final UnitSound sound) {
		for (final Map.Entry<String, UnitSound> entry : this.keyToSound.entrySet()) {
			// The identity comparison matches only the exact instance that getSound returned, so
			// only sounds that were already requested can be found.
			if (entry.getValue() == sound) {
				return entry.getKey();
			}
		}
		return null;
	}
}
