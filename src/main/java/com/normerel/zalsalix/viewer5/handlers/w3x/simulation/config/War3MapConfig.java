package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import java.util.EnumSet;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapPlacement;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CGameType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;

/**
 * The settings a map is started with: its name and description, its player slots and how many
 * of them and of the teams the map script declares, the kinds of game it supports, the game
 * difficulty, the options of the game and how start locations are placed. A new config has no option set and lets the map's own
 * settings place the players.
 */
public class War3MapConfig {
	private final CBasePlayer[] players;
	private CMapDifficulty gameDifficulty = CMapDifficulty.NORMAL;
	private String mapName = "";
	private String mapDescription = "";
	private int playerCount;
	private int teamCount;
	private final EnumSet<CGameType> gameTypesSupported = EnumSet.noneOf(CGameType.class);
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

	public String getMapName() {
		return this.mapName;
	}

	public void setMapName(final String mapName) {
		this.mapName = mapName;
	}

	public String getMapDescription() {
		return this.mapDescription;
	}

	public void setMapDescription(final String mapDescription) {
		this.mapDescription = mapDescription;
	}

	/** The number of players the map script declares; the slots are {@link #getMaxPlayers()}. */
	public int getPlayerCount() {
		return this.playerCount;
	}

	public void setPlayerCount(final int playerCount) {
		this.playerCount = playerCount;
	}

	public int getTeamCount() {
		return this.teamCount;
	}

	public void setTeamCount(final int teamCount) {
		this.teamCount = teamCount;
	}

	public boolean isGameTypeSupported(final CGameType gameType) {
		return this.gameTypesSupported.contains(gameType);
	}

	public void setGameTypeSupported(final CGameType gameType, final boolean value) {
		if (value) {
			this.gameTypesSupported.add(gameType);
		}
		else {
			this.gameTypesSupported.remove(gameType);
		}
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
