/*
 * Checks that an invisible unit stays hidden from, and untargetable by, an enemy whose sight
 * covers it until that watcher gains a detector level. Invisibility is applied as a state modifier
 * buff and then recomputed. Vision is refreshed by stepping the game. The detector is added
 * straight into the watcher's visibility data before stepping again.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;

public class CUnitVisibilityTest {
	@Test
	public void anInvisibleEnemyIsSeenAndTargetedOnlyOnceADetectorReachesIt() {
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32);
		wpm.put(new byte[32 * 32]).flip();
		final DataTable units = new DataTable(null);
		final Element scout = new Element("hfoo", units);
		scout.setField("HP", "100");
		scout.setField("sight", "900");
		units.put("hfoo", scout);
		final CSimulation game = new CSimulation(new War3MapConfig(2), units, new DataTable(null),
				new DataTable(null), new Element("Misc", new DataTable(null)),
				new PathingGrid(wpm, new float[] { 0, 0 }));
		final CUnit seer = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 200, 200, 0);
		// The shade stands 400 away along x, well inside the type's sight of 900, so only
		// invisibility can hide it from player 0.
		final CUnit shade = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 600, 200, 0);
		shade.addStateModBuff(new StateModBuff(StateModBuffType.INVISIBLE, 1));
		// computeUnitState for the INVISIBLE type follows the buff so the unit's state reflects it
		// before any step runs.
		shade.computeUnitState(game, StateModBuffType.INVISIBLE);
		// Enemy ground units are the kind of target the targeting check is asked about below.
		final EnumSet<CTargetType> enemies = EnumSet.of(CTargetType.GROUND, CTargetType.ENEMIES);
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		// This shows the fog is open over the shade, so the false results that follow come from
		// invisibility and not from fog.
		assertTrue(game.getPlayer(0).getFogOfWar().isVisible(game, game.getPathingGrid(), 600, 200));
		assertFalse(shade.isVisible(game, 0));
		assertFalse(shade.canBeTargetedBy(game, seer, enemies));

		// A detector that reaches five cells finds the first level of invisibility.
		seer.visibility.detectorLevels.add((5 << 8) | 1);
		// The entry added just above packs a reach above the low eight bits and a level in the low
		// eight: (5 << 8) | 1 is 1280 + 1 = 1281. Ten more steps let vision refresh before the
		// checks.
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		assertTrue(shade.isVisible(game, 0));
		assertTrue(shade.canBeTargetedBy(game, seer, enemies));
	}
}
