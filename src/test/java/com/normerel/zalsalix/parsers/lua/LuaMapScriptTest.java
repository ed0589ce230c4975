/*
 * Runs Lua map scripts in the footman game of CommonEnvironmentTest. map writes an unpacked map
 * folder holding common.j, Blizzard.j and the script; environment binds the natives over that
 * common.j; loadLuaScript reads the script from the folder. The tests call runConfig and start,
 * advance the simulation, and read results from the game's units and from Lua globals. The last
 * test converts a JASS script with the transpiler and compares the units it makes with those the
 * JASS interpreter makes in a second game.
 */
package com.normerel.zalsalix.parsers.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.lua.LuaState;
import com.normerel.zalsalix.lua.LuaSyntaxException;
import com.normerel.zalsalix.parsers.jass.CommonEnvironmentTest;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/** Maps scripted in Lua run in the game through the native Lua bridge. */
public class LuaMapScriptTest {
	/**
	 * Declares only the types and natives that the scripts call; the empty last part ends the text
	 * with a newline.
	 */
	private static final String COMMON_J = String.join("\n", "type agent extends handle",
			"type ability extends agent", "type buff extends ability",
			"type widget extends agent", "type unit extends widget", "type player extends agent",
			"type trigger extends agent", "type triggeraction extends handle",
			"native Player takes integer number returns player",
			"native CreateUnit takes player id, integer unitid, real x, real y, real face returns unit",
			"native SetPlayers takes integer playercount returns nothing",
			"native SetTeams takes integer teamcount returns nothing",
			"native CreateTrigger takes nothing returns trigger",
			"native TriggerAddAction takes trigger whichTrigger, code actionFunc returns triggeraction",
			"native TriggerExecute takes trigger whichTrigger returns nothing",
			"native TriggerSleepAction takes real timeout returns nothing", "");

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test method, so every test gets a fresh game.
	 */
	private final War3MapViewer viewer = CommonEnvironmentTest.footmanGame();

	/** The map's folder with the game's common.j and Blizzard.j, and the map's script. */
	public static FolderDataSource map(final File root, final String scriptName, final String script)
			throws IOException {
		// The game's files go under Scripts, and write creates that folder.
		write(root, "Scripts/common.j", COMMON_J);
		write(root, "Scripts/Blizzard.j", "globals\n    integer bj_MAX_PLAYERS = 12\nendglobals\n");
		write(root, scriptName, script);
		return new FolderDataSource(root.toPath());
	}

	private FolderDataSource map(final String scriptName, final String script) throws IOException {
		return map(this.folder.getRoot(), scriptName, script);
	}

	private static void write(final File root, final String name, final String text) throws IOException {
		final File file = new File(root, name);
		// Creates missing parent folders such as Scripts, so nested names can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The game's environment of the map, its natives registered over the map's common.j. */
	public static Jass2.CommonEnvironment environment(final War3MapViewer game, final FolderDataSource data)
			throws IOException {
		final JassProgram program = new JassProgram();
		CommonEnvironmentTest.parse(program, "common.j", COMMON_J);
		return new Jass2.CommonEnvironment(program, data, game, new String[0], null);
	}

	private Jass2.CommonEnvironment environment(final FolderDataSource data) throws IOException {
		return environment(this.viewer, data);
	}

	@Test
	public void configSetsPlayersAndMainMakesTwoUnits() throws IOException {
		final LuaMapScript script = environment(map("war3map.lua", String.join("\n",
				"function config()", "  SetPlayers(2)", "  SetTeams(2)", "end",
				"function main()", "  CreateUnit(Player(0), FourCC('hfoo'), 100, -200, 0)",
				"  CreateUnit(Player(1), FourCC('hfoo'), 300, 50, 90)", "  globals.made = 2", "  made = globals.made",
				"end"))).loadLuaScript();
		// runConfig runs config alone; the units appear only after start and one update.
		script.runConfig();
		assertEquals(2, this.viewer.getMapConfig().getPlayerCount());
		assertEquals(2, this.viewer.getMapConfig().getTeamCount());
		script.start();
		this.viewer.simulation.update();
		assertEquals(2, this.viewer.simulation.getUnits().size());
		// The units list keeps creation order, so index 1 is the second CreateUnit: player 1 at
		// (300, 50).
		final CUnit second = this.viewer.simulation.getUnits().get(1);
		assertEquals(1, second.getPlayerIndex());
		assertEquals(300, second.getX(), 0.01f);
		assertEquals(50, second.getY(), 0.01f);
		assertEquals(420, second.getLife(), 0.01f);
		// The script reads back what it stored through the globals table.
		assertEquals(2, global(script, "made"), 0);
	}

	@Test
	public void triggerActionGoesOnAfterItsWait() throws IOException {
		final LuaMapScript script = environment(map("war3map.lua", String.join("\n", "function main()",
				"  local t = CreateTrigger()", "  TriggerAddAction(t, function()", "    step = 1",
				"    TriggerSleepAction(1)", "    step = 2", "    CreateUnit(Player(0), FourCC('hfoo'), 0, 0, 0)",
				"  end)", "  TriggerExecute(t)", "  step = 0.5", "end"))).loadLuaScript();
		script.start();
		this.viewer.simulation.update();
		// The action set step to 1 before its wait, and main then went on past TriggerExecute and
		// set step to 0.5.
		assertEquals(0.5, global(script, "step"), 0);
		// A wait of one second lasts 23 steps of 0.05 s, as a JASS thread's does.
		for (int i = 0; i < 22; i++) {
			this.viewer.simulation.update();
		}
		// The wait began in the first update, and 22 more updates, 23 in all, have not ended it.
		assertEquals(0.5, global(script, "step"), 0);
		this.viewer.simulation.update();
		// The next update resumes the action, which sets step to 2 and makes its unit.
		assertEquals(2, global(script, "step"), 0);
		assertEquals(1, this.viewer.simulation.getUnits().size());
	}

	@Test
	public void runtimeErrorNamesLineAndGameGoesOnWhileBadChunkIsRefused() throws IOException {
		final LuaMapScript script = environment(map("war3map.lua", String.join("\n", "function main()",
				"  CreateUnit(Player(0), FourCC('hfoo'), 0, 0, 0)", "  missing()", "end"))).loadLuaScript();
		script.start();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final PrintStream err = System.err;
		// Errors raised during the update are written to System.err, which is captured here. The
		// finally block restores the stream even if the update throws.
		System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
		try {
			this.viewer.simulation.update();
		}
		finally {
			System.setErr(err);
		}
		final String reported = log.toString(StandardCharsets.UTF_8);
		assertTrue(reported, reported.startsWith("main: war3map.lua:3: attempt to call a nil value (global 'missing')"));
		for (int i = 0; i < 10; i++) {
			this.viewer.simulation.update();
		}
		// 1 + 10 = 11 updates: the error did not stop the game's updates, and the unit made before
		// the error remains.
		assertEquals(11, this.viewer.simulation.getGameTurnTick());
		assertEquals(1, this.viewer.simulation.getUnits().size());
		// An unclosed parameter list, so the chunk fails to compile and loadLuaScript throws
		// before anything runs.
		write(this.folder.getRoot(), "war3map.lua", "function main(\n  x = 1\nend");
		final LuaSyntaxException refused = assertThrows(LuaSyntaxException.class,
				() -> environment(new FolderDataSource(this.folder.getRoot().toPath())).loadLuaScript());
		assertEquals("war3map.lua:2: ')' expected near '='", refused.getMessage());
	}

	@Test
	public void transpiledMapMakesTheUnitsOfItsJass() throws IOException {
		// Place gives unit i to player i − (i / 2) × 2 at (100i, −50 + 25i). For i = 0, 1, 2 that
		// is players 0, 1, 0 at (0, −50), (100, −25) and (200, 0).
		final String jass = String.join("\n", "globals", "    integer udg_count = 3", "    unit array udg_units",
				"endglobals", "function Place takes integer i returns nothing",
				"    set udg_units[i] = CreateUnit(Player(i - (i / 2) * 2), 'hfoo', 100.0 * i, -50.0 + i * 25, 90)",
				"endfunction", "function main takes nothing returns nothing", "    local integer i = 0", "    loop",
				"        exitwhen i >= udg_count", "        call Place(i)", "        set i = i + 1", "    endloop",
				"endfunction", "");
		final FolderDataSource data = map("war3map.j", jass);
		final File root = this.folder.getRoot();
		// The transpiler writes war3map.lua into the map folder, where a new data source offers it
		// to loadLuaScript.
		JassToLuaTranspiler.main(new String[] { new File(root, "Scripts/common.j").getPath(),
				new File(root, "Scripts/Blizzard.j").getPath(), new File(root, "war3map.j").getPath(),
				new File(root, "war3map.lua").getPath() });
		final LuaMapScript script = environment(new FolderDataSource(root.toPath())).loadLuaScript();
		script.start();
		this.viewer.simulation.update();

		// A second game runs the same JASS through the interpreter, with the natives bound before
		// war3map.j is parsed.
		final War3MapViewer jassGame = CommonEnvironmentTest.footmanGame();
		final JassProgram program = new JassProgram();
		CommonEnvironmentTest.parse(program, "common.j", COMMON_J);
		new Jass2.CommonEnvironment(program, data, jassGame, new String[0], null);
		CommonEnvironmentTest.parse(program, "war3map.j", jass);
		program.getGlobalScope().runThreadUntilCompletion(program.getGlobalScope().createThread(
				program.getGlobalScope().getUserFunctionInstructionPtr("main"), TriggerExecutionScope.EMPTY));

		assertEquals(3, this.viewer.simulation.getUnits().size());
		// Both lists are in creation order, so equal lists mean the same units made in the same
		// order.
		assertEquals(units(jassGame), units(this.viewer));
	}

	/**
	 * One line per unit, giving type, owner, position and facing, so two games compare as lists of
	 * strings.
	 */
	private static List<String> units(final War3MapViewer game) {
		final List<String> units = new ArrayList<>();
		for (final CUnit unit : game.simulation.getUnits()) {
			units.add(unit.getTypeId() + " of " + unit.getPlayerIndex() + " at " + unit.getX() + ", " + unit.getY()
					+ " facing " + unit.getFacing());
		}
		return units;
	}

	/**
	 * Pushes the global, reads it as a number and pops it, which leaves the Lua stack as it was.
	 */
	private static double global(final LuaMapScript script, final String name) {
		final LuaState lua = script.getEnvironment().lua();
		lua.getGlobal(name);
		final double value = lua.toNumber(-1);
		lua.pop(1);
		return value;
	}
}
