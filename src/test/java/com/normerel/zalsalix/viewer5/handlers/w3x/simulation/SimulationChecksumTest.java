/*
 * Checks that SimulationChecksum.compute depends only on game state. Two games built by the same
 * steps and updated the same number of times give equal sums. Moving one unit by a single unit of
 * x makes the sums differ. game() is public and static so other code can build the same
 * two-footman start.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

public class SimulationChecksumTest {
	/** Two footmen of two players, a few steps into the game. */
	public static CSimulation game() {
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		// Field names and values alternate and are read two at a time by the loop below.
		final String[] fields = { "HP", "420", "spd", "270", "collision", "16", "movetp", "foot" };
		for (int i = 0; i < fields.length; i += 2) {
			footman.setField(fields[i], fields[i + 1]);
		}
		units.put("hfoo", footman);
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new Element("Misc", new DataTable(null)));
		game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 300, 0);
		game.createUnitSimple(War3ID.fromString("hfoo"), 1, 500, 300, 180);
		return game;
	}

	@Test
	public void gamesBuiltAlikeHaveOneChecksumThatAMovedUnitChanges() {
		final CSimulation a = game();
		final CSimulation b = game();
		// Both games take the same five updates so that any difference can only come from the
		// change made after.
		for (int i = 0; i < 5; i++) {
			a.update();
			b.update();
		}
		assertEquals(SimulationChecksum.compute(a), SimulationChecksum.compute(b));
		// A change of a single unit in x is enough for the two sums to differ.
		b.getUnits().get(0).setX(101);
		assertNotEquals(SimulationChecksum.compute(a), SimulationChecksum.compute(b));
	}
}
