/*
 * Gives the config natives access to the pre-game players by slot index, and a way to recolour
 * one; War3MapConfig implements both over its own slot array.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;

/**
 * The players that the config natives hand to a script, by slot, and the change of a player's
 * colour, which a running game also shows on the player's units.
 */
public interface CPlayerAPI {
	CBasePlayer getPlayer(int index);

	void setColor(CPlayerJass player, CPlayerColor color);
}
