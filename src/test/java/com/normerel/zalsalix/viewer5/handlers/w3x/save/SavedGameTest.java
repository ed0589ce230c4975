/*
 * Checks that a game saved to a file and loaded into a fresh viewer brings back its turn count,
 * its unit, a repeating timer partway through its period, and a game cache value. It also checks
 * that loadability tells a current save apart from a later-format file and from damaged bytes.
 * Setup swaps Gdx.files for headless files, roots storage in a temporary folder and clears loaded
 * caches, and teardown undoes each step so later tests see the previous state. newGame builds the
 * same minimal map twice: once to save from and once to load into.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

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
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

public class SavedGameTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Holds the Gdx.files that was in place before the test, so restore can put it back.
	 */
	private Files files;

	/** Counts its firings, once a second. */
	public static final class Counting extends CTimer {
		/**
		 * Left package-visible so the test can read the count straight from the instance the load
		 * rebuilds.
		 */
		int fired;

		@Override
		public void onFire(final CSimulation simulation) {
			this.fired++;
		}
	}

	@Before
	public void profileInTemporaryFolder() {
		this.files = Gdx.files;
		Gdx.files = new HeadlessFiles();
		StorageRoot.set(this.folder.getRoot());
		// Called on both sides of each test so no game cache loaded during one test carries into
		// the next.
		CGameCache.forgetLoaded();
	}

	@After
	public void restore() {
		CGameCache.forgetLoaded();
		StorageRoot.set(null);
		Gdx.files = this.files;
	}

	/** A fresh game of the map, with its script's scope, as a load starts from. */
	private static War3MapViewer newGame() {
		// The loaded game is built by this same method, so both sides share the 'hfoo' row that
		// the saved unit is created from.
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		units.put("hfoo", footman);
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		final War3MapViewer viewer = new War3MapViewer(config);
		viewer.simulation = new CSimulation(config, units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		viewer.simulation.setGlobalScope(new JassProgram().getGlobalScope());
		viewer.setMapFileName("Maps\\Test.w3x");
		return viewer;
	}

	@Test
	public void unitTimerAndGameCacheComeBackFromTheSave() throws IOException {
		final War3MapViewer game = newGame();
		final CUnit footman = game.simulation.createUnitSimple(War3ID.fromString("hfoo"), 1, 128, -64, 90);
		final Counting timer = new Counting();
		timer.setTimeoutTime(1);
		timer.setRepeats(true);
		timer.start(game.simulation);
		final CGameCache cache = new CGameCache("Campaign.w3v");
		cache.storeInteger("mission", "gold", 500);
		// Steps run 20 to a second, so the one-second timer first fires at step 20 and not again
		// by step 30.
		for (int i = 0; i < 30; i++) {
			game.simulation.update();
		}
		assertEquals(1, timer.fired);

		final FileHandle file = Gdx.files.absolute(this.folder.getRoot().getPath() + "/Test.w3z");
		assertTrue(SavedGame.save(game, file));
		// Waits for writes still running in the background before the file is inspected and
		// loaded.
		CSaveStorage.finishBackgroundWrites();
		// Overwritten after the save, so the 500 checked after the load can only come from the
		// file.
		cache.storeInteger("mission", "gold", 0);
		assertEquals(SavedGame.Loadability.LOADABLE, SavedGame.loadability(file));
		assertEquals("Maps\\Test.w3x", SavedGame.readHeader(file).mapFile);
		// A save of a later format is refused as such, other bytes as damaged.
		final FileHandle later = Gdx.files.absolute(this.folder.getRoot().getPath() + "/Later.w3z");
		// These eight bytes are what loadability reports as a later format.
		later.writeBytes(new byte[] { 'W', 'S', 'M', 'S', 0, 0, 0, 99 }, false);
		assertEquals(SavedGame.Loadability.OTHER_VERSION, SavedGame.loadability(later));
		// With append false the four bytes replace the file, and loadability reports them as
		// damaged instead.
		later.writeBytes(new byte[] { 'P', 'K', 3, 4 }, false);
		assertEquals(SavedGame.Loadability.DAMAGED, SavedGame.loadability(later));

		final War3MapViewer loaded = newGame();
		// The per-entry callback does nothing here; the checks below read the loaded simulation
		// directly.
		SavedGame.load(loaded, file, entry -> {
		});
		assertEquals(30, loaded.simulation.getGameTurnTick());
		assertEquals(1, loaded.simulation.getUnits().size());
		final CUnit restored = loaded.simulation.getUnits().get(0);
		// Equal handle ids mean the restored unit keeps the identity the script saw before the
		// save.
		assertEquals(footman.getHandleId(), restored.getHandleId());
		assertEquals(128, restored.getX(), 0);
		assertEquals(-64, restored.getY(), 0);
		assertEquals(1, restored.getPlayerIndex());
		assertEquals(Integer.valueOf(500), new CGameCache("Campaign.w3v").getInteger("mission", "gold"));
		// The timer goes on where it was: its second firing comes at the 40th step.
		final Counting restoredTimer = (Counting) loaded.simulation.getActiveTimers().get(0);
		// The cast works only if the load rebuilds the timer as its own Counting class, with the
		// count of 1 carried over; ten more steps take it from step 30 to step 40, its second
		// firing.
		assertEquals(1, restoredTimer.fired);
		for (int i = 0; i < 10; i++) {
			loaded.simulation.update();
		}
		assertEquals(2, restoredTimer.fired);
	}
}
