/*
 * Starts a generated map through a launcher request on the menu screen, then drives the running
 * map screen by appending lines to a command file that the scripted input reads. Each test checks
 * interface frames, simulation state and the results that the launcher receives. start writes the
 * game data and the map's script, renders until a map screen runs and returns it; play appends
 * input lines and renders enough frames for them to be played; tap and on turn frames into click
 * points. The game, the menu screen, the command file's path and the ended list are shared between
 * setup, the helpers and teardown, so start must come before any other helper. One test instead
 * runs two separate headless processes as LAN peers and judges them by their logs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.GlueTestData;
import com.normerel.zalsalix.TestMaps;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.ZalsalixGdxMultiScreenGame;
import com.normerel.zalsalix.input.ScriptedInput;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.stubs.HeadlessStart;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.GameReplays;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer.PauseSource;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;

/**
 * The in-game interface's menus, messages and dialogs on a map that a launcher started, as the
 * game activity starts one: the menu screen starts it, the map screen shows it, and a person's
 * taps and keys come from a zalsalix.uiinput file.
 */
public class InGameDialogsTest {
	/**
	 * Each test gets fresh folders, so the data, saves, logs and command files of one test never
	 * reach the next.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Made in setup over a folder of its own and closed last in teardown.
	 */
	private GlueTestData.Host host;
	/**
	 * Set by start; teardown disposes it only when the test got far enough to make one.
	 */
	private ZalsalixGdxMultiScreenGame game;
	private ZalsalixGdxMenuScreen menuScreen;
	/**
	 * The file that play appends to. Tests that bring up a second screen, such as a loaded game or
	 * a replay, point this at that screen's own file, so later lines reach the screen that now
	 * reads input.
	 */
	private Path commands;
	/**
	 * Results that the menu screen's end listener receives, in the order the games ended; the
	 * tests read the first one.
	 */
	private final List<GameResult> ended = new ArrayList<>();
	/** The unit table of the game's data that a test gives, or null. */
	private String unitTable;

	/**
	 * Runs before each test: an 800 by 600 screen with a fixed frame time, and an empty command
	 * file named by the system property that the scripted input reads.
	 */
	@Before
	public void headless() throws Exception {
		this.host = new GlueTestData.Host(this.temp.newFolder("local"));
		// The 600 high screen is what on and the click lines rely on, since they flip y as 600
		// minus the projected y. Every render reports 0.05 s, so 20 renders are one second by the
		// frame clock.
		Gdx.graphics = new MockGraphics() {
			@Override
			public int getWidth() {
				return 800;
			}

			@Override
			public int getHeight() {
				return 600;
			}

			@Override
			public float getDeltaTime() {
				return 0.05f;
			}
		};
		// Created empty, so no input plays until play appends lines to it.
		this.commands = this.temp.newFile("zalsalix.uiinput").toPath();
		System.setProperty(ScriptedInput.PROPERTY, this.commands.toString());
	}

	/**
	 * Runs after each test, failed or not. The property is cleared first so no screen made later
	 * can read this test's file, and the game is disposed only if start made one.
	 */
	@After
	public void restore() throws Exception {
		System.clearProperty(ScriptedInput.PROPERTY);
		if (this.game != null) {
			this.game.dispose();
		}
		// The options that a test changed go back to their defaults.
		StorageRoot.set(this.temp.newFolder("defaults"));
		// Reads the options again from the empty folder just set, so the options object no longer
		// holds anything a test changed and saved.
		GameOptions.reload();
		this.host.close();
	}

	/**
	 * A line typed and sent shows in the message area with the sender's name, and goes to the game
	 * through the player's order listener: the map's chat trigger runs on it.
	 */
	@Test
	public void aChatLineShowsWithTheSendersNameAndReachesTheGame() throws Exception {
		// Player 0's chat trigger fires on the exact text gg and creates one footman, so the unit
		// count below shows that the line reached the game and not only the message area.
		final ZalsalixGdxMapScreen screen = start("globals", "    trigger heard = null", "endglobals",
				"function made takes nothing returns nothing",
				"    call CreateUnit(Player(0), 'hfoo', 0, 0, 0)", "endfunction",
				"function main takes nothing returns nothing", "    set heard = CreateTrigger()",
				"    call TriggerRegisterPlayerChatEvent(heard, Player(0), \"gg\", true)",
				"    call TriggerAddAction(heard, function made)", "endfunction");
		final CSimulation simulation = screen.getViewer().simulation;
		// ENTER opens the chat box, G and G type gg, ENTER sends it. play renders 8 + 4 × 4 = 24
		// frames for these four lines.
		play("key ENTER", "key G", "key G", "key ENTER");
		run(5);
		// Only the message frames that are visible are counted. The expected line is the recipient
		// key, then the sender's name between a colour code and its end, then the text.
		assertEquals(List.of("CHAT_RECIPIENT_ALL |cffff0303" + simulation.getPlayer(0).getName() + "|r: gg"),
				messages(screen.getMeleeUI()));
		// Exactly one unit means the trigger's action ran once for the one line.
		assertEquals(1, simulation.getUnits().size());
	}

	/**
	 * The game menu pauses the game; an option changed there stays; the game saved there is listed
	 * by the load dialog, which loads it; quitting goes back to the menu screen,
	 * which hands the launcher the game's result.
	 */
	@Test
	public void theGameMenuPausesSavesLoadsKeepsOptionsAndQuits() throws Exception {
		ZalsalixGdxMapScreen screen = start(MAIN);
		MeleeUI ui = screen.getMeleeUI();
		// F10 opens the game menu. The tick is read after the key's frames, so it is the step at
		// which the menu paused the game.
		play("key F10");
		final War3MapViewer viewer = screen.getViewer();
		final int tick = viewer.simulation.getGameTurnTick();
		run(5);
		assertTrue(viewer.isGamePaused(PauseSource.MENU));
		// Five more frames with the turn tick unchanged show that the menu's pause stops the
		// simulation.
		assertEquals(tick, viewer.simulation.getGameTurnTick());

		// Turns music off in the sound options, confirms with OK and goes back. Reloading the
		// options from storage shows that the change was saved, not only held in memory.
		tap(ui, "OptionsButton", "SoundButton", "MusicCheckBox", "OptionsOKButton", "OptionsPreviousButton");
		GameOptions.reload();
		assertFalse(GameOptions.get().isMusic());

		tap(ui, "SaveGameButton", "SaveGameSaveButton");
		// The first save gets number one. Saving also closes the menu, which lets the game run on.
		assertEquals(List.of("SAVE_GAME 1"), CSaveStorage.savedGameNames());
		assertFalse(ui.smashEscMenu.isVisible());
		run(10);
		final int later = viewer.simulation.getGameTurnTick();
		// Ten frames after the save the game has moved past the tick at which it was saved.
		assertTrue(later > tick);

		play("key F10");
		tap(ui, "LoadGameButton");
		// The file list's first child is the area that holds the rows. A point 10 units in from
		// its top left corner lands on the first row, the save just made.
		final UIFrame list = ((AbstractUIFrame) frame(ui, "FileListFrame")).getChildFrames().get(0);
		final Rectangle bounds = ((AbstractRenderableFrame) list).getRenderBounds();
		// UI coordinates grow upward, so the top edge is y + height. project turns the UI point
		// into screen pixels, and the click flips y to count from the top.
		final Vector2 firstRow = ui.uiViewport.project(new Vector2(bounds.x + 10, (bounds.y + bounds.height) - 10));
		play("click " + Math.round(firstRow.x) + " " + (600 - Math.round(firstRow.y)));
		// The loaded game's screen plays a command file of its own.
		final Path loadedCommands = this.temp.newFile("loaded.uiinput").toPath();
		System.setProperty(ScriptedInput.PROPERTY, loadedCommands.toString());
		// The property is already switched, because the loaded screen starts from this tap's
		// frames and reads the command file that the property names when it starts.
		tap(ui, "LoadGameLoadButton");
		// From here on play appends to the file that the loaded screen reads.
		this.commands = loadedCommands;
		// The load tap ends the running screen at once. The loaded game then gets up to 600 frames
		// to start, and the loop stops as soon as a map screen runs.
		assertTrue(screen.isDisposed());
		for (int frame = 0; (frame < 600) && (this.game.getRunningMapScreen() == null); frame++) {
			this.game.render();
		}
		screen = this.game.getRunningMapScreen();
		// The game goes on from the step it was saved at.
		final int loaded = screen.getViewer().simulation.getGameTurnTick();
		// The save was made while the game was paused at tick and then ran on to later, so a load
		// that kept the saved step lands from tick up to but not including later.
		assertTrue((loaded >= tick) && (loaded < later));
		ui = screen.getMeleeUI();
		run(2);

		play("key F10");
		// End game, then quit: the menu screen comes back and reports one result with the exit
		// reason and the map's path.
		tap(ui, "EndGameButton", "QuitButton");
		assertEquals(this.menuScreen, this.game.getScreen());
		assertEquals(1, this.ended.size());
		assertEquals("exit", this.ended.get(0).result);
		assertEquals("Maps\\Test", this.ended.get(0).map);
	}

	/**
	 * The alliance dialog makes the other player an ally with shared vision; the quest dialog lists
	 * the quest and the item that the map script made; a tap on the script dialog's button closes it
	 * and runs the button's trigger.
	 */
	@Test
	public void allianceQuestAndScriptDialogs() throws Exception {
		// The script builds a discovered, required quest with one item, and a dialog with one
		// button whose trigger makes a footman. DialogDisplay shows the dialog to player 0 while
		// main runs, before the test looks.
		final ZalsalixGdxMapScreen screen = start("globals", "    dialog choice = null", "    button go = null",
				"    trigger chosen = null", "    quest defend = null", "endglobals",
				"function made takes nothing returns nothing", "    call CreateUnit(Player(0), 'hfoo', 0, 0, 0)",
				"endfunction", "function main takes nothing returns nothing", "    set defend = CreateQuest()",
				"    call QuestSetTitle(defend, \"Defend\")", "    call QuestSetDescription(defend, \"Hold the line\")",
				"    call QuestSetRequired(defend, true)", "    call QuestSetDiscovered(defend, true)",
				"    call QuestItemSetDescription(QuestCreateItem(defend), \"Keep the farm\")",
				"    set choice = DialogCreate()", "    call DialogSetMessage(choice, \"Ready?\")",
				"    set go = DialogAddButton(choice, \"Go\", 0)", "    set chosen = CreateTrigger()",
				"    call TriggerRegisterDialogButtonEvent(chosen, go)", "    call TriggerAddAction(chosen, function made)",
				"    call DialogDisplay(Player(0), choice, true)", "endfunction");
		final MeleeUI ui = screen.getMeleeUI();
		final CSimulation simulation = screen.getViewer().simulation;
		// The map made one script dialog, so it is the first in the list.
		final CScriptDialog dialog = ui.scriptDialogs.get(0);
		assertTrue(dialog.isVisible());
		// A click on the middle of the button's frame.
		play("click " + on(ui, dialog.getButtons().get(0).getButtonFrame()));
		assertFalse(dialog.isVisible());
		// The button's trigger created exactly one unit, and the dialog closed on the same click.
		assertEquals(1, simulation.getUnits().size());

		// F11 opens the alliance dialog. The third argument of frame picks player 3's row of ally
		// and vision boxes; the accept button has only the instance 0.
		play("key F11");
		tap(ui, frame(ui, "AllyCheckBox", 3), frame(ui, "VisionCheckBox", 3), frame(ui, "AllianceAcceptButton", 0));
		// The ally and vision boxes were ticked and the control box was not: passive alliance and
		// shared vision are set, shared control stays off.
		assertTrue(simulation.getPlayer(0).hasAlliance(3, CAllianceType.PASSIVE));
		assertTrue(simulation.getPlayer(0).hasAlliance(3, CAllianceType.SHARED_VISION));
		assertFalse(simulation.getPlayer(0).hasAlliance(3, CAllianceType.SHARED_CONTROL));

		// F9 opens the quest dialog.
		play("key F9");
		assertTrue(ui.questDialog.isVisible());
		final List<String> shown = texts(ui.questDialog.getFrame());
		// The message of the assertion lists every text shown, so a failure tells what was there.
		// The quest item's text shows after a leading dash.
		assertTrue(shown.toString(), shown.containsAll(List.of("Defend", "Hold the line", "- Keep the farm")));
	}

	/**
	 * Cinematic mode hides the interface and shows the transmission's text; the multiboard that the
	 * script made shows its rows once the interface is back; when the game ends, the score screen
	 * shows each player's units killed and the gold given and received through the alliance
	 * dialog, as the players' scores count them, and its OK hands them to the launcher.
	 */
	@Test
	public void cinematicMultiboardAndTheScoreScreenAtTheEnd() throws Exception {
		// start reads this field, so it must be set before start is called. The footman stands 56
		// units from the rat, inside its 90 range, and the rat has 5 hit points, which is how
		// player 0 comes to one kill in the scores.
		this.unitTable = TestMaps.slk(
				new String[] { "unitID", "HP", "spd", "collision", "movetp", "race", "sight", "weapsOn", "weapTp1",
						"dmgplus1", "rangeN1", "cool1", "dmgpt1", "backSw1", "targs1", "targType", "acquire" },
				new String[] { "hfoo", "420", "270", "16", "foot", "human", "1400", "1", "normal", "12", "90", "1",
						"0.3", "0.3", "ground", "ground", "500" },
				new String[] { "nrat", "5", "100", "8", "foot", "creeps", "300", "0", "", "0", "0", "0", "0", "0", "",
						"ground", "0" });
		// Two timers drive the scene: after 1 s back ends the cinematic and shows the interface;
		// after 4 s finish removes player 0 with a won result and ends the game with a score
		// screen.
		final ZalsalixGdxMapScreen screen = start("globals", "    multiboard board = null",
				"    playergameresult won = ConvertPlayerGameResult(0)", "    playercolor red = ConvertPlayerColor(0)",
				"endglobals",
				"function finish takes nothing returns nothing", "    call RemovePlayer(Player(0), won)",
				"    call EndGame(true)", "endfunction", "function back takes nothing returns nothing",
				"    call EndCinematicScene()", "    call ShowInterface(true, 0)", "endfunction",
				"function main takes nothing returns nothing", "    call CreateUnit(Player(0), 'hfoo', -256, -256, 0)",
				"    call CreateUnit(Player(3), 'nrat', -200, -256, 0)", "    set board = CreateMultiboard()",
				"    call MultiboardSetTitleText(board, \"Kills\")", "    call MultiboardSetRowCount(board, 2)",
				"    call MultiboardSetColumnCount(board, 1)",
				"    call MultiboardSetItemValue(MultiboardGetItem(board, 0, 0), \"Hero\")",
				"    call MultiboardSetItemValue(MultiboardGetItem(board, 1, 0), \"Grunt\")",
				"    call MultiboardDisplay(board, true)", "    call ShowInterface(false, 0)",
				"    call SetCinematicScene('hfoo', red, \"Captain\", \"Hold the bridge!\", 10, 0)",
				"    call TimerStart(CreateTimer(), 1, false, function back)",
				"    call TimerStart(CreateTimer(), 4, false, function finish)", "endfunction");
		final MeleeUI ui = screen.getMeleeUI();
		final CSimulation simulation = screen.getViewer().simulation;
		// Five frames are 0.25 s by the frame clock, short of the 1 s timer, so the interface is
		// still hidden and the cinematic panel shows the speaker's text.
		run(5);
		assertFalse(ui.consoleUI.isVisible());
		assertTrue(texts(ui.cinematicPanel).contains("Hold the bridge!"));

		// Twenty more frames, at least 1.25 s counting the earlier five, pass the timer that ends
		// the scene and shows the interface.
		run(20);
		assertTrue(ui.consoleUI.isVisible());
		// The script's EnableUserUI hides the shown interface and brings it back.
		ui.enableUserUI(false);
		assertFalse(ui.consoleUI.isVisible());
		ui.enableUserUI(true);
		assertTrue(ui.consoleUI.isVisible());
		// The multiboard shows its title and then its two rows, in order.
		assertEquals(List.of("Kills", "Hero", "Grunt"), texts(frame(ui, "Multiboard")));
		// Gives player 0 gold to send. Tapping the gold box in player 3's row and then accept
		// sends 100, as the 400 left over shows.
		simulation.getPlayer(0).setGold(500);
		play("key F11");
		tap(ui, frame(ui, "GoldBackdrop", 3), frame(ui, "AllianceAcceptButton", 0));
		assertEquals(400, simulation.getPlayer(0).getGold());

		// Sixty more frames pass the 4 s timer that ends the game and shows the score screen.
		run(60);
		assertTrue(ui.scoreScreen.isVisible());
		tap(ui, "ScoreScreenTabButton1");
		// Tab 1's column 1, player after player: player 0 killed one unit, player 3 none.
		assertEquals(List.of("1", "0"), scores(ui, 1));
		tap(ui, "ScoreScreenTabButton3");
		// Tab 3's column 2, given over received: player 0 gave 100 and got none, player 3 the
		// reverse.
		assertEquals(List.of("100/0", "0/100"), scores(ui, 2));
		// Its OK hands the launcher the win with the score and the played time.
		tap(ui, "ScoreScreenOkButton");
		assertEquals("victory", this.ended.get(0).result);
		assertEquals(1, this.ended.get(0).score.unitsKilled);
		// The game ran at least as long as the 4 s end timer.
		assertTrue(this.ended.get(0).seconds >= 4);
	}

	/**
	 * A game played and left is kept as the last replay; watched again, its panel pauses it,
	 * changes its speed and shows its time.
	 */
	@Test
	public void theReplayPanelPausesChangesSpeedAndShowsTheTime() throws Exception {
		// A hundred frames give the replay some length before the game is left.
		start(MAIN);
		run(100);
		MeleeUI ui = this.game.getRunningMapScreen().getMeleeUI();
		play("key F10");
		tap(ui, "EndGameButton", "QuitButton");
		// Quitting stored the game just played as the last replay.
		assertTrue(GameReplays.lastReplay().exists());

		// The replay's screen reads its own command file, named before the menu starts the replay.
		this.commands = this.temp.newFile("replay.uiinput").toPath();
		System.setProperty(ScriptedInput.PROPERTY, this.commands.toString());
		// whenLoaded runs the start once the menu is ready, inside the render loop below, and the
		// assertion checks that the start was accepted.
		this.menuScreen.whenLoaded(menu -> assertTrue(menu.startReplay(GameReplays.lastReplay(), 0, false)));
		for (int frame = 0; (frame < 600) && (this.game.getRunningMapScreen() == null); frame++) {
			this.game.render();
		}
		final War3MapViewer viewer = this.game.getRunningMapScreen().getViewer();
		ui = this.game.getRunningMapScreen().getMeleeUI();
		// The new screen plays back the replay instead of a live game.
		assertTrue(viewer.isReplayPlayback());
		run(40);
		// The replay panel puts its buttons in the command card; here the button at row 2, column
		// 0 pauses.
		tap(ui, ui.commandCard[2][0]);
		assertTrue(viewer.isGamePaused(PauseSource.REPLAY));
		final int paused = viewer.simulation.getGameTurnTick();
		run(20);
		assertEquals(paused, viewer.simulation.getGameTurnTick());
		// The shown time is paused / 20 whole seconds, written as one digit, so this expects fewer
		// than 200 steps to have played. The total shown is five seconds.
		assertEquals("00:00:0" + (paused / 20) + " / 00:00:05", text(ui, "ReplayElapsedTime"));

		// The same button again resumes, then the button at row 2, column 1 raises the speed to
		// 2X.
		tap(ui, ui.commandCard[2][0], ui.commandCard[2][1]);
		assertEquals("2X", text(ui, "ReplaySpeedMultiplier"));
		final int before = viewer.simulation.getGameTurnTick();
		run(10);
		// At 2X the game is expected to take two steps a frame: 10 frames give 20 steps, give or
		// take 2.
		assertEquals(before + 20, viewer.simulation.getGameTurnTick(), 2);
	}

	/**
	 * In a LAN game of two headless starts on this machine, the line that the host types shows at
	 * the client with the host's name, once, though the client plays the game again after each of
	 * its desyncs; the host's waiting window shows the client while it lags, and the client's
	 * window shows that it cannot stay in sync once the replays do not help.
	 */
	@Test
	public void aChatLineReachesTheOtherLanPeerAndTheWaitingWindowShowsItsLagAndDesync() throws Exception {
		// The peers get their own data folder. The two-player map's script calls alliance natives,
		// so their declarations are appended to common.j.
		final File data = this.temp.newFolder("lan");
		GlueTestData.writeGlue(data);
		TestMaps.write(data.toPath(), "Scripts\\common.j", Files.readString(data.toPath().resolve("Scripts/common.j"))
				+ String.join("\n", "type alliancetype extends handle",
						"constant native ConvertAllianceType takes integer i returns alliancetype",
						"native SetPlayerAlliance takes player sourcePlayer, player otherPlayer, alliancetype whichAllianceSetting, boolean value returns nothing")
				+ "\n");
		// LAN_PLAYERS has its own config and main, as this map does not go through start.
		TestMaps.map(data.toPath(), TestMaps.doo(0), TestMaps.doo(0).i(0, 0), LAN_PLAYERS);
		final Path ini = data.toPath().resolve("zalsalix.ini");
		// The ini names this one folder as the peers' only data source.
		Files.writeString(ini, "[DataSources]\nCount=1\nType00=Folder\nPath00=" + data + "\n");
		// Only the host gets this command file: ENTER, G, G, ENTER opens chat, types gg and sends
		// it.
		Files.writeString(this.commands, "key ENTER\nkey G\nkey G\nkey ENTER\n");
		final int port;
		// Port 0 asks the system for a free port, which is released again before the host binds
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final File hostLog = this.temp.newFile("host.log");
		final Process host = peer(ini, hostLog, "-Dzalsalix.lan.host=" + port, "-Dzalsalix.lan.name=Host",
				"-D" + ScriptedInput.PROPERTY + "=" + this.commands);
		// Waits up to 60 s for the host's log to say it is hosting, so the client does not try to
		// join before the host listens. A host that has died ends the wait early.
		final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
		while (!Files.readString(hostLog.toPath()).contains("LAN: hosting on port") && host.isAlive()
				&& (System.nanoTime() < deadline)) {
			Thread.sleep(100);
		}
		final File clientLog = this.temp.newFile("client.log");
		// The client gets the stall and desync settings from its properties; the assertions below
		// judge their effects only from the two logs.
		final Process client = peer(ini, clientLog, "-Dzalsalix.lan.join=127.0.0.1:" + port,
				"-Dzalsalix.lan.name=Guest", "-Dzalsalix.lan.fault=stall:4000@tick30", "-Dzalsalix.lan.desync=50",
				"-Dzalsalix.lan.desync.repeat=1");
		// Both peers must exit on their own within 120 s each; the step count and exit delay that
		// peer sets bound their run.
		assertTrue(host.waitFor(120, TimeUnit.SECONDS) && client.waitFor(120, TimeUnit.SECONDS));
		final String hostLines = Files.readString(hostLog.toPath());
		final String clientLines = Files.readString(clientLog.toPath());
		assertTrue(clientLines.contains("LAN: chat from Host: gg"));
		// The first and last place of the line are the same, so the client logged the host's chat
		// exactly once even though it played the game again after its desyncs.
		assertEquals(clientLines.indexOf("LAN: chat from Host: gg"), clientLines.lastIndexOf("LAN: chat from Host: gg"));
		assertTrue(hostLines.contains("LAN: the waiting window shows wait:1"));
		assertTrue(clientLines.contains("LAN: the waiting window shows sync:"));
	}

	/** A two-player map of two people, allies. */
	private static final String[] LAN_PLAYERS = { "function config takes nothing returns nothing",
			"    call SetPlayers(2)", "    call SetTeams(2)", "    call DefineStartLocation(0, -512, -512)",
			"    call DefineStartLocation(1, 512, 512)", "    call SetPlayerStartLocation(Player(0), 0)",
			"    call SetPlayerStartLocation(Player(3), 1)", "    call SetPlayerController(Player(0), MAP_CONTROL_USER)",
			"    call SetPlayerController(Player(3), MAP_CONTROL_USER)", "endfunction",
			"function main takes nothing returns nothing",
			"    call SetPlayerAlliance(Player(0), Player(3), ConvertAllianceType(0), true)",
			"    call SetPlayerAlliance(Player(3), Player(0), ConvertAllianceType(0), true)", "endfunction" };

	/** A headless start of the map as a LAN peer, its log written to the file. */
	private static Process peer(final Path ini, final File log, final String... properties) throws IOException {
		// Runs the same Java as the test, with the class path that the test runner gives where it
		// sets one, so the child process sees the same classes.
		final List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		// Shared by both peers: automatic LAN start for two players, a fixed number of steps, and
		// a delay before exit.
		command.add("-Dzalsalix.lan.auto=1");
		command.add("-Dzalsalix.lan.players=2");
		command.add("-Dzalsalix.lan.steps=300");
		command.add("-Dzalsalix.lan.exitdelay=200");
		// The caller's properties come after the shared ones but before the main class, because
		// the java command takes options only before it.
		command.addAll(List.of(properties));
		command.add(HeadlessStart.class.getName());
		command.add(ini.toString());
		command.add("Maps\\Test");
		command.add("100");
		// The child runs in the log's folder, with its error output merged into the log file that
		// the test polls.
		return new ProcessBuilder(command).directory(log.getParentFile()).redirectErrorStream(true)
				.redirectOutput(log).start();
	}

	/** Maps\\Test, its script given, started by a launcher's request on the map screen for player 0. */
	private ZalsalixGdxMapScreen start(final String... script) throws Exception {
		// The folder name is fixed, so start can run only once in a test.
		final File data = this.temp.newFolder("data");
		GlueTestData.writeGlue(data);
		// Appends the natives in COMMON to the common.j that the glue data wrote.
		TestMaps.write(data.toPath(), "Scripts\\common.j", Files.readString(
				data.toPath().resolve("Scripts/common.j")) + String.join("\n", COMMON) + "\n");
		// A test's own unit table replaces the one the glue data wrote, only when a test set it.
		if (this.unitTable != null) {
			TestMaps.write(data.toPath(), "Units\\UnitData.slk", this.unitTable);
		}
		// The game's font, as Debian's fonts-dejavu-core has it, which the board's texts are measured in.
		TestMaps.write(data.toPath(), "Fonts\\Game.ttf",
				Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")));
		// The skin's Default section is given the font written above as its MasterFont.
		TestMaps.write(data.toPath(), "UI\\war3skins.txt", Files.readString(data.toPath().resolve("UI/war3skins.txt"))
				.replace("[Default]\n", "[Default]\nMasterFont=Fonts\\Game.ttf\n"));
		final List<String> lines = new ArrayList<>(List.of(script));
		// CONFIG goes right after endglobals. A script without globals, such as MAIN, gives -1 + 1
		// = 0, so CONFIG goes at its very start.
		lines.addAll(lines.indexOf("endglobals") + 1, List.of(CONFIG));
		TestMaps.map(data.toPath(), TestMaps.doo(0), TestMaps.doo(0).i(0, 0), lines.toArray(new String[0]));
		this.game = new ZalsalixGdxMultiScreenGame();
		this.menuScreen = new ZalsalixGdxMenuScreen(GlueTestData.ini(data), this.game);
		final LaunchRequest launch = new LaunchRequest();
		launch.customMap = "Maps\\Test";
		launch.mapFile = launch.customMap;
		launch.slots = "3:COMPUTER_NORMAL:2:-1:-1;";
		// No advanced option: the teams are not locked.
		launch.options = "";
		launch.prepare(this.menuScreen);
		// The menu goes on without waiting for a tap.
		this.menuScreen.setWaitForTap(false);
		// Each ended game is added to ended. A start that fails turns into an assertion error
		// carrying the result's reason and the cause.
		this.menuScreen.setGameEndListener(new ZalsalixGdxMenuScreen.GameEndListener() {
			@Override
			public void gameEnded(final GameResult result) {
				InGameDialogsTest.this.ended.add(result);
			}

			@Override
			public void startupFailed(final Throwable error, final GameResult result) {
				throw new AssertionError(result.reason, error);
			}
		});
		// The launch runs once the menu has loaded, during the render loop that follows, and the
		// assertion checks that it started.
		this.menuScreen.whenLoaded(menu -> assertTrue(launch.start(menu)));
		this.game.setScreen(this.menuScreen);
		// Up to 600 frames for the menu to load and start the map; assertNotNull fails the test if
		// no map screen ever ran.
		for (int frame = 0; (frame < 600) && (this.game.getRunningMapScreen() == null); frame++) {
			this.game.render();
		}
		final ZalsalixGdxMapScreen screen = this.game.getRunningMapScreen();
		assertNotNull(screen);
		// Two more frames run before the screen is handed to the test.
		run(2);
		return screen;
	}

	/** The map's two players: the local human, and an orc of player 4. */
	private static final String[] CONFIG = { "function config takes nothing returns nothing",
			"    call SetPlayers(2)", "    call SetTeams(2)", "    call DefineStartLocation(0, -512, -512)",
			"    call DefineStartLocation(1, 512, 512)", "    call SetPlayerStartLocation(Player(0), 0)",
			"    call SetPlayerStartLocation(Player(3), 1)", "    call SetPlayerRacePreference(Player(0), RACE_PREF_HUMAN)",
			"    call SetPlayerRacePreference(Player(3), RACE_PREF_ORC)",
			"    call SetPlayerController(Player(0), MAP_CONTROL_USER)", "endfunction" };

	/** A script that does nothing at the start. */
	private static final String[] MAIN = { "function main takes nothing returns nothing", "endfunction" };

	/** The script's natives that the tests' maps call, beside those of the game's data. */
	private static final String[] COMMON = { "type trigger extends agent", "type event extends agent",
			"type triggeraction extends handle",
			"native CreateTrigger takes nothing returns trigger",
			"native TriggerAddAction takes trigger whichTrigger, code actionFunc returns triggeraction",
			"native TriggerRegisterPlayerChatEvent takes trigger whichTrigger, player whichPlayer, string chatMessageToDetect, boolean exactMatchOnly returns event",
			"type dialog extends agent", "type button extends agent", "type quest extends agent",
			"type questitem extends agent", "native DialogCreate takes nothing returns dialog",
			"native DialogSetMessage takes dialog whichDialog, string messageText returns nothing",
			"native DialogAddButton takes dialog whichDialog, string buttonText, integer hotkey returns button",
			"native DialogDisplay takes player whichPlayer, dialog whichDialog, boolean flag returns nothing",
			"native TriggerRegisterDialogButtonEvent takes trigger whichTrigger, button whichButton returns event",
			"native CreateQuest takes nothing returns quest",
			"native QuestSetTitle takes quest whichQuest, string title returns nothing",
			"native QuestSetDescription takes quest whichQuest, string description returns nothing",
			"native QuestSetRequired takes quest whichQuest, boolean required returns nothing",
			"native QuestSetDiscovered takes quest whichQuest, boolean discovered returns nothing",
			"native QuestCreateItem takes quest whichQuest returns questitem",
			"native QuestItemSetDescription takes questitem whichQuestItem, string description returns nothing",
			"type multiboard extends agent", "type multiboarditem extends agent", "type timer extends agent",
			"type playergameresult extends handle",
			"constant native ConvertPlayerGameResult takes integer i returns playergameresult",
			"constant native ConvertPlayerColor takes integer i returns playercolor",
			"native CreateMultiboard takes nothing returns multiboard",
			"native MultiboardSetTitleText takes multiboard lb, string label returns nothing",
			"native MultiboardSetRowCount takes multiboard lb, integer count returns nothing",
			"native MultiboardSetColumnCount takes multiboard lb, integer count returns nothing",
			"native MultiboardGetItem takes multiboard lb, integer row, integer column returns multiboarditem",
			"native MultiboardSetItemValue takes multiboarditem mbi, string val returns nothing",
			"native MultiboardDisplay takes multiboard lb, boolean show returns nothing",
			"native ShowInterface takes boolean flag, real fadeDuration returns nothing",
			"native SetCinematicScene takes integer portraitUnitId, playercolor color, string speakerTitle, string text, real sceneDuration, real voiceoverDuration returns nothing",
			"native EndCinematicScene takes nothing returns nothing", "native CreateTimer takes nothing returns timer",
			"native TimerStart takes timer whichTimer, real timeout, boolean periodic, code handlerFunc returns nothing",
			"native RemovePlayer takes player whichPlayer, playergameresult gameResult returns nothing",
			"native EndGame takes boolean doScoreScreen returns nothing" };

	/** The texts of the game's messages that show. */
	private static List<String> messages(final MeleeUI ui) {
		// Only the root frame's direct children named SmashGameMessageFrame are read, and hidden
		// ones are left out, so the list is what shows on screen.
		final List<String> texts = new ArrayList<>();
		for (final UIFrame frame : ui.rootFrame.getChildFrames()) {
			if ((frame instanceof StringFrame) && "SmashGameMessageFrame".equals(frame.getName())
					&& frame.isVisible()) {
				texts.add(((StringFrame) frame).getText());
			}
		}
		return texts;
	}

	private static String text(final MeleeUI ui, final String name) {
		// The cast is unchecked: the named frame must be a StringFrame.
		return ((StringFrame) frame(ui, name)).getText();
	}

	private static UIFrame frame(final MeleeUI ui, final String name) {
		// Context 0 is the first frame of that name.
		return ui.rootFrame.getFrameByName(name, 0);
	}

	/** Clicks on the middle of each frame of the names, one after the other. */
	private void tap(final MeleeUI ui, final String... names) throws Exception {
		// Each name gets its own play call, so each click has 8 + 4 = 12 frames to play before the
		// next.
		for (final String name : names) {
			play("click " + on(ui, frame(ui, name)));
		}
	}

	/** Clicks on the middle of each frame, one after the other. */
	private void tap(final MeleeUI ui, final UIFrame... frames) throws Exception {
		for (final UIFrame frame : frames) {
			play("click " + on(ui, frame));
		}
	}

	/**
	 * The context picks among frames of one name, such as the per-player rows of the alliance
	 * dialog.
	 */
	private static UIFrame frame(final MeleeUI ui, final String name, final int context) {
		return ui.rootFrame.getFrameByName(name, context);
	}

	/** The values of the column on the score screen's tab that shows, player after player. */
	private static List<String> scores(final MeleeUI ui, final int column) {
		final List<String> values = new ArrayList<>();
		// Only the score frame's direct children are read. Value frames are named
		// SmashScoreScreenValue, a number, an underscore and the column, so
		// SmashScoreScreenValue0_1 belongs to column 1; they are listed in child order, player
		// after player.
		for (final UIFrame frame : ((AbstractUIFrame) frame(ui, "ScoreScreenFrame")).getChildFrames()) {
			if (frame.getName().matches("SmashScoreScreenValue\\d+_" + column)) {
				values.add(((StringFrame) frame).getText());
			}
		}
		return values;
	}

	/** The texts that show in the frame and the frames in it. */
	private static List<String> texts(final UIFrame frame) {
		final List<String> texts = new ArrayList<>();
		// A hidden frame cuts off itself and everything inside it.
		if (!frame.isVisible()) {
			return texts;
		}
		// A string frame with null text adds nothing, but its children are still read.
		if ((frame instanceof StringFrame) && (((StringFrame) frame).getText() != null)) {
			texts.add(((StringFrame) frame).getText());
		}
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				texts.addAll(texts(child));
			}
		}
		return texts;
	}

	/** The screen point of the middle of the frame, from the top left, as "x y". */
	private static String on(final MeleeUI ui, final UIFrame frame) {
		// The middle of the render bounds in UI units, projected into screen pixels.
		final Rectangle bounds = ((AbstractRenderableFrame) frame).getRenderBounds();
		final Vector2 point = ui.uiViewport.project(new Vector2(bounds.x + (bounds.width / 2),
				bounds.y + (bounds.height / 2)));
		// y is flipped against the 600 high screen because the click lines count from the top: a
		// projected y of 450 is clicked at 150.
		return Math.round(point.x) + " " + (600 - Math.round(point.y));
	}

	private void run(final int frames) {
		for (int frame = 0; frame < frames; frame++) {
			this.game.render();
		}
	}

	/** Writes the commands to the input file and runs frames until they have played. */
	private void play(final String... lines) throws Exception {
		// Appends, so the lines already played stay in the file and the scripted input goes on
		// after them.
		Files.write(this.commands, (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// Eight frames plus four a line: two lines run 16 frames.
		run(8 + (lines.length * 4));
	}
}
