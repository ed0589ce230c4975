/*
 * Drives a game import from start to finish and in pieces. A throwaway install with archives and a
 * game.dll is handed to GameImportRunner, and the test polls the runner's flow through its phases;
 * a bare GameImport is also fed device readings to check pausing. Planning runs on another thread,
 * so the tests poll phase() with a bounded wait instead of expecting a result at once, and they
 * call startIfClear only once the flow is PLANNED. The second test uses two semaphores to force
 * the start to race the planning thread.
 */
package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mpq.MpqWriter;

/** An old install is planned, written and committed into the app's data folder by the import's runner. */
public class GameImportTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds an install folder: war3.mpq always, war3x.mpq only when tft is true, plus a fixed
	 * game.dll. The refusal half of the first test depends on war3x.mpq being absent.
	 */
	private Path install(final boolean tft) throws IOException {
		final Path game = this.temp.newFolder().toPath();
		final MpqWriter classic = new MpqWriter().add("config.txt", "[Battle.net]\r\nLangID='deDE'\r\n")
				.add("Scripts\\common.j", "native GetUnitX takes unit u returns real\n")
				.add("Scripts\\Blizzard.j", "function BJDebugMsg takes string msg returns nothing\nendfunction\n")
				.add("UI\\WorldEditGameStrings.txt", "[WorldEditStrings]\nWESTRING_NONE=None\n")
				.add("Units\\UnitData.slk", "ID;PWXL;N;E\nC;X1;Y1;K\"unitID\"\nE\n");
		classic.write(game.resolve("war3.mpq"));
		if (tft) {
			new MpqWriter().add("Units\\UnitData.slk", "ID;PWXL;N;E\nC;X1;Y1;K\"tft\"\nE\n")
					.write(game.resolve("war3x.mpq"));
		}
		Files.write(game.resolve("game.dll"), new byte[] { 0, (byte) 0xbd, 0x04, (byte) 0xef, (byte) 0xfe, 0, 0, 1,
				0, 0x1b, 0, 1, 0, 0, 0, 1, 0 });
		return game;
	}

	/**
	 * Polls every 50 ms up to 600 times, about 30 seconds, and returns as soon as the phase
	 * matches any listed one. Pass FAILED alongside the wanted phase so a failure ends the wait
	 * early and the next assertion reports it, rather than the wait timing out.
	 */
	private static void await(final GameImport flow, final GameImport.Phase... phases) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			for (final GameImport.Phase phase : phases) {
				if (flow.phase() == phase) {
					return;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("still " + flow.phase());
	}

	@Test
	public void anInstallIsImportedAndOneWithoutTheExpansionIsRefused() throws Exception {
		final File target = new File(this.temp.newFolder(), "data");
		final List<File> committed = new ArrayList<>();
		// The supplier returning 4L << 30 (4 GiB) is called while planning, as the second test
		// shows by blocking inside it. The consumer receives each committed data folder, so
		// committed must end as exactly [target].
		final GameImportRunner runner = new GameImportRunner(new GameImport(false), new PackerBackend("test"), target,
				() -> 4L << 30, committed::add);
		runner.plan(install(true).toFile());
		await(runner.flow, GameImport.Phase.PLANNED, GameImport.Phase.FAILED);
		assertEquals("mpq", runner.flow.plan().kind);
		assertEquals("1.27.1.0", runner.flow.plan().gameVersion);
		// startIfClear is called only after the flow reached PLANNED and its plan was checked;
		// here it must accept.
		assertTrue(runner.startIfClear());
		await(runner.flow, GameImport.Phase.DONE, GameImport.Phase.FAILED);
		assertEquals(GameImport.Phase.DONE, runner.flow.phase());
		assertEquals(List.of(target), committed);
		// The written folder must be recognised by DataFolderCheck as some kind of data folder,
		// not NONE.
		assertNotEquals(DataFolderCheck.Kind.NONE, DataFolderCheck.detect(target));

		// A null commit consumer is accepted by the runner; the second test reaches DONE with one
		// too.
		final GameImportRunner refused = new GameImportRunner(new GameImport(false), new PackerBackend("test"),
				new File(this.temp.newFolder(), "data"), () -> 4L << 30, null);
		refused.plan(install(false).toFile());
		await(refused.flow, GameImport.Phase.PLANNED, GameImport.Phase.FAILED);
		assertEquals(GameImport.Failure.TFT_REQUIRED, refused.flow.failure());
	}

	/** An import started as soon as it is planned, while the planning thread has yet to end, is built. */
	@Test
	public void anImportStartedBeforeThePlanningThreadEndsIsBuilt() throws Exception {
		// planning is released once the planning thread is inside the supplier, and started holds
		// that thread there. The test therefore marks the flow planned and starts it before the
		// planning thread can finish.
		final Semaphore planning = new Semaphore(0), started = new Semaphore(0);
		final GameImportRunner runner = new GameImportRunner(new GameImport(false), new PackerBackend("test"),
				new File(this.temp.newFolder(), "data"), () -> {
					planning.release();
					started.acquireUninterruptibly();
					return 4L << 30;
				}, null);
		runner.plan(install(true).toFile());
		planning.acquire();
		// The plan is handed to the flow directly, so the build must finish even though the
		// planning thread returns from the supplier only afterwards.
		runner.flow.planned(new GameImport.Plan("mpq", "1.27.1.0", "deDE", "tft", 5, 1000, 0, 0, 1000), 1L << 40,
				4L << 30, 1);
		assertTrue(runner.startIfClear());
		started.release();
		await(runner.flow, GameImport.Phase.DONE, GameImport.Phase.FAILED);
		assertEquals(GameImport.Phase.DONE, runner.flow.phase());
	}

	/** A running import pauses while the battery is hot, or low when unplugged, and goes on after. */
	@Test
	public void theDevicePausesAndResumesARunningImport() {
		// With true the import follows device readings. The final assertion shows that with false,
		// even 60 degrees at 1 percent unplugged never pauses.
		final GameImport flow = new GameImport(true);
		flow.planning(new File("install"));
		flow.planned(new GameImport.Plan("mpq", "1.27.1.0", "deDE", "tft", 10, 1000, 0, 0, 500), 1000, 4L << 30, 1);
		flow.start();
		// device(temperature, plugged in, percent) returns true when the call pauses a running
		// import. 46 pauses it as HOT, 42 keeps it PAUSED and returns false, and 39 resumes it, so
		// the pause and resume thresholds leave a gap between them.
		assertTrue(flow.device(46, true, 80));
		assertEquals(GameImport.Pause.HOT, flow.pause());
		assertFalse(flow.device(42, true, 80));
		assertEquals(GameImport.Phase.PAUSED, flow.phase());
		assertFalse(flow.device(39, true, 80));
		assertEquals(GameImport.Phase.RUNNING, flow.phase());
		assertTrue(flow.device(30, false, 10));
		assertEquals(GameImport.Pause.LOW_BATTERY, flow.pause());
		// Plugging in at the same 10 percent clears the low-battery pause.
		flow.device(30, true, 10);
		assertEquals(GameImport.Phase.RUNNING, flow.phase());
		assertFalse(new GameImport(false).device(60, false, 1));
	}
}
