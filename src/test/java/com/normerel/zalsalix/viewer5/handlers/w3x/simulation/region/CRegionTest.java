/*
 * Parses a JASS script with two counting functions and makes enter and leave triggers of them on a
 * CRegion built from one rectangle. A footman then moves across an open 32 by 32 pathing grid.
 * Counts are read from script globals after game steps. A walk across the rectangle gives one
 * enter and one leave. A deferred placement inside counts its enter only on the next step, and
 * removing the unit gives a second leave. All phases share one unit and one game, so each count
 * builds on the phase before it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.Trigger;
import com.normerel.interpreter.ast.util.JassParseCache;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.InstructionCodeJassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;

/** A unit that walks through a region, or is put in it or taken out of the game, fires its enter and leave triggers. */
public class CRegionTest {
	@Test
	public void aUnitWalkingThroughARegionEntersThenLeavesIt() throws IOException {
		final JassProgram program = new JassProgram();
		final String script = String.join("\n", "globals", "    integer udg_in = 0", "    integer udg_out = 0",
				"endglobals", "function In takes nothing returns nothing", "    set udg_in = udg_in + 1",
				"endfunction", "function Out takes nothing returns nothing", "    set udg_out = udg_out + 1",
				"endfunction", "");
		JassParseCache.parse("war3map.j", new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)), program,
				false);
		final GlobalScope scope = program.getGlobalScope();
		final CSimulation game = game();
		game.setGlobalScope(scope);
		final CRegion region = new CRegion();
		// libGDX Rectangle takes x, y, width and height, so this covers x 500 to 600 and y 200 to
		// 400, crossing the footman's row at y 300.
		region.addRect(new Rectangle(500, 200, 100, 200), game.getRegionManager());
		region.addUnitEnterRegionEvent(scope, trigger(scope, "In"), null);
		region.addUnitLeaveRegionEvent(scope, trigger(scope, "Out"), null);

		// The footman starts at x 100, left of the rectangle, on the y 300 row, and is ordered
		// toward x 900.
		final CUnit footman = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 300, 0);
		assertTrue(footman.order(game, 851986, new AbilityPointTarget(900, 300)));
		int turns = 0;
		// Steps until the unit is past x 550, inside the rectangle. The cap of 200 steps ends the
		// loop if the unit never gets there.
		while ((footman.getX() < 550) && (turns++ < 200)) {
			game.update();
		}
		// One further step before reading, so the enter is counted.
		game.update();
		assertEquals(1, global(scope, "udg_in"));
		assertEquals(0, global(scope, "udg_out"));
		// 100 more steps carry the unit out past x 600 on its way to 900.
		for (int i = 0; i < 100; i++) {
			game.update();
		}
		assertTrue(footman.getX() > 600);
		assertEquals(1, global(scope, "udg_in"));
		assertEquals(1, global(scope, "udg_out"));
		// Put back into it with its region events deferred: the enter runs on its next turn.
		footman.setRegionEventsDeferred(true);
		footman.setPointAndCheckUnstuck(550, 300, game);
		footman.setRegionEventsDeferred(false);
		// runThreads alone doesn't count the deferred enter.
		scope.runThreads();
		assertEquals(1, global(scope, "udg_in"));
		game.update();
		// The enter is counted only after a game step, bringing the total to 2.
		assertEquals(2, global(scope, "udg_in"));
		// Taken out of the game, it leaves the region.
		game.removeUnit(footman);
		game.update();
		// The leave is counted after the next step, giving 2.
		assertEquals(2, global(scope, "udg_out"));
	}

	/**
	 * Builds a trigger whose one action calls the named script function.
	 */
	private static Trigger trigger(final GlobalScope scope, final String function) {
		final Trigger trigger = new Trigger();
		trigger.addAction(new InstructionCodeJassValue(scope.getUserFunctionInstructionPtr(function)));
		return trigger;
	}

	/**
	 * Reads a script integer global by name, through its id.
	 */
	private static int global(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(IntegerJassValueVisitor.getInstance());
	}

	private static CSimulation game() {
		// 16 header bytes, then 32 × 32 zero bytes, so no cell carries a flag.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32);
		// flip rewinds the buffer so PathingGrid reads from the header.
		wpm.put(new byte[32 * 32]).flip();
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		footman.setField("spd", "270");
		// This row has spd and movetp like the pathfinding test's walker, but no collision field.
		footman.setField("movetp", "foot");
		units.put("hfoo", footman);
		return new CSimulation(new War3MapConfig(2), units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)), new PathingGrid(wpm, new float[] { 0, 0 }));
	}
}
