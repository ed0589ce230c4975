package com.normerel.zalsalix.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable snapshot of data configuration that {@code ZalsalixConstants} holds
 * as mutable statics. Produced by {@link #current()}.
 *
 * <p>
 * This is a snapshot, not a live view: it captures the statics as they are when
 * built. Later changes to the constants are observed by rebuilding a snapshot,
 * not by mutating an existing one.
 */
public final class GameDataConstants {
	private final int gameVersion;
	private final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager raceManager;
	private final int maxPlayers;
	private final List<String> abilityCompatibility;
	private final boolean fixFlatFilesTilesetLoading;
	private final boolean enableMusic;
	private final boolean loadUnitsFromWorldEditData;
	private final int inputHotkeyMode;
	private final boolean useNineItemInventory;
	private final boolean catchCursor;

	public GameDataConstants(final int gameVersion,
			final com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager raceManager,
			final int maxPlayers, final List<String> abilityCompatibility,
			final boolean fixFlatFilesTilesetLoading, final boolean enableMusic,
			final boolean loadUnitsFromWorldEditData, final int inputHotkeyMode,
			final boolean useNineItemInventory, final boolean catchCursor) {
		this.gameVersion = gameVersion;
		this.raceManager = raceManager;
		this.maxPlayers = maxPlayers;
		// The list is copied and wrapped, so later changes to the caller's list do not reach this
		// snapshot. A null becomes an empty list, so the getter never returns null.
		this.abilityCompatibility = abilityCompatibility == null ? Collections.emptyList()
				: Collections.unmodifiableList(new ArrayList<>(abilityCompatibility));
		this.fixFlatFilesTilesetLoading = fixFlatFilesTilesetLoading;
		this.enableMusic = enableMusic;
		this.loadUnitsFromWorldEditData = loadUnitsFromWorldEditData;
		this.inputHotkeyMode = inputHotkeyMode;
		this.useNineItemInventory = useNineItemInventory;
		this.catchCursor = catchCursor;
	}

	/**
	 * Snapshot of the data config currently held by {@code ZalsalixConstants}.
	 */
	public static GameDataConstants current() {
		// Each static is read once at this call. Later writes to ZalsalixConstants need a new
		// snapshot to be seen.
		return new GameDataConstants(ZalsalixConstants.GAME_VERSION, ZalsalixConstants.RACE_MANAGER,
				ZalsalixConstants.MAX_PLAYERS, ZalsalixConstants.ABILITY_COMPATIBILITY,
				ZalsalixConstants.FIX_FLAT_FILES_TILESET_LOADING, ZalsalixConstants.ENABLE_MUSIC,
				ZalsalixConstants.LOAD_UNITS_FROM_WORLDEDIT_DATA, ZalsalixConstants.INPUT_HOTKEY_MODE,
				ZalsalixConstants.USE_NINE_ITEM_INVENTORY, ZalsalixConstants.CATCH_CURSOR);
	}

	/** The game version held by this snapshot. */
	public int getGameVersion() {
		return gameVersion;
	}

	/**
	 * Gate a map's build version against this snapshot's game version, delegating
	 * to {@link ZalsalixConstants#mapGameVersion(String, long, boolean, int)}.
	 */
	public int mapGameVersion(final String mapName, final long versionDate, final boolean useBlizzardMaps) {
		// Passes the captured gameVersion rather than the current static, so the result follows
		// this snapshot.
		return ZalsalixConstants.mapGameVersion(mapName, versionDate, useBlizzardMaps, gameVersion);
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}

	public List<String> getAbilityCompatibility() {
		// The list is unmodifiable; add or remove throws UnsupportedOperationException.
		return abilityCompatibility;
	}

	public com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager getRaceManager() {
		// The same reference passed in is returned, not a copy; it is shared with the source and
		// with other snapshots.
		return raceManager;
	}

	public boolean isFixFlatFilesTilesetLoading() {
		return fixFlatFilesTilesetLoading;
	}

	public boolean isEnableMusic() {
		return enableMusic;
	}

	public boolean isLoadUnitsFromWorldEditData() {
		return loadUnitsFromWorldEditData;
	}

	public int getInputHotkeyMode() {
		return inputHotkeyMode;
	}

	public boolean isUseNineItemInventory() {
		return useNineItemInventory;
	}

	public boolean isCatchCursor() {
		return catchCursor;
	}
}
