/*
 * Wraps one fixed int, the preference's flag bit, which the getter returns unchanged. OR-ing such
 * bits together gives the set that a CRacePreferences holds.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * A race that a player may ask to play, known to the scripts by its flag bit.
 */
public class CRacePreference {
	private final int bitMaskValue;

	public CRacePreference(final int bitMaskValue) {
		this.bitMaskValue = bitMaskValue;
	}

	/** The preference's flag bit, as scripts and saved slots hold it. */
	public int getBitMaskValue() {
		return this.bitMaskValue;
	}
}
