/*
 * Tests how the menu screen starts maps. Each test builds the screen from a data-source table,
 * either written to a folder by GlueTestData or parsed from text, and registers its callbacks. It
 * then calls show() and checks whether the loading screen is up and which results reach the
 * listeners. The order of calls matters: prepare, setStartupMap and the listeners are set before
 * show(), because show() is what delivers the loaded UI or the startup failure. A fresh
 * GlueTestData.Host is built under the temporary folder before each test and closed after it.
 */
package com.normerel.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;

import mpq.MpqWriter;

public class ZalsalixGdxMenuScreenTest {
	/**
	 * JUnit gives each test a new root folder and deletes it afterwards, so the host folder and
	 * the data folders never carry over between tests.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Rebuilt for every test on the "local" folder and closed in stopTheHost.
	 */
	private GlueTestData.Host host;

	@Before
	public void startTheHost() throws IOException {
		this.host = new GlueTestData.Host(this.temp.newFolder("local"));
	}

	@After
	public void stopTheHost() {
		// An @After method runs even when the test fails, so a failing test still closes its host
		// before the next test builds a new one.
		this.host.close();
	}

	/** An information file of version 31 with two players in two forces (also the launcher test's maps). */
	public static byte[] information() {
		// Also packed as war3map.w3i into the map archives that LauncherActivityTest writes, so
		// both tests read the same information.
		return TestMaps.information(31, "Two", 4 | 64).bytes();
	}

	/**
	 * A launcher's request starts the map, which is read and keeps the loading screen up; a restart tears it
	 * down and starts again.
	 */
	@Test
	public void aMapStartsAndIsStartedAgain() throws IOException {
		final File data = this.temp.newFolder("data");
		GlueTestData.writeGlue(data);
		GlueTestData.writeMap(data, "Maps/Two.w3x", "Two");
		final ZalsalixGdxMenuScreen menu = new ZalsalixGdxMenuScreen(GlueTestData.ini(data),
				new ZalsalixGdxMultiScreenGame());
		final LaunchRequest launch = new LaunchRequest();
		// The map is named with backslashes, as the game names paths, although it was written
		// under the forward-slash path "Maps/Two.w3x".
		launch.customMap = "Maps\\Two.w3x";
		launch.mapFile = launch.customMap;
		launch.slots = "3:COMPUTER_NORMAL:2:-1:-1;";
		// prepare is called before show, and the loading screen is already up at the next check.
		launch.prepare(menu);
		assertTrue(menu.isLoadingScreenShown());
		final List<MenuUI> loaded = new ArrayList<>();
		// Registered before show so the list receives the MenuUI that show produces; loaded.get(0)
		// below throws if show delivered none.
		menu.whenLoaded(loaded::add);
		menu.show();
		final MenuUI ui = loaded.get(0);
		// No game is running yet, so the restart is refused; the final size of 1 proves its
		// runnable, which would add null, never ran.
		assertFalse(ui.restartRunningGame(() -> loaded.add(null)));
		assertTrue(launch.start(ui));
		assertEquals(LaunchRequest.SOURCE_CUSTOM, launch.source());
		assertTrue(menu.isLoadingScreenShown());
		// Once launch.start has begun the map, a restart is accepted and its runnable starts the
		// same map again, and the loading screen stays up.
		assertTrue(ui.restartRunningGame(() -> ui.startMap("Maps\\Two.w3x", null)));
		assertTrue(menu.isLoadingScreenShown());
		// Only the MenuUI from show is in the list: the refused restart added nothing, and the
		// restart did not deliver a second UI.
		assertEquals(1, loaded.size());
	}

	/** A launcher start of a map that cannot be played ends the game with an error that names the issue. */
	@Test
	public void launcherStartOfAnUnplayableMapEndsWithItsIssue() throws IOException {
		final File data = this.temp.newFolder("data");
		GlueTestData.writeGlue(data);
		// The folder holds only an information file and no script, so the map is found but cannot
		// be played.
		new File(data, "Maps/NoScript").mkdirs();
		Files.write(new File(data, "Maps/NoScript/war3map.w3i").toPath(), information());
		final List<GameResult> ended = new ArrayList<>();
		final ZalsalixGdxMenuScreen menu = new ZalsalixGdxMenuScreen(GlueTestData.ini(data),
				new ZalsalixGdxMultiScreenGame());
		menu.setLauncherMode(true);
		menu.setStartupMap("Maps\\Missing.w3x");
		// Both callbacks add to one list, so the count below includes every ended or failed start,
		// whichever callback reports it.
		menu.setGameEndListener(new ZalsalixGdxMenuScreen.GameEndListener() {
			@Override
			public void gameEnded(final GameResult result) {
				ended.add(result);
			}

			@Override
			public void startupFailed(final Throwable error, final GameResult result) {
				ended.add(result);
			}
		});
		assertTrue(menu.isLoadingScreenShown());
		// The startup map does not exist. Together with show this gives the first result, MISSING.
		// The NoScript start after it gives the second.
		menu.startMap("Maps\\Missing.w3x");
		menu.show();
		menu.startMap("Maps\\NoScript");
		assertEquals(2, ended.size());
		assertEquals("error", ended.get(0).result);
		assertEquals(MapIssue.MISSING, ended.get(0).issue);
		assertEquals(MapIssue.NO_SCRIPT, ended.get(1).issue);
		// After both failures the loading screen is no longer shown.
		assertFalse(menu.isLoadingScreenShown());
	}

	/**
	 * A launcher start whose settings name a missing archive ends with an error result that names the slot, and
	 * the archive of the slot before it is closed.
	 */
	@Test
	public void launcherStartWithAMissingArchiveEndsWithAnErrorAndClosesTheOthers() throws IOException {
		// toRealPath resolves links in the temporary path, so the result compares equal to the
		// targets read from the descriptor links below.
		final Path archive = new MpqWriter().add("war3map.j", "").write(this.temp.getRoot().toPath().resolve("a.mpq"))
				.toRealPath();
		final String missing = new File(this.temp.getRoot(), "missing.mpq").getPath();
		final DataTable ini = new DataTable(StringBundle.EMPTY);
		// Two MPQ sources: slot 00 is the real archive and slot 01 is a path that was never
		// created.
		ini.readTXT(new ByteArrayInputStream(("[DataSources]\nCount=2\nType00=MPQ\nPath00=" + archive + "\nType01=MPQ\n"
				+ "Path01=" + missing + "\n").getBytes(StandardCharsets.UTF_8)), true);
		final List<GameResult> failed = new ArrayList<>();
		final ZalsalixGdxMenuScreen menu = new ZalsalixGdxMenuScreen(ini, new ZalsalixGdxMultiScreenGame());
		menu.setLauncherMode(true);
		menu.setGameEndListener(new ZalsalixGdxMenuScreen.GameEndListener() {
			@Override
			public void gameEnded(final GameResult result) {
			}

			@Override
			public void startupFailed(final Throwable error, final GameResult result) {
				failed.add(result);
			}
		});
		// show alone opens the data sources. The failure arrives through startupFailed, and
		// gameEnded is left empty because it is not expected.
		menu.show();
		assertEquals("error", failed.get(0).result);
		// The reason names the failing slot by its two-digit index and path; it is passed as the
		// assertion message so that a failure prints it.
		assertTrue(failed.get(0).reason, failed.get(0).reason.contains("MPQ (01) " + missing));
		// On Linux each open descriptor of the process appears here as a symbolic link to its
		// file. No link may point at slot 00's archive, so that archive was closed after slot 01
		// failed.
		try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
			assertFalse(open.map(ZalsalixGdxMenuScreenTest::target).anyMatch(archive::equals));
		}
	}

	/** The file that a descriptor of this process is open on, or null. */
	private static Path target(final Path descriptor) {
		try {
			return Files.readSymbolicLink(descriptor);
		}
		catch (final IOException closed) {
			// A descriptor can close between listing and reading. null never equals the archive
			// path, so such an entry never matches.
			return null;
		}
	}
}
