/*
 * Pairs a race with the flag bit of the preference that requests it and with its key. All three
 * are fixed at construction and handed out unchanged by the getters, and nothing here checks any
 * of them.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * A race that players can choose: the race, the preference that asks for it, and its key, which
 * also names its interface skin.
 */
public class CRaceManagerEntry {
	private final CRace race;
	private final int racePrefId;
	private final String key;

	public CRaceManagerEntry(final CRace race, final int racePrefId, final String key) {
		this.race = race;
		this.racePrefId = racePrefId;
		this.key = key;
	}

	public CRace getRace() {
		return this.race;
	}

	/** The flag bit of the preference that asks for the race. */
	public int getRacePrefId() {
		return this.racePrefId;
	}

	/** The race's name, such as "Human" or "NightElf". */
	public String getKey() {
		return this.key;
	}
}
