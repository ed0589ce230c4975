package com.normerel.zalsalix.parsers.lua;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.parsers.jass.CommonEnvironmentTest;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/** Maps scripted in Lua run in the game through the native Lua bridge. */
public class LuaMapScriptTest {
	private static final String COMMON_J = String.join("\n", "type agent extends handle",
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

	private final War3MapViewer viewer = CommonEnvironmentTest.footmanGame();

	/** The map's folder with the game's common.j and Blizzard.j, and the map's script. */
	private FolderDataSource map(final String scriptName, final String script) throws IOException {
		write("Scripts/common.j", COMMON_J);
		write("Scripts/Blizzard.j", "globals\n    integer bj_MAX_PLAYERS = 12\nendglobals\n");
		write(scriptName, script);
		return new FolderDataSource(this.folder.getRoot().toPath());
	}

	private void write(final String name, final String text) throws IOException {
		final File file = new File(this.folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The game's environment of the map, its natives registered over the map's common.j. */
	private Jass2.CommonEnvironment environment(final FolderDataSource data) throws IOException {
		final JassProgram program = new JassProgram();
		CommonEnvironmentTest.parse(program, "common.j", COMMON_J);
		return new Jass2.CommonEnvironment(program, data, this.viewer, new String[0], null);
	}

	@Test
	public void configSetsPlayersAndMainMakesTwoUnits() throws IOException {
		final LuaMapScript script = environment(map("war3map.lua", String.join("\n",
				"function config()", "  SetPlayers(2)", "  SetTeams(2)", "end",
				"function main()", "  CreateUnit(Player(0), FourCC('hfoo'), 100, -200, 0)",
				"  CreateUnit(Player(1), FourCC('hfoo'), 300, 50, 90)", "end"))).loadLuaScript();
		script.runConfig();
		assertEquals(2, this.viewer.getMapConfig().getPlayerCount());
		assertEquals(2, this.viewer.getMapConfig().getTeamCount());
		script.start();
		this.viewer.simulation.update();
		assertEquals(2, this.viewer.simulation.getUnits().size());
		final CUnit second = this.viewer.simulation.getUnits().get(1);
		assertEquals(1, second.getPlayerIndex());
		assertEquals(300, second.getX(), 0.01f);
		assertEquals(50, second.getY(), 0.01f);
		assertEquals(420, second.getLife(), 0.01f);
	}
}
