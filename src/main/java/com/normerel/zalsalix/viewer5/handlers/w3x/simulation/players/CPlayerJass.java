package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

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

	boolean isRacePrefSet(CRacePreference racePreference);

	/**
	 * @return true when this player grants the other player the given alliance
	 */
	boolean hasAlliance(int otherPlayerIndex, CAllianceType allianceType);

	void setAlliance(int otherPlayerIndex, CAllianceType allianceType, boolean value);

	/**
	 * @return the share in percent of the given resource that this player hands the other player
	 */
	int getTaxRate(int otherPlayerIndex, CPlayerState whichResource);

	void setTaxRate(int otherPlayerIndex, CPlayerState whichResource, int rate);
}
