/*
 * Drives HeadlessStart over a throwaway game folder. game() writes glue screens, a two-player map
 * with a footman each, and an ini whose one Folder data source points at that folder; ini() parses
 * that ini into the DataTable that run takes. Single-process tests call HeadlessStart.run with a
 * map path, a time limit and an optional slot string, then check the returned result. LAN tests
 * launch each peer as its own JVM through peer() and compare the checksum files the peers write,
 * tick by tick. StorageRoot, SimulationChecksum, JassLog and the Gdx fields are process-wide, so
 * each test sets what it needs and the @After step or a finally block clears it again.
 */
package com.normerel.zalsalix.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Gdx;
import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.zalsalix.GlueTestData;
import com.normerel.zalsalix.TestMaps;
import com.normerel.zalsalix.TestMaps.Bytes;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksum;

/** The headless start runs a map of a game data folder to its end, alone or as two LAN peers. */
public class HeadlessStartTest {
	/**
	 * Every file a test writes lives under this folder, from the data folder to the checksum files
	 * and the peer logs, and JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The game's own files (its replays) go to the test's folder. */
	@Before
	public void localFiles() {
		// Runs before each test so that the game's storage root is the fresh temporary folder
		// rather than one left from an earlier test.
		StorageRoot.set(this.temp.getRoot());
	}

	/**
	 * Clears the process-wide settings after each test because the temporary folder they point at
	 * is deleted. Without this, the next test in the same JVM could write checksums there or find
	 * Gdx objects from this run.
	 */
	@After
	public void noChecksums() {
		StorageRoot.set(null);
		SimulationChecksum.configure(null, null);
		Gdx.app = null;
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = null;
	}

	/** The game's data with its glue screens, a two-player map with a footman each, and the settings that name them. */
	private Path game(final String... script) throws IOException {
		// newFolder fails if the folder already exists, so each test may call game only once.
		final Path data = this.temp.newFolder("data").toPath();
		GlueTestData.writeGlue(data.toFile());
		final Bytes units = TestMaps.doo(2);
		// The two footmen belong to players 0 and 3, the same two players the PLAYERS script gives
		// start locations and user control.
		TestMaps.unit(units, "hfoo", 0, -256, -256, 0);
		TestMaps.unit(units, "hfoo", 3, 256, 256, 0);
		TestMaps.map(data, units, TestMaps.doo(0).i(0, 0), script);
		final Path ini = data.resolve("zalsalix.ini");
		// The returned path is the ini itself, and its data folder is the ini's parent, which the
		// tests use to add more files to the game data.
		Files.writeString(ini, "[DataSources]\nCount=1\nType00=Folder\nPath00=" + data + "\n");
		return ini;
	}

	/**
	 * A two-player script whose main does nothing, so nothing ends the game and a run lasts until
	 * its time limit. Tests that need more clone this shared array and rewrite its first and last
	 * lines rather than editing it.
	 */
	private static final String[] PLAYERS = { "function config takes nothing returns nothing",
			"    call SetPlayers(2)", "    call SetTeams(2)", "    call DefineStartLocation(0, -512, -512)",
			"    call DefineStartLocation(1, 512, 512)", "    call SetPlayerStartLocation(Player(0), 0)",
			"    call SetPlayerStartLocation(Player(3), 1)", "    call SetPlayerController(Player(0), MAP_CONTROL_USER)",
			"    call SetPlayerController(Player(3), MAP_CONTROL_USER)", "endfunction",
			"function main takes nothing returns nothing", "endfunction" };

	private static DataTable ini(final Path file) throws IOException {
		final DataTable ini = new DataTable(StringBundle.EMPTY);
		// The whole file is read into memory and parsed as TXT sections with an empty string
		// bundle, so the [DataSources] keys written by game come back as one section.
		ini.readTXT(new ByteArrayInputStream(Files.readAllBytes(file)), true);
		return ini;
	}

	/** The checksum lines of a file by their tick. */
	private static Map<Integer, String> checksums(final File file) throws IOException {
		// A TreeMap keeps the ticks in ascending order, and a later line for the same tick
		// replaces an earlier one.
		final Map<Integer, String> byTick = new TreeMap<>();
		for (final String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			// Lines starting with # carry no tick and are skipped. Every other line must hold a
			// space, because the text before the first space is parsed as the tick: "40 abc" files
			// under 40, while a line with no space makes substring throw.
			if (!line.startsWith("#")) {
				byTick.put(Integer.valueOf(line.substring(0, line.indexOf(' '))), line);
			}
		}
		return byTick;
	}

	/** A launcher's start of the map runs the game, step after step, until its time is up. */
	@Test
	public void launchedMapRunsUntilItsTimeIsUp() throws Exception {
		final Path ini = game(PLAYERS);
		final File checksums = this.temp.newFile("checksums.txt");
		// Checksums go to this file, and the @After step turns the writing off again.
		SimulationChecksum.configure(checksums.getPath(), null);
		final GameResult result = HeadlessStart.run(ini(ini), "Maps\\Test", 4, null);
		// The run reports timeout because PLAYERS never ends the game. The checksum file must also
		// hold a line for tick 40, which shows that the simulation really stepped within the limit
		// of 4.
		assertEquals("timeout", result.result);
		assertTrue(checksums(checksums).containsKey(40));
	}

	/** A map whose script does not parse fails its start at once, with an error that names the script. */
	@Test
	public void mapWhoseScriptDoesNotParseFailsItsStart() throws Exception {
		final Path ini = game("function main takes nothing returns nothing", "    call (", "endfunction");
		final long started = System.nanoTime();
		// The time limit of 30 is well above the 20-second bound checked below, so passing shows
		// that the parse error ends the run at once rather than after the limit.
		final GameResult result = HeadlessStart.run(ini(ini), "Maps\\Test", 30, null);
		assertEquals("error", result.result);
		// The reason doubles as the failure message, so a wrong error shows up in the test output.
		assertTrue(result.reason, result.reason.contains("war3map.j"));
		assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(20));
	}

	/**
	 * A main script that calls a native which the engine has no body for (a map of a newer game)
	 * reports the error with the native's name, and the game goes on until its time is up.
	 */
	@Test(timeout = 60_000)
	public void scriptErrorInMainIsReportedAndTheGameGoesOn() throws Exception {
		// Cloning keeps the shared PLAYERS array intact for the other tests.
		final String[] script = PLAYERS.clone();
		// The native is declared ahead of config and called as main's last statement, so the
		// script parses and the failure happens only when main runs.
		script[0] = "native BlzNewerNative takes integer i returns nothing\n" + script[0];
		script[script.length - 1] = "    call BlzNewerNative(1)\nendfunction";
		final Path ini = game(script);
		// Script errors are written to log files in this folder. The finally block resets the
		// folder so later tests do not log into the deleted one.
		JassLog.setFolder(this.temp.newFolder("logs"));
		try {
			assertEquals("timeout", HeadlessStart.run(ini(ini), "Maps\\Test", 3, null).result);
			// The first log file in the folder must name the missing native and the function it
			// was called from, while the run itself still ends by timeout.
			final File log = JassLog.logs(this.temp.getRoot().toPath().resolve("logs").toFile()).get(0);
			assertTrue(Files.readString(log.toPath()).contains("Native not implemented: BlzNewerNative (in function main)"));
		}
		finally {
			JassLog.setFolder(null);
		}
	}

	/**
	 * A computer slot given in the launcher's slot form, as the start's help says, is a computer
	 * player for the map's script, whose AI it starts; this AI ends the game at once.
	 */
	@Test(timeout = 60_000)
	public void computerSlotStartsItsAI() throws Exception {
		final String[] script = PLAYERS.clone();
		script[0] = "native GetPlayerController takes player whichPlayer returns mapcontrol\n"
				+ "native StartMeleeAI takes player num, string script returns nothing\n" + script[0];
		// main starts the AI only when Player(1)'s controller equals ConvertMapControl(1), so
		// reaching the AI's outcome shows that the slot string gave player 1 that controller. The
		// doubled backslashes become one escaped backslash in the JASS source, which JASS reads as
		// Scripts\human.ai.
		script[script.length - 1] = "    if GetPlayerController(Player(1)) == ConvertMapControl(1) then\n"
				+ "        call StartMeleeAI(Player(1), \"Scripts\\\\human.ai\")\n    endif\nendfunction";
		final Path ini = game(script);
		// The AI scripts come from the same data folder. common.ai declares the types and natives
		// that human.ai uses, and human.ai removes player 0 and ends the game as soon as it runs.
		TestMaps.write(ini.getParent(), "Scripts\\common.ai", "type playergameresult extends handle\n"
				+ "constant native ConvertPlayerGameResult takes integer i returns playergameresult\n"
				+ "native RemovePlayer takes player whichPlayer, playergameresult gameResult returns nothing\n"
				+ "native EndGame takes boolean doScoreScreen returns nothing\n");
		TestMaps.write(ini.getParent(), "Scripts\\human.ai", "function main takes nothing returns nothing\n"
				+ "    call RemovePlayer(Player(0), ConvertPlayerGameResult(1))\n    call EndGame(false)\nendfunction\n");
		// The result is defeat rather than timeout because the AI ends the game long before the
		// limit of 10.
		assertEquals("defeat", HeadlessStart.run(ini(ini), "Maps\\Test", 10, "1:COMPUTER_NORMAL:2").result);
	}

	/**
	 * Two headless starts, a host and a client on this machine, load the map, get Go, step the same
	 * turns and stop after the steps asked for with equal checksums.
	 */
	@Test
	public void twoLanPeersStepTheSameTurns() throws Exception {
		final Path ini = game(PLAYERS);
		final int port;
		// Port 0 lets the system pick a free port, and the socket is closed right away so that the
		// host peer can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final File hostChecksums = this.temp.newFile("host.txt");
		final File clientChecksums = this.temp.newFile("client.txt");
		final Process host = peer(ini, hostChecksums, "-Dzalsalix.lan.host=" + port, "-Dzalsalix.lan.name=Host");
		final File hostLog = new File(hostChecksums.getPath() + ".log");
		final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		// The client must not dial before the host listens, so this loop waits for the host's log
		// line and gives up if the host process dies or 60 seconds pass. The log file exists from
		// the moment the process starts, because ProcessBuilder creates its redirect target then.
		while (!Files.readString(hostLog.toPath()).contains("LAN: hosting on port") && host.isAlive()
				&& System.nanoTime() < deadline) {
			Thread.sleep(100);
		}
		final Process client = peer(ini, clientChecksums, "-Dzalsalix.lan.join=127.0.0.1:" + port,
				"-Dzalsalix.lan.name=Guest");
		// Both peers must exit within 90 seconds each, and the && skips waiting for the client
		// when the host did not finish.
		assertTrue(host.waitFor(90, TimeUnit.SECONDS) && client.waitFor(90, TimeUnit.SECONDS));
		assertEquals(0, host.exitValue());
		assertEquals(0, client.exitValue());
		final Map<Integer, String> hostLines = checksums(hostChecksums);
		final Map<Integer, String> clientLines = checksums(clientChecksums);
		// Tick 60 matches the lan.steps default in peer, so both peers ran all their steps.
		assertTrue(hostLines.containsKey(60) && clientLines.containsKey(60));
		// get returns null for a tick missing from a file, so a tick absent from both files still
		// passes, while a tick written by only one peer fails.
		for (int tick = 0; tick <= 60; tick += SimulationChecksum.INTERVAL) {
			assertEquals(hostLines.get(tick), clientLines.get(tick));
		}
	}

	/**
	 * Three LAN players: when the host leaves mid-game, the first player in line takes the game over,
	 * the other dials it, and both go on with equal checksums to their own last step.
	 */
	@Test
	public void whenTheHostLeavesTheNextPlayerTakesTheGameOver() throws Exception {
		// main is empty because this test needs only the map's player setup, which comes from the
		// info file written below.
		final Path ini = game("function main takes nothing returns nothing", "endfunction");
		final Bytes w3i = new Bytes().i(31, 1, 6072, 1, 32, 10, 18000);
		w3i.s("Test", "Me", "TRIGSTR_002", "3 players").f(new float[8]).i(0, 0, 0, 0);
		w3i.i(60, 40, 0).b('L').i(-1).s("", "text", "title", "subtitle").i(0).s("", "", "", "");
		w3i.i(1).f(100, 3000, 0.5f).b(10, 20, 30, 255).i(0).s("").b(0, 1, 2, 3, 4).i(0, 0, 1).i(3);
		// Writes one entry per player, named P0, P1 and P2, so the map has three player entries.
		for (int player = 0; player < 3; player++) {
			w3i.i(player, 1, 1, 0).s("P" + player).f(64 * player, 64).i(0, 0, 0, 0);
		}
		// Written into the map's folder once game() has built the rest of the game data.
		TestMaps.write(ini.getParent(), "Maps\\Test\\war3map.w3i", w3i.i(1).i(0, 7).s("All").i(0, 0, 0, 0).bytes());
		final int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final File[] checksums = { this.temp.newFile("host.txt"), this.temp.newFile("first.txt"),
				this.temp.newFile("second.txt") };
		// Only the host stops after 40 steps and gets lan.retire. Its process is not awaited, and
		// the joiners, set to 100 steps, must go on past the point where it leaves.
		final Process host = peer(ini, checksums[0], "-Dzalsalix.lan.host=" + port, "-Dzalsalix.lan.players=3",
				"-Dzalsalix.lan.steps=40", "-Dzalsalix.lan.retire=1");
		final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		while (!Files.readString(new File(checksums[0] + ".log").toPath()).contains("LAN: hosting on port")
				&& host.isAlive() && System.nanoTime() < deadline) {
			Thread.sleep(100);
		}
		// Both joiners get the same settings, so the only difference between them is the order in
		// which they dial the host.
		final Process first = peer(ini, checksums[1], "-Dzalsalix.lan.join=127.0.0.1:" + port,
				"-Dzalsalix.lan.players=3", "-Dzalsalix.lan.steps=100");
		final Process second = peer(ini, checksums[2], "-Dzalsalix.lan.join=127.0.0.1:" + port,
				"-Dzalsalix.lan.players=3", "-Dzalsalix.lan.steps=100");
		assertTrue(first.waitFor(120, TimeUnit.SECONDS) && second.waitFor(120, TimeUnit.SECONDS));
		final Map<Integer, String> firstLines = checksums(checksums[1]);
		final Map<Integer, String> secondLines = checksums(checksums[2]);
		// Reaching tick 100, well past the host's 40 steps, shows that both joiners kept playing
		// after the host left, and the loop below shows they stayed in step.
		assertTrue(firstLines.containsKey(100) && secondLines.containsKey(100));
		for (int tick = 0; tick <= 100; tick += SimulationChecksum.INTERVAL) {
			assertEquals(firstLines.get(tick), secondLines.get(tick));
		}
	}

	/**
	 * Starts one HeadlessStart in a new JVM with the current class path, preferring the test class
	 * path that Maven Surefire sets over java.class.path. The default LAN settings come first and
	 * the caller's properties after them, so a repeated property such as lan.players takes the
	 * caller's value. The peer runs Maps\Test with 80 as its time argument, works in the checksum
	 * file's folder, and writes stdout and stderr together to the checksum path plus .log, which
	 * the tests poll.
	 */
	private static Process peer(final Path ini, final File checksums, final String... properties) throws IOException {
		final List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.add("-Dzalsalix.checksum=" + checksums.getPath());
		command.add("-Dzalsalix.lan.auto=1");
		command.add("-Dzalsalix.lan.players=2");
		command.add("-Dzalsalix.lan.steps=60");
		command.add("-Dzalsalix.lan.exitdelay=200");
		command.addAll(List.of(properties));
		command.add(HeadlessStart.class.getName());
		command.add(ini.toString());
		command.add("Maps\\Test");
		command.add("80");
		return new ProcessBuilder(command).directory(checksums.getParentFile()).redirectErrorStream(true)
				.redirectOutput(new File(checksums.getPath() + ".log")).start();
	}
}
