/*
 * Checks the race table of the current GameDataConstants, and how a GameDataConstants built with
 * explicit arguments picks a map's game version from its file name.
 */
package com.normerel.zalsalix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;

public class GameDataConstantsTest {
	@Test
	public void racesGiveTheirPreferencesAndOthersAskForRandom() {
		final CRaceManager races = GameDataConstants.current().getRaceManager();
		assertEquals("NightElf", races.get(races.getRace(4)).getKey());
		assertEquals(8, races.getRacePreferenceForRace(races.getRace(3)).getBitMaskValue());
		// Race 7 has no preference of its own and gets the random one, while race 6 does not exist
		// at all.
		assertEquals(races.getRandomRacePreference(), races.getRacePreferenceForRace(races.getRace(7)));
		assertNull(races.getRace(6));
	}

	@Test
	public void originalGameMapsPlayAsTheOriginalGame() {
		final GameDataConstants expansion = new GameDataConstants(1, null, 28, null, false, true, true, 0, false, false);
		// Only the extension differs between these two calls: the .w3m map gets version 0 and the
		// .w3x map gets 1.
		assertEquals(0, expansion.mapGameVersion("Maps\\(2)Duel.w3m", 0, false));
		assertEquals(1, expansion.mapGameVersion("Maps\\(2)Duel.w3x", 0, false));
	}
}
