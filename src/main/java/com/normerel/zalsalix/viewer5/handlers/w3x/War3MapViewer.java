package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.w3x.War3Map;

import java.io.IOException;

/**
 * The world of a map in play. So far it only opens a map's files, which the launcher, the LAN
 * code and the menus do before a game.
 */
public class War3MapViewer {
	/**
	 * Opens a map of the data source, packed or unpacked, else a map file or folder on disk; a map
	 * found nowhere throws IllegalArgumentException.
	 */
	public static War3Map beginLoadingMap(final DataSource dataSource, final String mapFileName) throws IOException {
		return new War3Map(dataSource, mapFileName);
	}
}
