/*
 * Runs four unit types with different regeneration types through timed steps and checks their life
 * and mana against rate times time. A blank 32 by 32 pathing grid is built in memory so blight can
 * be switched on under one unit. Each unit is knocked down to 50 life. The game is then stepped
 * one second by day, one second by night with blight, and once more with values placed just under
 * their maxima.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitDamageTest.row;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

public class CUnitRegenerationTest {
	@Test
	public void unitsRegainLifeAndManaAtTheirRatesAsTheirRegenTypesAllow() {
		// 16 header bytes, then one byte per cell of a 32 by 32 grid, all zero; the other
		// simulation tests build the same buffer shape.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32);
		wpm.put(new byte[32 * 32]).flip();
		final PathingGrid grid = new PathingGrid(wpm, new float[] { 0, 0 });
		final DataTable units = new DataTable(null);
		// row is the shared helper from CUnitDamageTest that writes field and value pairs into a
		// new row of the table.
		row(units, "hfoo", "HP", "100", "regenHP", "2", "regenType", "always");
		row(units, "hmpr", "HP", "100", "regenHP", "5", "regenType", "none", "manaN", "50", "mana0", "10",
				"regenMana", "1.5");
		row(units, "ewsp", "HP", "100", "regenHP", "4", "regenType", "night");
		row(units, "ugho", "HP", "100", "regenHP", "4", "regenType", "blight");
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new Element("Misc", new DataTable(null)), grid);
		final CUnit footman = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 100, 0);
		final CUnit priest = game.createUnitSimple(War3ID.fromString("hmpr"), 0, 400, 100, 0);
		final CUnit wisp = game.createUnitSimple(War3ID.fromString("ewsp"), 0, 100, 400, 0);
		final CUnit ghoul = game.createUnitSimple(War3ID.fromString("ugho"), 0, 400, 400, 0);
		for (final CUnit unit : new CUnit[] { footman, priest, wisp, ghoul }) {
			unit.setLife(game, 50);
		}
		// The script's bonus counts whatever the regen type.
		priest.setLifeRegenBonus(1);
		// A second of day, off blight (the game starts at dawn).
		for (int i = 0; i < 20; i++) {
			// Twenty steps make one second. The footman gains 2 a second, going from 50 to 52. The
			// priest's type none stops its own 5 but not the bonus of 1, so it reaches 51, and its
			// mana goes from 10 plus 1.5 to 11.5. The night and blight types stay at 50.
			game.update();
		}
		assertEquals(52f, footman.getLife(), 0.01f);
		assertEquals(51f, priest.getLife(), 0.01f);
		assertEquals(11.5f, priest.getMana(), 0.01f);
		assertEquals(50f, wisp.getLife(), 0.01f);
		assertEquals(50f, ghoul.getLife(), 0.01f);
		// A second of night, on blight.
		game.setGameTimeOfDay(0);
		// Blight is marked only on the grid cell under the ghoul; the wisp needs no blight, only
		// the time of day 0 set just before.
		grid.setBlighted(ghoul.getX(), ghoul.getY(), true);
		for (int i = 0; i < 20; i++) {
			game.update();
		}
		// Each gains its rate of 4 over the second, going from 50 to 54.
		assertEquals(54f, wisp.getLife(), 0.01f);
		assertEquals(54f, ghoul.getLife(), 0.01f);
		// Life and mana stop at their maxima.
		priest.setMana(49.5f);
		// 99.5 plus 2 would be 101.5, and mana 49.5 plus 1.5 would be 51; both are cut to their
		// maxima of 100 and 50.
		footman.setLife(game, 99.5f);
		for (int i = 0; i < 20; i++) {
			game.update();
		}
		assertEquals(50f, priest.getMana(), 0.01f);
		assertEquals(100f, footman.getLife(), 0.01f);
	}
}
