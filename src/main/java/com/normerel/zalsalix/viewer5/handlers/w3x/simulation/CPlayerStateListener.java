/*
 * Callbacks through which changes to a player's gold, lumber, food, upkeep, heroes, hero tokens
 * and alliances with another player reach whatever shows them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;

/**
 * Told when something of a player that the interface shows has changed.
 */
public interface CPlayerStateListener {
	void goldChanged();

	void lumberChanged();

	void foodChanged();

	void upkeepChanged();

	void heroDeath();

	void heroTokensChanged();

	void allianceChanged(int otherPlayerId, CAllianceType type, boolean value);
}
