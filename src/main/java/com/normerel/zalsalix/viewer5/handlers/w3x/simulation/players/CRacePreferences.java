/*
 * Holds one mutable int of OR-ed flag bits, which is zero until set. setBitFlags replaces the
 * whole set at once.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * The races a player slot allows, as a set of {@link CRacePreference} flag bits.
 */
public class CRacePreferences {
	private int bitFlags;

	public int getBitFlags() {
		return this.bitFlags;
	}

	public void setBitFlags(final int bitFlags) {
		this.bitFlags = bitFlags;
	}
}
