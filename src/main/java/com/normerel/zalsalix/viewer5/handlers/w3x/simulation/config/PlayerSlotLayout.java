/*
 * Converts between the player numbers a map's scripts use and the game's slot indices. isLegacy
 * decides from the information file which rule applies, and the other methods take its result as a
 * flag. Only the neutral numbers 12 to 15 of an older-layout map move. Every other number, and
 * every number of a newer map, passes through unchanged. scriptPlayers and scriptSlots give the
 * counts the scripts see under each layout.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;

/**
 * How the player numbers of a map meet the game's slots. A map of the older layout knows 12
 * players and numbers its four neutral players 12 to 15; the game keeps the neutral players in its
 * last four slots, so those numbers move there and back.
 */
public final class PlayerSlotLayout {
	private static final int LEGACY_PLAYERS = 12;
	private static final int NEUTRAL_PLAYERS = 4;

	private PlayerSlotLayout() {
	}

	/**
	 * A map is of the older layout when its information file does not name the game version it
	 * was saved with and none of its players sits past the twelfth slot.
	 */
	public static boolean isLegacy(final War3MapW3i w3i) {
		if (w3i.getGameVersion() != 0) {
			return false;
		}
		for (final Player player : w3i.getPlayers()) {
			// A single player id of 12 or more rules the older layout out; an empty player list
			// with version 0 counts as legacy.
			if (player.getId() >= LEGACY_PLAYERS) {
				return false;
			}
		}
		return true;
	}

	/** The number of players, neutral ones aside, that the map's scripts know. */
	public static int scriptPlayers(final boolean legacy, final int maxPlayers) {
		// Example: a newer map with 28 slots gives 24 script players and 28 script slots, while a
		// legacy map gives 12 and 16 whatever maxPlayers is.
		return legacy ? LEGACY_PLAYERS : maxPlayers - NEUTRAL_PLAYERS;
	}

	/** The number of slots, neutral ones included, that the map's scripts know. */
	public static int scriptSlots(final boolean legacy, final int maxPlayers) {
		return legacy ? LEGACY_PLAYERS + NEUTRAL_PLAYERS : maxPlayers;
	}

	/** The game's slot of the map's player number. */
	public static int toSlot(final boolean legacy, final int maxPlayers, final int playerNumber) {
		if (legacy && (playerNumber >= LEGACY_PLAYERS) && (playerNumber < (LEGACY_PLAYERS + NEUTRAL_PLAYERS))) {
			// Example: with 28 slots, number 13 goes to (13 - 12) + 24 = slot 25; with 16 slots
			// the shift is zero and number 13 stays slot 13.
			return (playerNumber - LEGACY_PLAYERS) + (maxPlayers - NEUTRAL_PLAYERS);
		}
		return playerNumber;
	}

	/** The map's player number of the game's slot, the inverse of {@link #toSlot}. */
	public static int toNumber(final boolean legacy, final int maxPlayers, final int slot) {
		// Every legacy slot from maxPlayers - 4 up maps back, so with 28 slots, slot 25 gives (25
		// - 24) + 12 = 13; lower slots are returned as they are.
		if (legacy && (slot >= (maxPlayers - NEUTRAL_PLAYERS))) {
			return (slot - (maxPlayers - NEUTRAL_PLAYERS)) + LEGACY_PLAYERS;
		}
		return slot;
	}
}
