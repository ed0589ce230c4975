/*
 * Indexes races by their script number and race preferences by their flag bit. It pairs each race
 * that players can choose with the preference bit and key of its entry. standard() builds the
 * usual set. A lookup of a race that has no entry falls back to the random preference.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The races and race preferences that the game knows: races found by their numbers, preferences
 * by their flag bits, and the races that players choose from, in menu order.
 */
public class CRaceManager {
	/** The preference's flag bit for a random race. */
	public static final int RANDOM_PREFERENCE = 32;

	private final Map<Integer, CRacePreference> racePreferences = new HashMap<>();
	private final Map<Integer, CRace> races = new HashMap<>();
	private final List<CRaceManagerEntry> entries;
	/**
	 * Keyed by the race object itself; since CRace does not override equals, only the instances
	 * given to the constructor are found.
	 */
	private final Map<CRace, CRaceManagerEntry> entryByRace = new HashMap<>();

	public CRaceManager(final Collection<CRacePreference> racePreferences, final Collection<CRace> races,
			final List<CRaceManagerEntry> entries) {
		for (final CRacePreference racePreference : racePreferences) {
			// Preferences or races that share a key keep the last one given.
			this.racePreferences.put(racePreference.getBitMaskValue(), racePreference);
		}
		for (final CRace race : races) {
			this.races.put(race.getId(), race);
		}
		// Copied, so that later changes to the caller's list do not reach this manager.
		this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
		for (final CRaceManagerEntry entry : entries) {
			this.entryByRace.put(entry.getRace(), entry);
		}
	}

	/**
	 * The game's own races and preferences, numbered as its scripts number them; the four
	 * playable races and the demons can be chosen.
	 */
	public static CRaceManager standard() {
		final List<CRace> races = new ArrayList<>();
		// Six race numbers; 6 is absent, so getRace(6) gives null.
		for (final int id : new int[] { 1, 2, 3, 4, 5, 7 }) {
			races.add(new CRace(id));
		}
		final List<CRacePreference> preferences = new ArrayList<>();
		// Seven preferences, with the bits 1, 2, 4, 8, 16, 32 and 64; the loop stops once the bit
		// doubles to 128.
		for (int bit = 1; bit <= 64; bit <<= 1) {
			preferences.add(new CRacePreference(bit));
		}
		final String[] keys = { "Human", "Orc", "Undead", "NightElf", "Demon" };
		// Paired by position with the keys and with the first five races. So Undead (race 3) gets
		// bit 8, NightElf (race 4) gets bit 4, and race 7 gets no entry.
		final int[] preferenceBits = { 1, 2, 8, 4, 16 };
		final List<CRaceManagerEntry> entries = new ArrayList<>();
		for (int i = 0; i < keys.length; i++) {
			entries.add(new CRaceManagerEntry(races.get(i), preferenceBits[i], keys[i]));
		}
		return new CRaceManager(preferences, races, entries);
	}

	/** The preference with the given flag bit, or null if the game has none. */
	public CRacePreference getRacePreference(final int bitMaskValue) {
		return this.racePreferences.get(bitMaskValue);
	}

	/** The preference that an entry names by its flag bit, or null. */
	public CRacePreference getRacePreferenceById(final int racePrefId) {
		return getRacePreference(racePrefId);
	}

	/** The race with the given number, or null if the game has none. */
	public CRace getRace(final int id) {
		return this.races.get(id);
	}

	/** The preference for a random race. */
	public CRacePreference getRandomRacePreference() {
		return getRacePreference(RANDOM_PREFERENCE);
	}

	/** The preference that asks for the race; a race that players cannot choose gets a random one. */
	public CRacePreference getRacePreferenceForRace(final CRace race) {
		final CRaceManagerEntry entry = get(race);
		// Example with standard(): race 4 finds its entry with bit 4 and gets that preference,
		// while race 7 has no entry and gets the preference with bit 32.
		return entry == null ? getRandomRacePreference() : getRacePreferenceById(entry.getRacePrefId());
	}

	/** The number of races that players choose from. */
	public int getEntryCount() {
		return this.entries.size();
	}

	/** The chosen race at the given place in the menu's order. */
	public CRaceManagerEntry get(final int index) {
		// Throws IndexOutOfBoundsException outside 0 to getEntryCount() - 1, as List.get does.
		return this.entries.get(index);
	}

	/** The entry of the race, or null for a race that players cannot choose. */
	public CRaceManagerEntry get(final CRace race) {
		return this.entryByRace.get(race);
	}
}
