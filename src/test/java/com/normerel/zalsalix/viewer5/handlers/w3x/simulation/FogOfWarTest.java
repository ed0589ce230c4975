/*
 * Checks per-player fog of war. A unit shows its owner the cells in its sight and does not show
 * them to another player. Cells the unit leaves turn fogged, while cells never seen stay masked. A
 * footman with sight 200 is placed on a blank 32 by 32 grid and the game is stepped so vision
 * updates; the unit is then moved by setting its coordinates and stepped again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

public class FogOfWarTest {
	@Test
	public void aUnitShowsItsOwnerWhatItSeesWhichTurnsFoggedWhenItLeaves() {
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32);
		wpm.put(new byte[32 * 32]).flip();
		final DataTable units = new DataTable(null);
		final Element scout = new Element("hfoo", units);
		scout.setField("HP", "100");
		scout.setField("sight", "200");
		units.put("hfoo", scout);
		final PathingGrid grid = new PathingGrid(wpm, new float[] { 0, 0 });
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new Element("Misc", new DataTable(null)), grid);
		final CUnit unit = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 200, 200, 0);
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		final CPlayerFogOfWar fog = game.getPlayer(0).getFogOfWar();
		assertTrue(fog.isVisible(game, grid, 200, 200));
		// 800,800 is about 849 from the unit, far beyond its sight of 200.
		assertFalse(fog.isVisible(game, grid, 800, 800));
		// Player 1 owns no unit, so the same cell stays hidden from it.
		assertFalse(game.getPlayer(1).getFogOfWar().isVisible(game, grid, 200, 200));
		// The position change alone shows nothing new; the steps after it are what refresh vision
		// at the new place.
		unit.setX(800);
		unit.setY(800);
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		assertTrue(fog.isVisible(game, grid, 800, 800));
		// 200,200 was seen before the move and is now about 849 away, so it is fogged rather than
		// masked.
		assertEquals(CFogState.FOGGED, fog.getFogState(game, grid.getFogOfWarIndexX(200), grid.getFogOfWarIndexY(200)));
		// x 200, y 900 is 700 from the first spot and about 608 from the second, beyond 200 from
		// both, so it was never seen and stays masked.
		assertEquals(CFogState.MASKED, fog.getFogState(game, grid.getFogOfWarIndexX(200), grid.getFogOfWarIndexY(900)));
	}
}
