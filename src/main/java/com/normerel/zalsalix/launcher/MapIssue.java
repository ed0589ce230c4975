package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.lua.LuaMapScript;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Something wrong with a map, with its message key, list tag key and English
 * fallback text.
 */
public enum MapIssue {

	/**
	 * NONE has null keys and text, so callers must check for it before looking up strings.
	 */
	NONE(null, null, null),
	LUA("map_issue_lua", "map_tag_lua", "This map uses a Lua script, and the Lua library is not available on this system."),

	NO_SCRIPT("map_issue_no_script", "map_tag_no_script", "This map has no script and cannot be played."),
	PROTECTED("map_issue_protected", "map_tag_protected", "This map is protected and cannot be opened."),
	MISSING("map_issue_missing", "map_tag_missing", "Map not in the game data"),
	REPLAY_VERSION("map_issue_replay_version", "map_tag_replay_version", "The replay was recorded with another version and is not supported in this version."),
	NO_SINGLE_PLAYER("map_issue_no_single_player", "map_tag_no_single_player", "This map does not support single player."),
	OLD_SCRIPT("map_issue_old_script", "map_tag_old_script", "This map uses script tricks from older Warcraft III versions (1.26-1.28) and cannot run.");

	/** String key for the explanation. */
	public final String message;
	/** String key for the list tag. */
	public final String tag;
	/** The explanation's English text. */
	public final String english;

	MapIssue(final String message, final String tag, final String english) {
		this.message = message;
		this.tag = tag;
		this.english = english;
	}

	private static MapIssue check(final DataSource mpq, final String mapFile, final boolean mapExists) {
		// Model entries are not map files and never report an issue.
		if ((mapFile == null) || mapFile.isEmpty() || CampaignMission.isModelEntry(mapFile)) {
			return NONE;
		}
		// A protected name is reported before any lookup or opening.
		final MapIssue byName = ofName(mapFile);
		if (byName != NONE) {
			return byName;
		}
		// A relative path found neither in the data source nor on disk is missing.
		if (mapExists && !MapFiles.isAbsolute(mapFile) && !War3Map.hasMap(mpq, mapFile) && !new File(mapFile).exists()) {
			return MISSING;
		}
		final War3Map map;
		try {
			map = War3MapViewer.beginLoadingMap(mpq, mapFile);
		}
		catch (final IOException | RuntimeException ioException) {
			// For recorded maps, an IllegalArgumentException from loading counts as missing. Any
			// other failure, and every failure in ofFile, reports NONE.
			return (mapExists && (ioException instanceof IllegalArgumentException)) ? MISSING : NONE;
		}
		try {
			return of(map);
		}
		finally {
			// The map is closed even when classifying throws. A close failure is only logged, so
			// the result still returns.
			try {
				map.close();
			}
			catch (final RuntimeException ioException) {
				LauncherLog.w("Unable to close " + mapFile, ioException);
			}
		}
	}

	public static MapIssue of(final War3Map map) {
		// A JASS script is enough. A Lua script counts only when Lua is enabled.
		if (map.hasJassScript() || (LuaMapScript.isEnabled() && map.hasLuaScript())) {
			return NONE;
		}
		if (map.hasLuaScript()) {
			return LUA;
		}
		return NO_SCRIPT;
	}

	/** What can be told without opening the map: presence in the data and the name. */
	public static MapIssue ofData(final DataSource mpq, final String mapFile) {
		if ((mapFile == null) || mapFile.isEmpty()) {
			// Unlike check, an empty or null name is MISSING here.
			return MISSING;
		}
		if (CampaignMission.isModelEntry(mapFile)) {
			return NONE;
		}
		if (!War3Map.hasMap(mpq, mapFile)) {
			return MISSING;
		}
		return ofName(mapFile);
	}

	/** The classification an exception carries, however many wrappers contain it. */
	public static MapIssue ofFailure(Throwable throwable) {
		while (throwable != null) {
			if (throwable instanceof MapIssueException) {
				return ((MapIssueException) throwable).issue();
			}
			// A cause that points to itself ends the walk, so it cannot loop on it.
			throwable = (throwable.getCause() == throwable) ? null : throwable.getCause();
		}
		return NONE;
	}

	/** Checks a map by opening it; a map that fails to open reports no issue. */
	public static MapIssue ofFile(final DataSource mpq, final String mapFile) {
		return check(mpq, mapFile, false);
	}

	public static MapIssue ofName(final String mapFile) {
		// Case-insensitive check of the protected map extension.
		return ((mapFile != null) && mapFile.toLowerCase(Locale.ROOT).endsWith(".w3xd")) ? PROTECTED : NONE;
	}

	/** Checks a recorded map, reporting it as missing when it cannot be found. */
	public static MapIssue ofRecordedMap(final DataSource mpq, final String mapFile) {
		return check(mpq, mapFile, true);
	}

}
