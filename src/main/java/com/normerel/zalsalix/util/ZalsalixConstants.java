/*
 * Keeps the program's settings in mutable static fields that start at their defaults.
 * loadDataConstants copies the data-reading settings from an [Emulator] Element, and loadConstants
 * copies those plus the play settings. Both leave every field alone when the section is null.
 * number and flag read a field only when the section has a value for it, so an absent key keeps
 * whatever the field already holds.
 */
package com.normerel.zalsalix.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;

/**
 * The engine's settings that the whole program reads, taken from the [Emulator] section of
 * zalsalix.ini. Each setting keeps its default when the section lacks it.
 */
public final class ZalsalixConstants {
	/** 0 for the original game, 1 for the expansion. */
	public static int GAME_VERSION = 1;
	/** The game's races and race preferences. */
	public static CRaceManager RACE_MANAGER = CRaceManager.standard();
	/** Player slots, the four neutral players included. */
	public static int MAX_PLAYERS = 28;
	/** Abilities that behave as in older versions of the game, by id. */
	public static List<String> ABILITY_COMPATIBILITY = new ArrayList<>();
	public static boolean FIX_FLAT_FILES_TILESET_LOADING = false;
	/** Whether a map's preplaced units (war3mapUnits.doo) are created. */
	public static boolean LOAD_UNITS_FROM_WORLDEDIT_DATA = true;
	public static boolean USE_NINE_ITEM_INVENTORY = false;
	public static boolean ENABLE_MUSIC = true;
	public static boolean CATCH_CURSOR = false;
	public static int INPUT_HOTKEY_MODE = 0;
	/** Scales how many particles models emit; set from the game options. */
	public static float MODEL_DETAIL_PARTICLE_FACTOR = 1f;
	/** The scripts a map runs, in order: the natives' declarations, the shared library, the map's own. */
	public static final String[] JASS_FILE_LIST = { "Scripts\\common.j", "Scripts\\Blizzard.j", "war3map.j" };

	private ZalsalixConstants() {
	}

	/** Reads every setting, those of the game data and those of play. */
	public static void loadConstants(final Element emulator, final DataTable ini) {
		// The data settings go first, so a null section returns before any play setting is
		// touched.
		loadDataConstants(emulator, ini);
		if (emulator == null) {
			return;
		}
		ENABLE_MUSIC = flag(emulator, "EnableMusic", ENABLE_MUSIC);
		CATCH_CURSOR = flag(emulator, "CatchCursor", CATCH_CURSOR);
		INPUT_HOTKEY_MODE = number(emulator, "InputHotkeyMode", INPUT_HOTKEY_MODE);
	}

	/** Reads the settings that decide how the game data is read. */
	public static void loadDataConstants(final Element emulator, final DataTable ini) {
		if (emulator == null) {
			return;
		}
		GAME_VERSION = number(emulator, "GameVersion", GAME_VERSION);
		MAX_PLAYERS = number(emulator, "MaxPlayers", MAX_PLAYERS);
		FIX_FLAT_FILES_TILESET_LOADING = flag(emulator, "FixFlatFilesTilesetLoading", FIX_FLAT_FILES_TILESET_LOADING);
		LOAD_UNITS_FROM_WORLDEDIT_DATA = flag(emulator, "LoadUnitsFromWorldEditData", LOAD_UNITS_FROM_WORLDEDIT_DATA);
		USE_NINE_ITEM_INVENTORY = flag(emulator, "UseNineItemInventory", USE_NINE_ITEM_INVENTORY);
		// The list is replaced, not merged, when the field is present; otherwise the list from
		// earlier calls stays.
		if (emulator.hasField("AbilityCompatibility")) {
			ABILITY_COMPATIBILITY = emulator.getFieldAsList("AbilityCompatibility");
		}
	}

	/**
	 * The game version that a map is played with, gated by the given one: a map of the original
	 * game (a .w3m file) plays as the original game, any other at the given version. The map's date
	 * and whether the game's own maps are in use do not change it.
	 */
	public static int mapGameVersion(final String mapName, final long versionDate, final boolean useBlizzardMaps,
			final int gameVersion) {
		final boolean originalMap = (mapName != null) && mapName.toLowerCase(Locale.ROOT).endsWith(".w3m");
		// Math.min with 0 caps a .w3m map at 0: given version 1, such a map plays at 0. A null
		// name or any other name keeps gameVersion.
		return originalMap ? Math.min(gameVersion, 0) : gameVersion;
	}

	private static int number(final Element section, final String key, final int defaultValue) {
		// Callers pass the field's current value, so a missing key leaves the setting as it was.
		return section.hasFieldValue(key) ? section.getFieldValue(key) : defaultValue;
	}

	private static boolean flag(final Element section, final String key, final boolean defaultValue) {
		// Any nonzero value is true, so 2 reads as true and 0 as false.
		return section.hasFieldValue(key) ? section.getFieldValue(key) != 0 : defaultValue;
	}
}
