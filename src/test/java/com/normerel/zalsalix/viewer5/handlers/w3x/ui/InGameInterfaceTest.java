/*
 * Starts a generated map straight on the map screen with a GL that draws nothing, placing a
 * footman, a grunt and a barracks, and two heroes when asked. It drives the map through a command
 * file, through direct mouse calls on the screen, or through a touch router fed pointer events on
 * a clock that the test moves by hand. Every order the interface gives passes through a recording
 * proxy before the real executor, so tests compare the orders list with what they expect and then
 * check the simulation's state. Setup swaps the Gdx globals and teardown puts them back; held
 * feeds the mock input's key state and processor is the screen that takes device input. One test
 * instead runs the headless start on a one-player map and reads the checksum details it writes.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Application;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.GlueTestData;
import com.normerel.zalsalix.TestMaps;
import com.normerel.zalsalix.TestMaps.Bytes;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.ZalsalixGdxMapScreenTest;
import com.normerel.zalsalix.input.ScriptedInput;
import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.PointerEvent;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchLayout;
import com.normerel.zalsalix.input.touch.TouchSettings;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.stubs.HeadlessStart;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksum;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;


/**
 * The in-game interface on a started map, driven as a person drives it: the taps, cards and keys of
 * a zalsalix.uiinput file played into the map screen.
 */
public class InGameInterfaceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The Gdx globals as they were before setup, kept so teardown can put them back.
	 */
	private GL20 gl;
	private Graphics graphics;
	private Application app;
	private com.badlogic.gdx.Files files;
	private Input input;
	private Path commands;
	/** The orders that reached the order listener, by name and arguments. */
	private final List<String> orders = new ArrayList<>();
	/** The keys held down, as the device tells them. */
	private final Set<Integer> held = new HashSet<>();
	/** What takes the device's input. */
	private InputProcessor processor;
	/**
	 * Filled by start from the simulation's units by their place in the list.
	 */
	private CUnit footman;
	private CUnit grunt;
	private CUnit barracks;
	private CUnit paladin;
	private CUnit blademaster;

	@Before
	public void headless() throws Exception {
		// Natives load first; after that GL and app are the NullGL ones, so screens render with no
		// display.
		GdxNativesLoader.load();
		this.gl = Gdx.gl;
		this.graphics = Gdx.graphics;
		this.app = Gdx.app;
		this.input = Gdx.input;
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = new NullGL().gl;
		Gdx.app = NullGL.application();
		// The game's options and saves are local files, here in the test's folder.
		this.files = Gdx.files;
		Gdx.files = new HeadlessFiles();
		StorageRoot.set(this.temp.newFolder("storage"));
		// Key state comes from held, which a test fills to hold Control while a key line plays.
		// The input processor is the screen that the touch tests set.
		Gdx.input = new MockInput() {
			@Override
			public boolean isKeyPressed(final int key) {
				return InGameInterfaceTest.this.held.contains(key);
			}

			@Override
			public InputProcessor getInputProcessor() {
				return InGameInterfaceTest.this.processor;
			}
		};
		// The 600 high screen is what the tap helpers rely on when they flip y; each render
		// reports 0.05 s.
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

	@After
	public void restore() {
		// Undoes setup: the storage root, files, the command file property and the saved Gdx
		// globals.
		StorageRoot.set(null);
		Gdx.files = this.files;
		System.clearProperty(ScriptedInput.PROPERTY);
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = null;
		Gdx.gl = Gdx.gl20 = this.gl;
		Gdx.graphics = this.graphics;
		Gdx.app = this.app;
		Gdx.input = this.input;
	}

	/**
	 * A tap on the local player's footman selects it: the selection, its portrait and info panel,
	 * and the command card with its abilities' icons; a tap on the enemy grunt selects it without
	 * a card of orders.
	 */
	@Test
	public void aTapSelectsAUnitWithItsCommandCard() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final MeleeUI ui = screen.getMeleeUI();
		// tapOn aims 30 units above the ground at the unit's place, at its body rather than its
		// feet.
		play(screen, "click " + tapOn(screen, this.footman));
		assertEquals(List.of(this.footman), selection(ui));
		assertEquals("Footman", ui.simpleNameValue.getText());
		assertEquals("420 / 420", ui.unitLifeText.getText());
		assertTrue(ui.simpleInfoPanelUnitDetail.isVisible());
		// The portrait shows the same model that the footman's render type data names as its
		// portrait.
		assertEquals(screen.getViewer().getRenderPeer(this.footman).getTypeData().getPortraitModel(),
				ui.portrait.modelInstance.model);
		// The common orders at the places CommandFunc gives them, in row order; the footman's
		// empty ability list adds nothing more.
		assertEquals(List.of("Move 0 0", "Stop 1 0", "Hold Position 2 0", "Attack 3 0", "Patrol 0 1"), card(ui));
		// The tap also told the game of the new selection through the order listener.
		assertTrue(this.orders.get(0).startsWith("selectUnits"));

		play(screen, "click " + tapOn(screen, this.grunt));
		assertEquals(List.of(this.grunt), selection(ui));
		assertEquals("Grunt", ui.simpleNameValue.getText());
		// A unit of another player gets no card of orders.
		assertEquals(List.of(), card(ui));
		screen.dispose();
	}

	/**
	 * The move card, then a tap on the ground, sends the footman there; the attack card, then a tap
	 * on the grunt, has it strike the grunt; a right tap on the ground is the smart order.
	 */
	@Test
	public void cardsAndTapsOrderTheSelection() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final MeleeUI ui = screen.getMeleeUI();
		play(screen, "click " + tapOn(screen, this.footman));
		// Cleared after the selection, so only the calls of the next order are left.
		this.orders.clear();
		// The move card and then a ground tap at (-256, 0) give one point order for the footman,
		// and the card is no longer active afterwards.
		play(screen, "card 0 0", "click " + tapAt(screen, -256, 0, 0));
		assertEquals(List.of("issuePointOrder " + this.footman.getHandleId() + " 851986"), ordersGiven());
		// The point comes back through the camera and the screen's pixels, so it may be off by up
		// to 24 units.
		assertEquals(-256, pointOf(this.orders.get(0))[0], 24);
		assertEquals(0, pointOf(this.orders.get(0))[1], 24);
		assertEquals(null, ui.activeCommand);
		run(screen, 20);
		// Twenty frames later the footman has walked from y -256 toward 0, past -100.
		assertTrue(this.footman.getY() > -100);

		this.orders.clear();
		// With the attack card active, the tap on the grunt becomes a target order on it.
		play(screen, "card 3 0", "click " + tapOn(screen, this.grunt));
		assertEquals(List.of("issueTargetOrder " + this.footman.getHandleId() + " 851983 " + this.grunt.getHandleId()),
				ordersGiven());
		run(screen, 80);
		// Eighty frames of strikes take the grunt below its 700 hit points.
		assertTrue(this.grunt.getLife() < 700);

		this.orders.clear();
		final int[] ground = point(tapAt(screen, -512, -128, 0));
		// A right button press and release on the ground, sent to the screen directly, gives a
		// group point order; 60 frames bring the footman within 40 units of the spot.
		screen.touchDown(ground[0], ground[1], 0, Buttons.RIGHT);
		screen.touchUp(ground[0], ground[1], 0, Buttons.RIGHT);
		assertEquals(List.of("issueGroupPointOrder " + this.footman.getHandleId() + " 851971"), ordersGiven());
		run(screen, 60);
		assertEquals(-512, this.footman.getX(), 40);
		assertEquals(-128, this.footman.getY(), 40);
		screen.dispose();
	}

	/**
	 * Control that the local player shares with the enemy gives no card or orders for the enemy's
	 * grunt; control that the enemy shares with the local player gives them.
	 */
	@Test
	public void sharedControlComesFromTheUnitsOwner() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final MeleeUI ui = screen.getMeleeUI();
		final CSimulation simulation = screen.getViewer().simulation;
		// The ground point is read before any tap, with the camera where start left it.
		final int[] ground = point(tapAt(screen, 0, -256, 0));
		// Player 0 shares its control with player 3; that does not let player 0 command player 3's
		// grunt.
		simulation.getPlayer(0).setAlliance(3, CAllianceType.SHARED_CONTROL, true);
		play(screen, "click " + tapOn(screen, this.grunt));
		assertEquals(List.of(), card(ui));
		this.orders.clear();
		screen.touchDown(ground[0], ground[1], 0, Buttons.RIGHT);
		screen.touchUp(ground[0], ground[1], 0, Buttons.RIGHT);
		// The right tap gives no order at all while the grunt is selected.
		assertEquals(List.of(), ordersGiven());

		// Now the grunt's owner shares control with player 0, so the grunt, selected again, gets
		// its card and takes the right tap's order.
		simulation.getPlayer(3).setAlliance(0, CAllianceType.SHARED_CONTROL, true);
		play(screen, "click " + tapOn(screen, this.footman), "click " + tapOn(screen, this.grunt));
		assertEquals(List.of("Move 0 0", "Stop 1 0", "Hold Position 2 0", "Attack 3 0", "Patrol 0 1"), card(ui));
		this.orders.clear();
		screen.touchDown(ground[0], ground[1], 0, Buttons.RIGHT);
		screen.touchUp(ground[0], ground[1], 0, Buttons.RIGHT);
		assertEquals(List.of("issueGroupPointOrder " + this.grunt.getHandleId() + " 851971"), ordersGiven());
		// The executor carried the order into the game, so the grunt's current order is the one
		// given.
		assertEquals(851971, this.grunt.getCurrentOrder().getOrderId());
		screen.dispose();
	}

	/**
	 * The footman ordered to walk behind itself faces there at once, but is drawn turning the
	 * shortest way at its type's turn rate, 0.5 radians a step, until it shows its facing; a facing
	 * that a script sets is drawn at once.
	 */
	@Test
	public void aUnitIsDrawnTurningAtItsTurnRate() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final CSimulation game = screen.getViewer().simulation;
		// The render instance's rotation is read once and followed as it changes each frame.
		final Quaternion drawn = screen.getViewer().getRenderPeer(this.footman).instance.localRotation;
		// The footman stands at (-256, -256) facing 0; a move to (-448, -256) lies straight behind
		// it, facing 180.
		this.footman.order(game, 851986, new AbilityPointTarget(-448, -256));
		for (int step = 1; step < 7; step++) {
			run(screen, 1);
			assertEquals(180, this.footman.getFacing(), 0.01f);
			// The simulation's facing is 180 at once, while the drawn angle falls 0.5 rad, about
			// 28.65°, a frame from 360: 331.35 after one frame, about 188.1 after six.
			assertEquals(360 - (step * Math.toDegrees(0.5)), drawn.getAngleAround(0, 0, 1), 0.01f);
		}
		run(screen, 1);
		// A seventh step of 0.5 rad would take the turn to 3.5 rad, past π, so the drawn angle
		// stops at the facing, 180.
		assertEquals(180, drawn.getAngleAround(0, 0, 1), 0.01f);
		// Walked there and standing, it is turned by SetUnitFacing's timer.
		run(screen, 20);
		// A duration of 0 makes the drawn facing match on the next frame, with no turning at the
		// rate.
		game.setUnitFacingTimed(this.footman, 90, 0);
		run(screen, 1);
		assertEquals(90, this.footman.getFacing(), 0.01f);
		assertEquals(90, drawn.getAngleAround(0, 0, 1), 0.01f);
		screen.dispose();
	}

	/**
	 * Control and a number key bind the selection to a group, which the number key brings back; a tap
	 * on the minimap moves the camera to that place of the world; the gold, lumber and food shown
	 * follow the player's; a card's tooltip names what it makes and its cost.
	 */
	@Test
	public void groupsMinimapResourcesAndTooltips() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final MeleeUI ui = screen.getMeleeUI();
		final CPlayer player = screen.getViewer().simulation.getPlayer(0);
		// Values set straight on the player show after one render.
		player.setGold(500);
		player.setLumber(150);
		player.setFoodCap(10);
		screen.render(0.05f);
		assertEquals("500", ui.resourceBarGoldText.getText());
		assertEquals("150", ui.resourceBarLumberText.getText());
		// Food used is whatever the placed units take, so the test reads it rather than writing a
		// number.
		assertEquals(player.getFoodUsed() + "/10", ui.resourceBarSupplyText.getText());

		play(screen, "click " + tapOn(screen, this.footman));
		// Control is held through the mock's key state while key 1 plays, which binds the
		// selection to group 1.
		this.held.add(Keys.CONTROL_LEFT);
		play(screen, "key 1");
		this.held.clear();
		play(screen, "click " + tapOn(screen, this.grunt));
		assertEquals(List.of(this.grunt), selection(ui));
		// Key 1 without Control brings back the footman in place of the selected grunt.
		play(screen, "key 1");
		assertEquals(List.of(this.footman), selection(ui));

		final Rectangle minimap = ui.meleeUIMinimap.getDisplayArea();
		// A point a quarter across and three quarters up the minimap's display area, in UI units.
		final Vector2 onMinimap = new Vector2(minimap.x + (minimap.width * 0.25f), minimap.y + (minimap.height * 0.75f));
		// The world point is read first, because project then changes onMinimap in place into
		// screen pixels.
		final Vector2 world = new Vector2(ui.meleeUIMinimap.getWorldPointFromScreen(onMinimap.x, onMinimap.y));
		ui.uiViewport.project(onMinimap);
		play(screen, "click " + Math.round(onMinimap.x) + " " + (600 - Math.round(onMinimap.y)));
		// That quarter point lies west of x -256 on this map.
		assertTrue(world.x < -256);
		assertEquals(world.x, ui.cameraManager.target.x, 16);
		assertEquals(world.y, ui.cameraManager.target.y, 16);
		// The minimap tap moves the camera and leaves the selection as it was.
		assertEquals(List.of(this.footman), selection(ui));

		// The camera jumps to the barracks so a tap can reach it; two frames let the view follow.
		ui.cameraManager.jumpTo(this.barracks.getX(), this.barracks.getY());
		run(screen, 2);
		play(screen, "click " + tapOn(screen, this.barracks));
		// The barracks' card: its one trained unit at hfoo's button place, and the rally card at
		// 3,1.
		assertEquals(List.of("Train Footman 0 0", "Set Rally Point 3 1"), card(ui));
		final int[] trainCard = new int[2];
		// The screen point of card 0 0 is written into trainCard.
		assertTrue(screen.commandCardScreenPoint(0, 0, trainCard));
		// Hovering without a click shows the tooltip: the tip, then the 135 gold and the 2 of
		// fused from hfoo's row.
		screen.mouseMoved(trainCard[0], trainCard[1]);
		run(screen, 2);
		assertTrue(ui.tooltipFrame.isVisible());
		assertEquals("Train Footman", text(ui, "SmashToolTipText", 0));
		assertEquals("135", text(ui, "SmashToolTipIconResourceLabel", 0));
		assertEquals("2", text(ui, "SmashToolTipIconResourceLabel", 1));
		screen.dispose();
	}

	/**
	 * The barracks' training card queues a footman and takes its cost; the queue shows it, and a
	 * tap on its queue icon cancels it and gives the cost back. Without the gold, the card orders
	 * nothing and tells why.
	 */
	@Test
	public void theTrainingCardQueuesAndTheQueueIconCancels() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final MeleeUI ui = screen.getMeleeUI();
		final CPlayer player = screen.getViewer().simulation.getPlayer(0);
		// Food room for a footman, so gold is the only lack.
		player.setFoodCap(10);
		ui.cameraManager.jumpTo(this.barracks.getX(), this.barracks.getY());
		run(screen, 2);
		play(screen, "click " + tapOn(screen, this.barracks));
		this.orders.clear();
		// Before any gold is set the card orders nothing, leaves the queue empty and shows the
		// NoGold text.
		play(screen, "card 0 0");
		assertEquals(List.of(), ordersGiven());
		assertEquals(null, this.barracks.getBuildQueue()[0]);
		assertTrue(ui.messages.getErrorMessageFrame().isVisible());
		assertEquals("Not enough gold.", ui.messages.getErrorMessageFrame().getText());

		player.setGold(500);
		play(screen, "card 0 0");
		assertEquals(List.of("issueImmediateOrder " + this.barracks.getHandleId() + " " + War3ID.fromString("hfoo").getValue()),
				ordersGiven());
		// 500 − 135 = 365: the cost is taken when the footman is queued.
		assertEquals(365, player.getGold());
		assertEquals(War3ID.fromString("hfoo"), this.barracks.getBuildQueue()[0]);
		assertTrue(ui.queueIconFrames[0].isVisible());
		assertFalse(ui.queueIconFrames[1].isVisible());
		// While a unit trains, the card also offers Cancel at 3,2.
		assertTrue(card(ui).contains("Cancel 3 2"));

		final Rectangle icon = ui.queueIconFrames[0].getRenderBounds();
		final Vector2 middle = ui.uiViewport.project(new Vector2(icon.x + (icon.width / 2), icon.y + (icon.height / 2)));
		this.orders.clear();
		play(screen, "click " + Math.round(middle.x) + " " + (600 - Math.round(middle.y)));
		// A tap on the queue icon sends a cancel of slot 0 instead of an issue call; with
		// TrainRefundRate 1.0 all 135 come back, 365 + 135 = 500.
		assertEquals(List.of("unitCancelTrainingItem [" + this.barracks.getHandleId() + ", 0]"), this.orders);
		assertEquals(500, player.getGold());
		assertEquals(null, this.barracks.getBuildQueue()[0]);
		assertFalse(ui.queueIconFrames[0].isVisible());

		// Without the food, the game queues the footman unpaid and tells the player.
		player.setFoodCap(player.getFoodUsed());
		// A food cap equal to food used leaves no room; the footman still queues, and the error
		// message gives the NoFood text.
		play(screen, "card 0 0");
		assertTrue(ui.queueIconFrames[0].isVisible());
		assertEquals("Build more farms.", ui.messages.getErrorMessageFrame().getText());
		screen.dispose();
	}

	/**
	 * The headless start plays the taps of its zalsalix.uiinput file: a tap on the middle of the
	 * screen, where the camera looks at the footman, selects it; the move card and a tap above send it
	 * north, where the game's checksum details find it.
	 */
	@Test
	public void theHeadlessStartPlaysTheTapsOfItsInputFile() throws Exception {
		final Path data = this.temp.newFolder("headless").toPath();
		GlueTestData.writeGlue(data.toFile());
		writeUnitTables(data);
		// One footman of player 0 at the start location, on a map of one player.
		final Bytes units = TestMaps.doo(1);
		TestMaps.unit(units, "hfoo", 0, -512, -512, 0);
		TestMaps.map(data, units, TestMaps.doo(0).i(0, 0), "function config takes nothing returns nothing",
				"    call SetPlayers(1)", "    call SetTeams(1)", "    call DefineStartLocation(0, -512, -512)",
				"    call SetPlayerStartLocation(Player(0), 0)", "    call SetPlayerController(Player(0), MAP_CONTROL_USER)",
				"endfunction", "function main takes nothing returns nothing", "endfunction");
		// A bare click is the screen's middle, where the camera starts on the footman; card 0 0 is
		// Move; 640 120 is right of and above the middle.
		Files.writeString(this.commands, "click\ncard 0 0\nclick 640 120\n");
		final File checksums = this.temp.newFile("checksums.txt");
		// Checksums every 60 steps; the detail file of step 60 is read below.
		SimulationChecksum.configure(checksums.getPath(), "60");
		try {
			final DataTable ini = GlueTestData.ini(data.toFile());
			// The run ends by timeout, since nothing in the script ends the game.
			assertEquals("timeout", HeadlessStart.run(ini, "Maps\\Test", 10, null).result);
		}
		finally {
			// Reset in finally, so later tests write no checksum files even when this one fails.
			SimulationChecksum.configure(null, null);
		}
		final String detail = Files.readString(Path.of(checksums.getPath() + ".detail-60.txt"));
		// Captures the footman's x and y from its detail line; a y above -400 means it walked
		// north from -512.
		final Matcher footman = Pattern.compile("type=hfoo owner=0 x=(\\S+)\\(\\S+ y=(\\S+)\\(").matcher(detail);
		assertTrue(detail, footman.find());
		assertTrue(detail, Float.parseFloat(footman.group(2)) > -400);
	}

	/**
	 * A phone's fingers, through the touch scheme's router: a tap on the footman selects it, and
	 * with it selected a double tap on the enemy grunt orders it there by the smart order.
	 */
	@Test
	public void fingerTapsSelectAndOrderThroughTheTouchScheme() throws Exception {
		final ZalsalixGdxMapScreen screen = start();
		final MeleeUI ui = screen.getMeleeUI();
		// The mock input hands device events to this screen.
		this.processor = screen;
		// The router reads this clock, which only the test moves, so the timing of taps is exact.
		final long[] clock = { 1000 };
		TouchInputRouter.install(new TouchInputRouter(TouchSettings.defaults(1, ControlScheme.TOUCH), () -> clock[0],
				false));
		try {
			// One tap on the footman selects it.
			fingerTap(screen, tapOn(screen, this.footman), clock, 1);
			assertEquals(List.of(this.footman), selection(ui));
			this.orders.clear();
			// Down and up are 60 ms apart, so the second tap's down comes 120 ms after the
			// first's; the two count as a double tap, and the order goes to the footman, which
			// stays selected.
			fingerTap(screen, tapOn(screen, this.grunt), clock, 2);
			assertEquals(List.of("issueTargetOrder " + this.footman.getHandleId() + " 851971 " + this.grunt.getHandleId()),
					ordersGiven());
			assertEquals(List.of(this.footman), selection(ui));
		}
		finally {
			TouchInputRouter.install(null);
		}
		screen.dispose();
	}

	/**
	 * The hero arena layout on a phone: the bar over the map shows the player's paladin and the
	 * enemy's blademaster, in place of the hero buttons; a tap on the paladin's icon selects it and
	 * the camera follows it, a tap on the blademaster's icon has the paladin attack it, and the
	 * interface holds the blademaster as the paladin's locked target.
	 */
	@Test
	public void theHeroArenaBarShowsTheHeroesAndItsTapsSelectFollowAndAttack() throws Exception {
		final ZalsalixGdxMapScreen screen = start(true);
		final MeleeUI ui = screen.getMeleeUI();
		this.processor = screen;
		final long[] clock = { 1000 };
		final TouchInputRouter router = new TouchInputRouter(TouchSettings.defaults(1, ControlScheme.TOUCH),
				() -> clock[0], false);
		// The hero arena layout is set on the router before it is installed.
		router.setTouchLayout(TouchLayout.HERO_ARENA);
		TouchInputRouter.install(router);
		try {
			run(screen, 2);
			assertTrue(ui.arenaBarActive());
			// The hero bar's first icon is hidden while the arena bar shows.
			assertFalse(ui.groups.getHeroBarIcon(0).isVisible());
			// Slot 0 holds the player's own hero.
			fingerTap(screen, arenaSlotPoint(ui, 0), clock, 1);
			assertEquals(List.of(this.paladin), selection(ui));
			assertTrue(ui.arenaFollow);
			// The camera's target moves onto the paladin, within 1 unit, as it follows.
			assertEquals(this.paladin.getX(), ui.cameraManager.target.x, 1);
			assertEquals(this.paladin.getY(), ui.cameraManager.target.y, 1);

			this.orders.clear();
			// The slot at SIDE_STRIDE is the enemy's first hero, the blademaster.
			fingerTap(screen, arenaSlotPoint(ui, HeroArenaBar.SIDE_STRIDE), clock, 1);
			assertEquals(List.of("issueTargetOrder " + this.paladin.getHandleId() + " 851983 "
					+ this.blademaster.getHandleId()), ordersGiven());
			// The interface keeps the attacked blademaster as the locked unit.
			assertEquals(this.blademaster, ui.arenaLockedUnit().getSimulationUnit());
		}
		finally {
			TouchInputRouter.install(null);
		}
		screen.dispose();
	}

	/**
	 * The thumb ring of the hero arena layout: a finger pushed right on it sends the paladin right
	 * across the ground, attacking what it meets; let go, the paladin stops.
	 */
	@Test
	public void theThumbRingSteersTheHero() throws Exception {
		final ZalsalixGdxMapScreen screen = start(true);
		this.processor = screen;
		final long[] clock = { 1000 };
		final TouchInputRouter router = new TouchInputRouter(TouchSettings.defaults(1, ControlScheme.TOUCH),
				() -> clock[0], false);
		router.setTouchLayout(TouchLayout.HERO_ARENA);
		TouchInputRouter.install(router);
		try {
			run(screen, 2);
			// ring[0] and ring[1] are the ring's centre and ring[2] its radius, as the events
			// below use them.
			final float[] ring = new float[3];
			assertTrue(screen.getMeleeUI().touchRing(ring));
			this.orders.clear();
			// Down on the ring's centre, pushed right by 0.3 and 0.6 of its radius, then lifted.
			final PointerEvent.Action[] actions = { PointerEvent.Action.DOWN, PointerEvent.Action.MOVE,
					PointerEvent.Action.MOVE, PointerEvent.Action.UP };
			final float[] pushes = { 0, 0.3f, 0.6f, 0.6f };
			// Each event is followed by four 50 ms frames; the UP comes at the 0.6 push, so the
			// finger lifts where it was last.
			for (int event = 0; event < actions.length; event++) {
				router.post(new PointerEvent(0, PointerEvent.Tool.FINGER, actions[event],
						ring[0] + (ring[2] * pushes[event]), ring[1], 0, 1, 8, 0, clock[0]));
				for (int frame = 0; frame < 4; frame++) {
					clock[0] += 50;
					TouchInputRouter.drainInstalled();
					screen.render(0.05f);
				}
			}
			// The first order is a point order toward the push, more than 200 units right of the
			// paladin; the last, after the lift, is an immediate order.
			final List<String> given = ordersGiven();
			assertEquals("issuePointOrder " + this.paladin.getHandleId() + " 851983", given.get(0));
			assertTrue(pointOf(this.orders.get(0))[0] > (this.paladin.getX() + 200));
			assertEquals("issueImmediateOrder " + this.paladin.getHandleId() + " 851972", given.get(given.size() - 1));
		}
		finally {
			TouchInputRouter.install(null);
		}
		screen.dispose();
	}

	/** The middle of the arena bar's slot on the screen, from the top left, as "x y". */
	private static String arenaSlotPoint(final MeleeUI ui, final int slot) {
		// Starts with x + width = 0, so the first merged pixel gives a width of 0; a width that
		// stays negative means no pixel hit the slot.
		final Rectangle found = new Rectangle(800, 600, -800, -600);
		// Scans every pixel of the top 300 rows, in the same top-left coordinates that fingerTap
		// takes.
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 800; x++) {
				if (ui.touchArenaSlotAt(x, y) == slot) {
					found.merge(x, y);
				}
			}
		}
		assertTrue("no slot " + slot, found.width >= 0);
		// The middle of the box that bounds every pixel found for the slot.
		return Math.round(found.x + (found.width / 2)) + " " + Math.round(found.y + (found.height / 2));
	}

	/** A finger's taps at the point, then frames of the game that drain the router. */
	private static void fingerTap(final ZalsalixGdxMapScreen screen, final String xy, final long[] clock,
			final int taps) {
		final int[] at = point(xy);
		final TouchInputRouter router = TouchInputRouter.installedRouter();
		for (int tap = 0; tap < taps; tap++) {
			for (final PointerEvent.Action action : new PointerEvent.Action[] { PointerEvent.Action.DOWN,
					PointerEvent.Action.UP }) {
				// Each event is drained at once, then the clock moves 60 ms.
				router.post(new PointerEvent(0, PointerEvent.Tool.FINGER, action, at[0], at[1], 0, 1, 8, 0, clock[0]));
				TouchInputRouter.drainInstalled();
				clock[0] += 60;
			}
		}
		// Twenty frames of 50 ms, one second on the router's clock, each draining before the
		// screen renders.
		for (int frame = 0; frame < 20; frame++) {
			clock[0] += 50;
			TouchInputRouter.drainInstalled();
			screen.render(0.05f);
		}
	}

	private static String text(final MeleeUI ui, final String frame, final int context) {
		return ((StringFrame) ui.rootFrame.getFrameByName(frame, context)).getText();
	}

	/** The orders given, as the listener's method, the unit and the order, and the target for a target order. */
	private List<String> ordersGiven() {
		final List<String> given = new ArrayList<>();
		for (final String order : this.orders) {
			// Strips brackets and commas from the recorded call and keeps only issue calls. Word 1
			// is the unit's handle and word 3 the order, word 2 is left out, and a target order
			// adds word 4, the target's handle, as the tests' expected strings show.
			final String[] words = order.replaceAll("[\\[\\],]", "").split(" ");
			if (words[0].startsWith("issue")) {
				given.add(words[0] + " " + words[1] + " " + words[3]
						+ ("issueTargetOrder".equals(words[0]) ? " " + words[4] : ""));
			}
		}
		return given;
	}

	/** The point of a point order. */
	private static float[] pointOf(final String order) {
		// The point's x and y are words 4 and 5 of the recorded call.
		final String[] words = order.replaceAll("[\\[\\],]", "").split(" ");
		return new float[] { Float.parseFloat(words[4]), Float.parseFloat(words[5]) };
	}

	private static int[] point(final String xy) {
		// Splits the "x y" strings that tapOn and tapAt return.
		final String[] words = xy.split(" ");
		return new int[] { Integer.parseInt(words[0]), Integer.parseInt(words[1]) };
	}

	private static void run(final ZalsalixGdxMapScreen screen, final int frames) {
		for (int frame = 0; frame < frames; frame++) {
			// Renders the screen directly, 0.05 s a frame.
			screen.render(0.05f);
		}
	}

	/** The selected units of the interface. */
	private static List<CUnit> selection(final MeleeUI ui) {
		final List<CUnit> units = new ArrayList<>();
		// Render units turned into their simulation units, in selection order.
		for (final RenderUnit unit : ui.selectedUnits) {
			units.add(unit.getSimulationUnit());
		}
		return units;
	}

	/** The buttons of the command card that show, as "tip column row". */
	private static List<String> card(final MeleeUI ui) {
		final List<String> buttons = new ArrayList<>();
		// Row by row, then column by column, so the card lists in that order; only usable icons
		// count.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 4; column++) {
				final CommandCardIcon icon = ui.commandCard[row][column];
				if (icon.isUsable()) {
					buttons.add(icon.getToolTip() + " " + column + " " + row);
				}
			}
		}
		return buttons;
	}

	/**
	 * Maps\Test with the local player's footman and barracks and the enemy's grunt, started on the
	 * map screen for player 0; the orders of the interface go to the game through a listener that
	 * notes them.
	 */
	private ZalsalixGdxMapScreen start() throws Exception {
		return start(false);
	}

	/**
	 * With heroes, the player's paladin and the enemy's blademaster stand between them too, and the
	 * interface has its font, a copy of one that the machine has.
	 */
	private ZalsalixGdxMapScreen start(final boolean heroes) throws Exception {
		// A fixed folder under the test's root, written again by each start.
		final Path data = this.temp.getRoot().toPath().resolve("data");
		TestMaps.gameData(data);
		writeUnitTables(data);
		// The unit count written must match the unit calls below: 3, or 5 with heroes.
		final Bytes units = TestMaps.doo(heroes ? 5 : 3);
		TestMaps.unit(units, "hfoo", 0, -256, -256, 0);
		TestMaps.unit(units, "ogru", 3, 256, 256, 0);
		TestMaps.unit(units, "hbar", 0, -512, 384, 0);
		if (heroes) {
			TestMaps.unit(units, "Hpal", 0, -128, 0, 0);
			TestMaps.unit(units, "Obla", 3, 128, 0, 0);
			TestMaps.write(data, "UI\\war3skins.txt", TestMaps.SKIN + "MasterFont=Fonts\\Arena.ttf\n");
			TestMaps.write(data, "Fonts\\Arena.ttf",
					Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf")));
		}
		TestMaps.map(data, units, TestMaps.doo(0).i(0, 0), "function main takes nothing returns nothing", "endfunction");
		final War3MapViewer viewer = ZalsalixGdxMapScreenTest.start(data);
		if (heroes) {
			// The player and the computer play, as the menu's start of a map makes them.
			for (final int player : new int[] { 0, 3 }) {
				viewer.simulation.getPlayer(player).setSlotState(CPlayerSlotState.PLAYING);
				viewer.simulation.getPlayer(player).setController(player == 0 ? CMapControl.USER : CMapControl.COMPUTER);
			}
		}
		// The real executor for player 0, which the proxy calls after recording.
		final CPlayerUnitOrderListener executor = new CPlayerUnitOrderExecutor(viewer.simulation, 0);
		final CPlayerUnitOrderListener listener = (CPlayerUnitOrderListener) Proxy.newProxyInstance(
				CPlayerUnitOrderListener.class.getClassLoader(), new Class<?>[] { CPlayerUnitOrderListener.class },
				(proxy, method, args) -> {
					// Records the method's name and its arguments printed deeply, so arrays show
					// their contents, then passes the call on.
					this.orders.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
					return method.invoke(executor, args);
				});
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(viewer, listener);
		// Units are taken by list place, so the order of the unit calls above fixes which is
		// which.
		this.footman = viewer.simulation.getUnits().get(0);
		this.grunt = viewer.simulation.getUnits().get(1);
		this.barracks = viewer.simulation.getUnits().get(2);
		if (heroes) {
			this.paladin = viewer.simulation.getUnits().get(3);
			this.blademaster = viewer.simulation.getUnits().get(4);
		}
		// One render before the screen is handed to the test.
		screen.render(0.05f);
		return screen;
	}

	/**
	 * The units' tables: a footman and a grunt that walk and strike, a barracks that trains
	 * footmen; their names, icons and tips, the buttons of the common orders, and a training
	 * cancelled gives its whole cost back.
	 */
	private static void writeUnitTables(final Path data) throws IOException {
		// Only hfoo sets turnRate, 0.5, which the turning test measures; hbar has Aque and trains
		// hfoo.
		TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
				new String[] { "unitID", "HP", "spd", "collision", "movetp", "isbldg", "pathTex", "race", "sight",
						"weapsOn", "weapTp1", "dmgplus1", "rangeN1", "cool1", "dmgpt1", "backSw1", "targs1", "targType",
						"acquire", "abilList", "Trains", "goldcost", "lumbercost", "fused", "bldtm", "file", "turnRate" },
				new String[] { "hfoo", "420", "270", "16", "foot", "0", "", "human", "1400", "1", "normal", "12", "90",
						"1.35", "0.5", "0.5", "ground", "ground", "500", "", "", "135", "0", "2", "20", "Units\\Footman", "0.5" },
				new String[] { "ogru", "700", "270", "16", "foot", "0", "", "orc", "1400", "1", "normal", "19", "100",
						"1.6", "0.3", "0.3", "ground", "ground", "500", "", "", "200", "0", "3", "30", "" },
				new String[] { "hbar", "1500", "0", "72", "", "1", "", "human", "900", "0", "", "0", "0", "0", "0",
						"0", "", "structure", "0", "Aque", "hfoo", "160", "60", "0", "60", "" },
				new String[] { "Hpal", "650", "270", "32", "foot", "0", "", "human", "1800", "1", "normal", "20", "100",
						"2.2", "0.4", "0.5", "ground", "ground", "600", "", "", "425", "100", "5", "55", "Units\\Footman" },
				new String[] { "Obla", "600", "320", "32", "foot", "0", "", "orc", "1800", "1", "normal", "22", "100",
						"2.0", "0.3", "0.3", "ground", "ground", "600", "", "", "425", "100", "5", "55", "Units\\Footman" }));
		TestMaps.write(data, "Units\\MiscGame.txt", "[Misc]\nTrainRefundRate=1.0\n");
		TestMaps.write(data, "Units\\AbilityData.slk", TestMaps.slk(new String[] { "alias", "code" },
				new String[] { "Aque", "Aque" }));
		// Empty models serve for the footman's body and its portrait.
		TestMaps.write(data, "Units\\Footman.mdx", TestMaps.emptyModel());
		TestMaps.write(data, "Units\\Footman_portrait.mdx", TestMaps.emptyModel());
		TestMaps.write(data, "Units\\HumanUnitFunc.txt",
				"[hfoo]\nArt=ReplaceableTextures\\CommandButtons\\BTNFootman.blp\nButtonpos=0,0\n"
						+ "[hbar]\nArt=ReplaceableTextures\\CommandButtons\\BTNBarracks.blp\n");
		TestMaps.write(data, "Units\\HumanUnitStrings.txt",
				"[hfoo]\nName=Footman\nTip=Train Footman\nUbertip=A soldier.\nHotkey=F\n[hbar]\nName=Barracks\n"
						+ "[Hpal]\nName=Paladin\nPropernames=Aldric\n");
		TestMaps.write(data, "Units\\OrcUnitStrings.txt", "[ogru]\nName=Grunt\n[Obla]\nName=Blademaster\nPropernames=Gorvak\n");
		final StringBuilder func = new StringBuilder();
		final StringBuilder strings = new StringBuilder();
		// Each entry is a section, a button place, a tip and a hotkey; substring(3) drops Cmd, so
		// CmdMove's art is BTNMove.blp.
		for (final String[] command : new String[][] { { "CmdMove", "0,0", "Move", "M" }, { "CmdStop", "1,0", "Stop", "S" },
				{ "CmdHoldPos", "2,0", "Hold Position", "H" }, { "CmdAttack", "3,0", "Attack", "A" },
				{ "CmdPatrol", "0,1", "Patrol", "P" }, { "CmdRally", "3,1", "Set Rally Point", "Y" },
				{ "CmdCancel", "3,2", "Cancel", "512" }, { "CmdCancelTrain", "3,2", "Cancel", "512" } }) {
			func.append('[').append(command[0]).append("]\nArt=ReplaceableTextures\\CommandButtons\\BTN")
					.append(command[0].substring(3)).append(".blp\nButtonpos=").append(command[1]).append('\n');
			strings.append('[').append(command[0]).append("]\nTip=").append(command[2]).append("\nHotkey=")
					.append(command[3]).append('\n');
		}
		TestMaps.write(data, "Units\\CommandFunc.txt", func.toString());
		// The error texts that the training test expects.
		TestMaps.write(data, "Units\\CommandStrings.txt", strings + "[Errors]\nNoGold=Not enough gold.\nNoFood=Build more farms.\n");
	}

	/** The screen point of the unit, from the top left, as "x y". */
	private static String tapOn(final ZalsalixGdxMapScreen screen, final CUnit unit) {
		// 30 units above the ground, so the tap hits the unit's body.
		return tapAt(screen, unit.getX(), unit.getY(), 30);
	}

	/** The screen point of the place of the world, over the ground, from the top left, as "x y". */
	private static String tapAt(final ZalsalixGdxMapScreen screen, final float x, final float y, final float height) {
		// World to screen through the scene camera, at ground height plus height; y is then
		// flipped to count from the top of the 600 high screen.
		final Vector2 point = screen.getViewer().worldScene.camera.worldToScreen(new Vector2(),
				new Vector3(x, y, screen.getViewer().terrain.getGroundHeight(x, y) + height));
		return Math.round(point.x) + " " + (600 - Math.round(point.y));
	}

	/** Writes the commands to the input file and runs frames until they have played. */
	private void play(final ZalsalixGdxMapScreen screen, final String... lines) throws Exception {
		// Appends, so the lines already played stay in the file and the scripted input goes on
		// after them.
		Files.write(this.commands, (String.join("\n", lines) + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		// Renders the screen directly: 8 frames plus 4 per line, so one line gets 12.
		for (int frame = 0; frame < 8 + (lines.length * 4); frame++) {
			screen.render(0.05f);
		}
	}
}
