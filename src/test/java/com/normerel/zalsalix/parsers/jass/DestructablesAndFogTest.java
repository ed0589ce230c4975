/*
 * Runs a map script against a CSimulation built by hand, with a destructable table holding one
 * type of 100 life and a pathing grid read from a little-endian byte buffer. main makes three
 * destructables, registers a death trigger on one, enumerates a rectangle and starts a fog
 * modifier for player 0. Other script functions are then run one at a time through run, with
 * simulation steps between them. The test checks the death count, the restored life, and the fog
 * state each player sees at chosen points.
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * A map script makes destructables, destroys one (its death trigger runs) and restores it, and a
 * fog modifier that it makes shows a player a rectangle until it is destroyed.
 */
public class DestructablesAndFogTest {
	@Test
	public void scriptDestroysAndRestoresADestructableAndRevealsARectUntilItsModifierGoes() throws IOException {
		final DataTable destructables = new DataTable(null);
		final Element crate = new Element("LTcr", destructables);
		crate.setField("HP", "100");
		destructables.put("LTcr", crate);
		// A 32 by 32 cell map, all walkable, which the fog covers.
		final ByteBuffer wpm = ByteBuffer.allocate(16 + (32 * 32)).order(ByteOrder.LITTLE_ENDIAN);
		// The header is a four-byte tag, an int 0, then width and height of 32. The cell bytes
		// stay zero from allocate, and position(0) rewinds the buffer so the grid reads from the
		// start.
		wpm.put("MP3W".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(32).putInt(32).position(0);
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		// The destructable table is the fourth data table given here, and the pathing grid is
		// built on the buffer with offsets 0 and 0.
		final CSimulation game = new CSimulation(config, new DataTable(null), new DataTable(null),
				new DataTable(null), destructables, new DataTable(null), new Element("Misc", new DataTable(null)),
				new PathingGrid(wpm, new float[] { 0, 0 }), null, null);
		viewer.simulation = game;
		final JassProgram program = new JassProgram();
		CommonEnvironmentTest.parse(program, "common.j", "type agent extends handle",
				"type ability extends agent", "type buff extends ability", "type widget extends agent",
				"type destructable extends widget", "type player extends agent", "type trigger extends agent",
				"type triggeraction extends handle", "type event extends agent", "type rect extends agent",
				"type boolexpr extends agent", "type fogstate extends handle", "type fogmodifier extends agent",
				"constant native ConvertFogState takes integer i returns fogstate",
				"native Player takes integer number returns player", "native CreateTrigger takes nothing returns trigger",
				"native TriggerAddAction takes trigger whichTrigger, code actionFunc returns triggeraction",
				"native TriggerRegisterDeathEvent takes trigger whichTrigger, widget whichWidget returns event",
				"native Rect takes real minx, real miny, real maxx, real maxy returns rect",
				"native CreateDestructable takes integer objectid, real x, real y, real face, real scale, integer variation returns destructable",
				"native GetDestructableLife takes destructable d returns real",
				"native SetDestructableLife takes destructable d, real life returns nothing",
				"native DestructableRestoreLife takes destructable d, real life, boolean birth returns nothing",
				"native EnumDestructablesInRect takes rect r, boolexpr filter, code actionFunc returns nothing",
				"native CreateFogModifierRect takes player forWhichPlayer, fogstate whichState, rect where, boolean useSharedVision, boolean afterUnits returns fogmodifier",
				"native FogModifierStart takes fogmodifier whichFogModifier returns nothing",
				"native DestroyFogModifier takes fogmodifier whichFogModifier returns nothing");
		// Built after the declarations and before war3map.j is parsed, as in the other tests.
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		CommonEnvironmentTest.parse(program, "war3map.j", "globals", "    destructable udg_crate = null",
				"    fogmodifier udg_fog = null", "    integer udg_deaths = 0", "    integer udg_found = 0",
				"endglobals", "function Died takes nothing returns nothing", "    set udg_deaths = udg_deaths + 1",
				"endfunction", "function Found takes nothing returns nothing", "    set udg_found = udg_found + 1",
				"endfunction", "function Hurt takes nothing returns nothing",
				"    call SetDestructableLife(udg_crate, GetDestructableLife(udg_crate) - 60)", "endfunction",
				"function Restore takes nothing returns nothing", "    call DestructableRestoreLife(udg_crate, 0, true)",
				"endfunction", "function Hide takes nothing returns nothing", "    call DestroyFogModifier(udg_fog)",
				"endfunction", "function main takes nothing returns nothing", "    local trigger t = CreateTrigger()",
				"    set udg_crate = CreateDestructable('LTcr', 100, 100, 0, 1, 0)",
				"    call CreateDestructable('LTcr', 300, 100, 0, 1, 0)",
				"    call CreateDestructable('LTcr', 900, 900, 0, 1, 0)",
				"    call TriggerRegisterDeathEvent(t, udg_crate)", "    call TriggerAddAction(t, function Died)",
				"    call EnumDestructablesInRect(Rect(0, 0, 500, 500), null, function Found)",
				"    set udg_fog = CreateFogModifierRect(Player(0), ConvertFogState(4), Rect(600, 600, 800, 800), true, false)",
				"    call FogModifierStart(udg_fog)", "endfunction");
		final GlobalScope scope = program.getGlobalScope();
		// main's rectangle from 0 to 500 holds the crates at (100, 100) and (300, 100) but not the
		// one at (900, 900), so Found runs twice. The death trigger is bound only to udg_crate.
		run(scope, "main");
		assertEquals(3, game.getDestructables().size());
		assertEquals(2, global(scope, "udg_found"));

		// Two blows of 60 bring the crate's 100 life down; the second kills it and its trigger runs.
		final CDestructable created = scope.getGlobalById(scope.getGlobalIds().get("udg_crate"))
				.visit(ObjectJassValueVisitor.getInstance());
		// The first blow leaves 100 - 60 = 40 life, so after a step no death has been counted.
		run(scope, "Hurt");
		game.update();
		assertEquals(0, global(scope, "udg_deaths"));
		// The second blow takes 40 down to -20; by the check after the step, the crate is dead and
		// Died has run once.
		run(scope, "Hurt");
		game.update();
		assertTrue(created.isDead());
		assertEquals(1, global(scope, "udg_deaths"));
		// Restoring with a life of 0 still leaves the crate at 100, the HP set in its table.
		run(scope, "Restore");
		assertEquals(100, created.getLife(), 0.01f);

		// The fog updates four times a second: the rectangle shows to its player, the rest stays dark.
		final CPlayerFogOfWar fog = game.getPlayer(0).getFogOfWar();
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		// The point 700, 700 lies inside the modifier's rectangle from 600 to 800 and shows to
		// player 0. The point 700, 300 lies outside it, and player 1 was given no modifier, so
		// both of those stay masked.
		assertEquals(CFogState.VISIBLE, fog.getFogState(game, game.getPathingGrid(), 700, 700));
		assertEquals(CFogState.MASKED, fog.getFogState(game, game.getPathingGrid(), 700, 300));
		assertEquals(CFogState.MASKED,
				game.getPlayer(1).getFogOfWar().getFogState(game, game.getPathingGrid(), 700, 700));
		// Once the modifier is destroyed, ten more steps turn the point player 0 had seen to
		// fogged rather than back to masked.
		run(scope, "Hide");
		for (int i = 0; i < 10; i++) {
			game.update();
		}
		assertEquals(CFogState.FOGGED, fog.getFogState(game, game.getPathingGrid(), 700, 700));
	}

	/**
	 * Runs one script function by name to completion, so the test can call Hurt, Restore and Hide
	 * between steps.
	 */
	private static void run(final GlobalScope scope, final String function) {
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr(function), TriggerExecutionScope.EMPTY));
	}

	/**
	 * Reads a global as an int, so this helper serves only integer globals.
	 */
	private static int global(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(IntegerJassValueVisitor.getInstance());
	}
}
