/*
 * Chooses the maps a data source offers for game setup. It first filters the source's file list
 * through isMapFile, then drops test maps. Both checks compare a normalized copy of each path,
 * with slashes turned to backslashes and letters lower-cased, against lower-case backslash
 * prefixes. So "Maps/Test/a.W3X" is dropped, while every path that is kept still has its listed
 * spelling.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup;

import com.normerel.zalsalix.datasources.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The list of maps to choose from when a game is set up. Here only which maps it lists.
 */
public class MapListContainer {
	/** The folder of every listed map, as a lower-case path with backslashes. */
	private static final String MAPS_FOLDER = "maps\\";
	/** The folder the world editor's test runs put their map in. */
	private static final String TEST_FOLDER = MAPS_FOLDER + "test\\";

	/**
	 * The maps of the data source, in the order of its file list: the .w3x and .w3m files in the
	 * Maps folder and below it, test maps left out. The paths are kept as listed.
	 */
	public static List<String> listedMaps(final DataSource dataSource) {
		final List<String> maps = new ArrayList<>();
		for (final String path : dataSource.getListfile(MapListContainer::isMapFile)) {
			if (!isTestMap(path)) {
				maps.add(path);
			}
		}
		return maps;
	}

	/** Whether the path names a map in the test folder, with either kind of slash and any case. */
	public static boolean isTestMap(final String path) {
		return normal(path).startsWith(TEST_FOLDER);
	}

	private static boolean isMapFile(final String path) {
		final String normal = normal(path);
		return normal.startsWith(MAPS_FOLDER) && (normal.endsWith(".w3x") || normal.endsWith(".w3m"));
	}

	private static String normal(final String path) {
		// Locale.ROOT keeps the lower-casing independent of the default locale, so letters such as
		// 'I' map the same on every machine.
		return path.replace('/', '\\').toLowerCase(Locale.ROOT);
	}
}
