/*
 * Runs small map scripts against a CSimulation through Jass2.CommonEnvironment, then checks the
 * game state and the script globals they leave. Each test first parses a common.j of types and
 * native declarations. It then builds the environment, which registers the game's natives on the
 * program, and only then parses war3map.j, so the script's calls resolve to those natives. main
 * runs on a new thread until it finishes, and results are read through the global scope's
 * name-to-id table and a value visitor. footmanGame and parse are public static so the other tests
 * in this package can reuse them.
 */
package com.normerel.zalsalix.parsers.jass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassParseCache;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;

/** A map script run in the game's environment makes a unit and runs a timer on the simulation. */
public class CommonEnvironmentTest {
	@Test
	public void scriptMakesUnitAndTimerFiresOnSteps() throws IOException {
		// CreateUnit below asks for 'hfoo', which must be in the unit data this game is given.
		final War3MapViewer viewer = footmanGame();
		final JassProgram program = new JassProgram();
		// The natives here are declarations only; their bodies come from the environment built
		// next, so CreateUnit and the others must be declared before it.
		parse(program, "common.j", "type agent extends handle",
				"type ability extends agent", "type buff extends ability", "type widget extends agent",
				"type unit extends widget", "type player extends agent", "type timer extends agent",
				"native Player takes integer number returns player",
				"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
				"native CreateTimer takes nothing returns timer", "native GetExpiredTimer takes nothing returns timer",
				"native DestroyTimer takes timer whichTimer returns nothing",
				"native EXPauseUnit takes unit u, boolean flag returns nothing",
				"native TimerStart takes timer whichTimer, real timeout, boolean periodic, code handlerFunc returns nothing");
		// Constructed between the two parses: after common.j, so the natives it registers are
		// already declared, and before war3map.j, so the script is parsed against a ready program.
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		parse(program, "war3map.j", "globals", "    unit udg_footman = null", "    integer udg_fired = 0", "endglobals",
				"function Expire takes nothing returns nothing", "    set udg_fired = udg_fired + 1",
				"    call DestroyTimer(GetExpiredTimer())", "endfunction", "function main takes nothing returns nothing",
				"    set udg_footman = CreateUnit(Player(1), 'hfoo', 128, -64, 90)",
				"    call EXPauseUnit(udg_footman, true)",
				"    call TimerStart(CreateTimer(), 0.5, true, function Expire)", "endfunction");
		final GlobalScope scope = program.getGlobalScope();
		// main runs to completion on its own thread with the empty trigger scope, so every call in
		// it, TimerStart included, has happened before the asserts.
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr("main"), TriggerExecutionScope.EMPTY));

		// The global's id is looked up by name, and its value is then unwrapped as the unit object
		// that CreateUnit made.
		final CUnit unit = scope.getGlobalById(scope.getGlobalIds().get("udg_footman"))
				.visit(ObjectJassValueVisitor.getInstance());
		// Player(1) in the script maps to player index 1, and x and y are the 128 and -64 it
		// passed, within 0.01.
		assertEquals(1, unit.getPlayerIndex());
		assertEquals(128, unit.getX(), 0.01f);
		assertEquals(-64, unit.getY(), 0.01f);
		assertTrue(unit.isPaused());
		// The periodic timer fires after half a second and its handler destroys it: once only.
		for (int i = 0; i < 9; i++) {
			viewer.simulation.update();
		}
		// After nine steps the half second has not yet passed, so Expire has not run.
		assertEquals(0, fired(scope));
		for (int i = 0; i < 30; i++) {
			viewer.simulation.update();
		}
		assertEquals(1, fired(scope));
	}

	@Test
	public void scriptGivesGoldToEachPlayerOfForceAndReadsItBack() throws IOException {
		// No unit data is given here: this script only touches players, forces and alliances, so
		// every table is empty.
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		viewer.simulation = new CSimulation(config, new DataTable(null), new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		final JassProgram program = new JassProgram();
		// common.j's shape: its constants are made while it is read, before the game's natives are registered.
		parse(program, "common.j", "type agent extends handle",
				"type ability extends agent", "type buff extends ability", "type player extends agent",
				"type force extends agent", "type playerstate extends handle", "type alliancetype extends handle",
				"constant native ConvertPlayerState takes integer i returns playerstate",
				"constant native ConvertAllianceType takes integer i returns alliancetype", "globals",
				"    constant playerstate PLAYER_STATE_RESOURCE_GOLD = ConvertPlayerState(1)",
				"    constant alliancetype ALLIANCE_SHARED_VISION = ConvertAllianceType(5)", "endglobals",
				"native SetPlayerAlliance takes player p, player other, alliancetype setting, boolean value returns nothing",
				"native Player takes integer number returns player", "native CreateForce takes nothing returns force",
				"native ForceAddPlayer takes force whichForce, player whichPlayer returns nothing",
				"native ForForce takes force whichForce, code callback returns nothing",
				"constant native GetEnumPlayer takes nothing returns player",
				"native SetPlayerState takes player whichPlayer, playerstate whichPlayerState, integer data returns nothing",
				"constant native GetPlayerState takes player whichPlayer, playerstate whichPlayerState returns integer");
		new Jass2.CommonEnvironment(program, null, viewer, new String[0], null);
		// Give reads the enumerated player's gold and writes it back 150 higher, so each time a
		// player is enumerated it gains 150.
		parse(program, "war3map.j", "globals", "    integer udg_gold = 0", "endglobals",
				"function Give takes nothing returns nothing", "    call SetPlayerState(GetEnumPlayer(), "
						+ "PLAYER_STATE_RESOURCE_GOLD, GetPlayerState(GetEnumPlayer(), PLAYER_STATE_RESOURCE_GOLD) + 150)",
				"endfunction", "function main takes nothing returns nothing", "    local force f = CreateForce()",
				"    call ForceAddPlayer(f, Player(2))", "    call ForceAddPlayer(f, Player(2))",
				"    call ForForce(f, function Give)",
				"    set udg_gold = GetPlayerState(Player(2), PLAYER_STATE_RESOURCE_GOLD)",
				"    call SetPlayerAlliance(Player(2), Player(1), ALLIANCE_SHARED_VISION, true)", "endfunction");
		final GlobalScope scope = program.getGlobalScope();
		scope.runThreadUntilCompletion(
				scope.createThread(scope.getUserFunctionInstructionPtr("main"), TriggerExecutionScope.EMPTY));

		// A player added twice is in the force twice, and given gold for each.
		assertEquals(300, viewer.simulation.getPlayer(2).getGold());
		// udg_gold is read after ForForce: 0 + 150 + 150 gives 300, the same as the game's own
		// count.
		assertEquals(300,
				(int) scope.getGlobalById(scope.getGlobalIds().get("udg_gold")).visit(IntegerJassValueVisitor.getInstance()));
		// Player 1 was never added to the force, so its gold is untouched.
		assertEquals(0, viewer.simulation.getPlayer(1).getGold());
		// SetPlayerAlliance is recorded on the first player it names, 2, toward the second
		// player's index, 1.
		assertTrue(viewer.simulation.getPlayer(2).hasAlliance(1, CAllianceType.SHARED_VISION));
	}

	/**
	 * Reads udg_fired as a Java int through the integer visitor.
	 */
	private static int fired(final GlobalScope scope) {
		return scope.getGlobalById(scope.getGlobalIds().get("udg_fired")).visit(IntegerJassValueVisitor.getInstance());
	}

	/** A game whose unit data has the footman, hfoo, with 420 life. */
	public static War3MapViewer footmanGame() {
		// The unit table is passed as the simulation's first data table; the other tables and the
		// Misc element stay empty.
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		units.put("hfoo", footman);
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		viewer.simulation = new CSimulation(config, units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		return viewer;
	}

	/**
	 * Joins the lines with newlines and ends the last one too, so a final line such as endfunction
	 * is terminated. The text goes to the parser as UTF-8 bytes under the given file name, and
	 * each call adds its declarations to the same program.
	 */
	public static void parse(final JassProgram program, final String file, final String... lines) throws IOException {
		JassParseCache.parse(file,
				new ByteArrayInputStream((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)), program,
				false);
	}
}
