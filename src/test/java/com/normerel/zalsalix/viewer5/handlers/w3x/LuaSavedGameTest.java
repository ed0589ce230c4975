/*
 * Saves a game of a Lua map and loads it into a second, freshly built game, then checks from Lua
 * that the script's globals came back. Each test swaps Gdx.files for HeadlessFiles and points
 * StorageRoot at the rule's folder, and restore puts both back. game() sets the map name and
 * environment on a viewer and loads the Lua script without running it; only the first game calls
 * start, so on the second game main never runs and the values can come only from the save. The
 * script's values cover an integer, a float, a table with nesting and a self-reference, a closure
 * with an upvalue and a unit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.lua.LuaState;
import com.normerel.zalsalix.parsers.jass.CommonEnvironmentTest;
import com.normerel.zalsalix.parsers.lua.LuaMapScript;
import com.normerel.zalsalix.parsers.lua.LuaMapScriptTest;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;

/** A game of a Lua map, saved and loaded again, has the script's globals back. */
public class LuaSavedGameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The Gdx.files in place before the test, put back by restore.
	 */
	private Files files;

	@Before
	public void profileInTemporaryFolder() {
		this.files = Gdx.files;
		Gdx.files = new HeadlessFiles();
		// Files the save code writes under the storage root land in the rule's folder and are
		// deleted with it.
		StorageRoot.set(this.folder.getRoot());
	}

	@After
	public void restore() {
		StorageRoot.set(null);
		Gdx.files = this.files;
	}

	/** A game of the map whose script is loaded, as the map loader leaves it. */
	private static LuaMapScript game(final War3MapViewer viewer, final FolderDataSource map) throws IOException {
		viewer.setMapFileName("Maps\\Lua.w3x");
		viewer.scriptEnvironment = LuaMapScriptTest.environment(viewer, map);
		return viewer.scriptEnvironment.loadLuaScript();
	}

	@Test
	public void globalsComeBackFromTheSave() throws IOException {
		final FolderDataSource map = LuaMapScriptTest.map(this.folder.newFolder("map"), "war3map.lua",
				String.join("\n", "function main()", "  score = 42", "  ratio = 0.25",
						"  names = {'a', 'b', nested = {flag = true}}", "  names.self = names",
						"  local bonus = 1", "  function advance() bonus = bonus + 1 return score + bonus end",
						"  footman = CreateUnit(Player(1), FourCC('hfoo'), 128, -64, 90)", "end"));
		final War3MapViewer played = CommonEnvironmentTest.footmanGame();
		game(played, map).start();
		// One simulation step runs before saving, with the footman created by main already in the
		// game.
		played.simulation.update();
		final FileHandle file = Gdx.files.absolute(this.folder.getRoot().getPath() + "/Lua.w3z");
		assertTrue(SavedGame.save(played, file));
		// Waits for writes still pending in the background before the file is read back.
		CSaveStorage.finishBackgroundWrites();

		final War3MapViewer loaded = CommonEnvironmentTest.footmanGame();
		// The script is loaded but not started, so the Lua state is empty of main's globals until
		// the save is loaded.
		final LuaState lua = game(loaded, map).getEnvironment().lua();
		SavedGame.load(loaded, file, entry -> {
		});
		// bonus was 1 when saved, so the first advance() makes it 2 and returns 42 + 2 = 44, then
		// 45; this shows the closure and its upvalue came back, not only plain globals.
		lua.run(String.join("\n", "assert(score == 42 and math.type(score) == 'integer' and ratio == 0.25)",
				"assert(names[2] == 'b' and names.nested.flag and names.self == names)",
				"assert(advance() == 44 and advance() == 45)", "assert(tostring(footman):find('^unit: '))"), "=check");
		// The footman from the save is the only unit, so loading does not leave a second copy.
		assertEquals(1, loaded.simulation.getUnits().size());
	}
}
