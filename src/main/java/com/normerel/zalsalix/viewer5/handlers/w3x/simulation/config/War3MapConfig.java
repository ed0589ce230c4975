package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;

/**
 * The settings a map is started with: its player slots and the game difficulty.
 */
public class War3MapConfig {
	private final CBasePlayer[] players;
	private CMapDifficulty gameDifficulty = CMapDifficulty.NORMAL;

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
}
