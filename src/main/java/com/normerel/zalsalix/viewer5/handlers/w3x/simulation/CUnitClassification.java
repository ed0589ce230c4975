/*
 * Each constant keeps its locale key for good and a display name that is null until setDisplayName
 * runs; being a constant, it shares that one name with every user of it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

/**
 * The classifications of the unit data's "type" field. Those that the interface lists name the
 * key of their display name in the unit strings' categories; the name is set when the strings
 * are loaded.
 */
public enum CUnitClassification {
	GIANT("Giant"),
	UNDEAD("Undead"),
	SUMMONED("Summoned"),
	MECHANICAL("Mechanical"),
	PEON("Peon"),
	SAPPER("Sapper"),
	TOWNHALL("TownHall"),
	ANCIENT("Ancient"),
	NEUTRAL("Neutral"),
	WARD("Ward"),
	STANDON("StandOn"),
	TAUREN("Tauren"),
	/**
	 * Its key is null, so getLocaleKey gives null for it.
	 */
	WALKABLE(null);

	private final String localeKey;
	/**
	 * Null until set; a later set replaces it for every user of the constant.
	 */
	private String displayName;

	CUnitClassification(final String localeKey) {
		this.localeKey = localeKey;
	}

	public String getLocaleKey() {
		return this.localeKey;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public void setDisplayName(final String displayName) {
		this.displayName = displayName;
	}
}
