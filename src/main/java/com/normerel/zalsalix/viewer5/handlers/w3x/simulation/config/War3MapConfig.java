package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import java.util.EnumSet;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapPlacement;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;

/**
 * The settings a map is started with: its player slots, the game difficulty, the options of the
 * game and how start locations are placed. A new config has no option set and lets the map's own
 * settings place the players.
 */
public class War3MapConfig {
	private final CBasePlayer[] players;
	private CMapDifficulty gameDifficulty = CMapDifficulty.NORMAL;
	private final EnumSet<CMapFlag> mapFlags = EnumSet.noneOf(CMapFlag.class);
	private CMapPlacement placement = CMapPlacement.USE_MAP_SETTINGS;

	public War3MapConfig(final int maxPlayers) {
		this.players = new CBasePlayer[maxPlayers];
		for (int i = 0; i < maxPlayers; i++) {
			this.players[i] = new CBasePlayer(i);
		}
	}

	public int getMaxPlayers() {
		return this.players.length;
	}

	public CBasePlayer getPlayer(final int index) {
		return this.players[index];
	}

	public CMapDifficulty getGameDifficulty() {
		return this.gameDifficulty;
	}

	public void setGameDifficulty(final CMapDifficulty gameDifficulty) {
		this.gameDifficulty = gameDifficulty;
	}

	public boolean isMapFlagSet(final CMapFlag flag) {
		return this.mapFlags.contains(flag);
	}

	public void setMapFlag(final CMapFlag flag, final boolean value) {
		if (value) {
			this.mapFlags.add(flag);
		}
		else {
			this.mapFlags.remove(flag);
		}
	}

	public CMapPlacement getPlacement() {
		return this.placement;
	}

	public void setPlacement(final CMapPlacement placement) {
		this.placement = placement;
	}
}
