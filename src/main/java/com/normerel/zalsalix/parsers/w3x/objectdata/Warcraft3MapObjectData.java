/*
 * Loads the map's string table as a WTS, or the no-op table when there is none. The class holds
 * only static methods and cannot be instantiated.
 */
package com.normerel.zalsalix.parsers.w3x.objectdata;

import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.units.custom.WTSFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * The object data that a map brings with it, and the strings that its texts name.
 */
public final class Warcraft3MapObjectData {
	/** The map's string table. */
	private static final String STRINGS_FILE = "war3map.wts";

	private Warcraft3MapObjectData() {
	}

	/**
	 * The map's string table, in the game's language where the map has one; a map without
	 * strings leaves the TRIGSTR_ names as they are.
	 */
	public static WTS loadWTS(final War3Map map) throws IOException {
		// Both the check and the read go through the map and then the game's data, so a table from
		// there also serves.
		if (!map.has(STRINGS_FILE)) {
			return WTS.DO_NOTHING;
		}
		try (InputStream stream = map.getResourceAsStream(STRINGS_FILE)) {
			if (stream == null) {
				throw new IOException("The map cannot read " + STRINGS_FILE);
			}
			// The stream is closed when the WTSFile constructor returns or throws.
			return new WTSFile(stream);
		}
	}
}
