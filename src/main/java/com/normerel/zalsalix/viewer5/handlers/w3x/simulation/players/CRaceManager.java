package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The race preferences that the game knows, found by their flag bits.
 */
public class CRaceManager {
	private final Map<Integer, CRacePreference> racePreferences = new HashMap<>();

	public CRaceManager(final Collection<CRacePreference> racePreferences) {
		for (final CRacePreference racePreference : racePreferences) {
			this.racePreferences.put(racePreference.getBitMaskValue(), racePreference);
		}
	}

	/** The preference with the given flag bit, or null if the game has none. */
	public CRacePreference getRacePreference(final int bitMaskValue) {
		return this.racePreferences.get(bitMaskValue);
	}
}
