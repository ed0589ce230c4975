/*
 * Declares the player properties that scripts read and write. These are lobby settings (name,
 * team, race, controller, colour, start location and handicaps) and relations to each other player
 * (alliances and tax rates), which are keyed by that player's index.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

/**
 * A player as the scripts see it: a slot of the map's config while the config script runs, and a
 * player of the game afterwards.
 */
public interface CPlayerJass {
	int getId();

	String getName();

	void setName(String name);

	int getTeam();

	void setTeam(int team);

	void setRacePref(CRacePreference racePreference);

	/**
	 * Asks about one preference at a time; setRacePref is how a preference is given.
	 */
	boolean isRacePrefSet(CRacePreference racePreference);

	CMapControl getController();

	void setController(CMapControl controller);

	/**
	 * The order executor moves a player's slot to LEFT through CPlayer when that player leaves the
	 * game.
	 */
	CPlayerSlotState getSlotState();

	/** The index of the player's colour, see {@link CPlayerColor}. */
	int getColor();

	int getStartLocationIndex();

	/**
	 * isStartLocationAssigned tells whether the player has been given a start location.
	 */
	void setStartLocationIndex(int startLocationIndex);

	/** @return true once a start location has been given to the player */
	boolean isStartLocationAssigned();

	/** Gives the player the start location, as its own, whatever the lobby would choose. */
	void forceStartLocation(int startLocationIndex);

	void setRaceSkin(CRacePreference raceSkin);

	boolean isRaceSelectable();

	void setRaceSelectable(boolean raceSelectable);

	/** Marks the slot as one that the map itself gives to a computer. */
	void setMapComputer(boolean mapComputer);

	void setOnScoreScreen(boolean onScoreScreen);

	/**
	 * The handicaps are floats, each with its own setter, so damage and revive time can differ.
	 */
	float getHandicapDamage();

	void setHandicapDamage(float handicapDamage);

	float getHandicapReviveTime();

	void setHandicapReviveTime(float handicapReviveTime);

	/**
	 * @return true when this player grants the other player the given alliance
	 */
	boolean hasAlliance(int otherPlayerIndex, CAllianceType allianceType);

	/**
	 * The alliance runs from this player toward the other one, as in hasAlliance. For that reason
	 * the executor's shared-control check asks the unit's owner, not the player who gives the
	 * order.
	 */
	void setAlliance(int otherPlayerIndex, CAllianceType allianceType, boolean value);

	/**
	 * @return the share in percent of the given resource that this player hands the other player
	 */
	int getTaxRate(int otherPlayerIndex, CPlayerState whichResource);

	/**
	 * Sets the percentage that getTaxRate later returns for the same pair and resource.
	 */
	void setTaxRate(int otherPlayerIndex, CPlayerState whichResource, int rate);
}
