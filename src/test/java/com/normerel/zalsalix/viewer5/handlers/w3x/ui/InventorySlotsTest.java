/*
 * Runs a started test map headlessly at a 1280 by 720 size and checks the hero's inventory slots
 * through the screen's own mouse, key and touch entry points. The setup method swaps the Gdx
 * globals for a null GL, mock input and mock graphics before start() builds the map, so the order
 * matters. start() writes the game tables and a script, starts the viewer, and wraps the order
 * executor in a proxy that records every call in orders. Each test acts on the screen, advances
 * frames with run, then compares ordersGiven() and the simulation's inventory. restore disposes
 * the screen and puts the saved globals back.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.normerel.zalsalix.TestMaps;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.ZalsalixGdxMapScreenTest;
import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.PointerEvent;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchSettings;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.ItemUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

/**
 * The hero's inventory on a started map, on the game's 1280 by 720 screen: the script gives the
 * local player's paladin a horn of two charges, used by its taunt, and a ring that is not used, and
 * selects it; a person moves, drops, gives and uses them with the mouse, a finger and the slot keys.
 */
public class InventorySlotsTest {
	/**
	 * The size the mock graphics report; slotPoint and pointOf flip y with HEIGHT, so it must
	 * equal getHeight.
	 */
	private static final int WIDTH = 1280;
	private static final int HEIGHT = 720;
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The Gdx globals found before the test, kept here so restore can put them back.
	 */
	private GL20 gl;
	private Graphics graphics;
	private Application app;
	private com.badlogic.gdx.Files files;
	private Input input;
	/** What takes the device's input. */
	private InputProcessor processor;
	/** The orders that reached the order listener, by name and arguments. */
	private final List<String> orders = new ArrayList<>();
	private ZalsalixGdxMapScreen screen;
	private MeleeUI ui;
	/**
	 * start takes the simulation's units 0 and 1 as hero and friend, and inventory slots 0 and 1
	 * as horn and ring.
	 */
	private CUnit hero;
	private CUnit friend;
	private CItem horn;
	private CItem ring;

	@Before
	public void headless() throws Exception {
		// Natives are loaded before any Gdx object that needs them is made.
		GdxNativesLoader.load();
		this.gl = Gdx.gl;
		this.graphics = Gdx.graphics;
		this.app = Gdx.app;
		this.input = Gdx.input;
		this.files = Gdx.files;
		// All three GL globals share one null context, so rendering runs without a device.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = new NullGL().gl;
		Gdx.app = NullGL.application();
		Gdx.files = new HeadlessFiles();
		// Each test stores into its own temporary folder, which the TemporaryFolder rule deletes
		// afterwards.
		StorageRoot.set(this.temp.newFolder("storage"));
		// The processor returned is this.processor, which stays null until the touch part of a
		// test sets it to the screen.
		Gdx.input = new MockInput() {
			@Override
			public InputProcessor getInputProcessor() {
				return InventorySlotsTest.this.processor;
			}
		};
		// A fixed size and a delta of 0.05 seconds, the same step that run passes to render.
		Gdx.graphics = new MockGraphics() {
			@Override
			public int getWidth() {
				return WIDTH;
			}

			@Override
			public int getHeight() {
				return HEIGHT;
			}

			@Override
			public float getDeltaTime() {
				return 0.05f;
			}
		};
		// start runs only after every global is replaced, because the viewer and screen read them.
		start();
	}

	@After
	public void restore() {
		// The screen is disposed while the null GL is still installed.
		this.screen.dispose();
		StorageRoot.set(null);
		Gdx.files = this.files;
		// All three GL globals are cleared first, then gl and gl20 take the saved context.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = null;
		Gdx.gl = Gdx.gl20 = this.gl;
		Gdx.graphics = this.graphics;
		Gdx.app = this.app;
		Gdx.input = this.input;
	}

	/**
	 * Both items show in their slots, which a script reads as the item buttons' origin frames: the
	 * horn's icon, name and description, its two charges, and that it is used; the ring's, not used;
	 * the other slots show nothing. Hovered, a slot tells its item's name and description.
	 */
	@Test
	public void theHeroShowsItsItemsInItsSlots() {
		// The script's SelectUnit call makes the hero the selected unit.
		assertEquals(this.hero, this.ui.selectedUnit.getSimulationUnit());
		final CommandCardIcon hornSlot = (CommandCardIcon) this.ui.getOriginFrame(MeleeUIOriginFrames.ITEM_BUTTON, 0);
		final CommandCardIcon ringSlot = (CommandCardIcon) this.ui.getOriginFrame(MeleeUIOriginFrames.ITEM_BUTTON, 1);
		final ItemUI hornUI = this.ui.war3MapViewer.getAbilityDataUI().getItemUI(War3ID.fromString("tauh"));
		assertNotNull(hornSlot.getTexture());
		assertSame(hornUI.getIconUI().getIcon(), hornSlot.getTexture());
		assertEquals("Horn of Taunting", hornSlot.getToolTip());
		assertEquals("Draws the enemies near.", hornSlot.getUberTip());
		// The charge count text comes from the uses column of tauh, which is 2.
		assertEquals("2", ((StringFrame) this.ui.rootFrame.getFrameByName("InventoryButton_0NumberText", 0)).getText());
		assertTrue(hornSlot.isUsable());
		assertSame(this.ui.war3MapViewer.getAbilityDataUI().getItemUI(War3ID.fromString("rde1")).getIconUI().getIcon(),
				ringSlot.getTexture());
		assertNotNull(ringSlot.getTexture());
		assertEquals("Ring of Protection", ringSlot.getToolTip());
		assertFalse(ringSlot.isUsable());
		// AInv's DataA1 of 6 gives six slots, so slots 2 to 5 must be empty.
		for (int slot = 2; slot < 6; slot++) {
			final CommandCardIcon empty = (CommandCardIcon) this.ui.getOriginFrame(MeleeUIOriginFrames.ITEM_BUTTON, slot);
			assertNull(empty.getTexture());
			assertNull(empty.getToolTip());
		}
		final int[] ring = slotPoint(1);
		// The mouse hovers over the ring, and two frames let the tooltip appear.
		this.screen.mouseMoved(ring[0], ring[1]);
		run(2);
		assertTrue(this.ui.tooltipFrame.isVisible());
		assertEquals("Ring of Protection", ((StringFrame) this.ui.rootFrame.getFrameByName("SmashToolTipText", 0)).getText());
	}

	/**
	 * A right click on the horn's slot picks it up and one on slot 3 moves it there; a finger drawn
	 * from the ring's slot to slot 3 puts the ring there, the horn taking its place. A right click on
	 * an empty slot orders nothing.
	 */
	@Test
	public void aRightClickOrAFingerMovesAnItemToAnotherSlot() {
		// Slot 5 is empty, so a right click picks up nothing and gives no order.
		rightClick(slotPoint(5));
		assertFalse(this.ui.isCarryingItem());
		assertEquals(List.of(), ordersGiven());

		rightClick(slotPoint(0));
		assertTrue(this.ui.isCarryingItem());
		rightClick(slotPoint(3));
		// Only the target order is kept; its last word is the horn's handle as the target.
		assertEquals(List.of("issueTargetOrder " + this.hero.getHandleId() + " 852005 " + this.horn.getHandleId()),
				ordersGiven());
		run(2);
		assertFalse(this.ui.isCarryingItem());
		assertNull(inventory().getItemInSlot(0));
		assertSame(this.horn, inventory().getItemInSlot(3));
		// inventoryIcons is indexed [slot / 2][slot % 2], so slot 3 is [1][1] and slot 0 is
		// [0][0].
		assertEquals("Horn of Taunting", this.ui.inventoryIcons[1][1].getToolTip());
		assertNull(this.ui.inventoryIcons[0][0].getToolTip());

		// The router's events reach the screen through Gdx.input.getInputProcessor, so the
		// processor must be set here.
		this.processor = this.screen;
		// The clock is an array so the lambda can read it while the loop advances it, starting at
		// 1000 and moving 40 per event.
		final long[] clock = { 1000 };
		TouchInputRouter.install(new TouchInputRouter(TouchSettings.defaults(1, ControlScheme.TOUCH), () -> clock[0],
				false));
		try {
			this.orders.clear();
			final int[] from = slotPoint(1);
			final int[] to = slotPoint(3);
			// Seven events: step 0 is DOWN at the ring's slot, steps 1 to 5 are MOVE, each a fifth
			// of the way, and step 6 is UP at slot 3. For example, step 3 gives along = 0.6 and
			// step 6 gives 1.
			for (int step = 0; step <= 6; step++) {
				final PointerEvent.Action action = step == 0 ? PointerEvent.Action.DOWN
						: step == 6 ? PointerEvent.Action.UP : PointerEvent.Action.MOVE;
				final float along = Math.min(step, 5) / 5f;
				TouchInputRouter.installedRouter().post(new PointerEvent(0, PointerEvent.Tool.FINGER, action,
						from[0] + ((to[0] - from[0]) * along), from[1] + ((to[1] - from[1]) * along), 0, 1, 8, 0,
						clock[0]));
				clock[0] += 40;
				// Each event is drained and then rendered, so it is handled in its own frame.
				TouchInputRouter.drainInstalled();
				this.screen.render(0.05f);
			}
			run(4);
		}
		finally {
			// The router is removed even when an assertion fails, so it cannot leak into the next
			// test.
			TouchInputRouter.install(null);
		}
		assertEquals(List.of("issueTargetOrder " + this.hero.getHandleId() + " 852005 " + this.ring.getHandleId()),
				ordersGiven());
		assertSame(this.ring, inventory().getItemInSlot(3));
		// The horn, which sat in slot 3, takes the ring's old slot 1.
		assertSame(this.horn, inventory().getItemInSlot(1));
	}

	/**
	 * The horn, carried and let go on the ground, is dropped there; the ring, carried and let go on
	 * the player's other paladin, is given to it.
	 */
	@Test
	public void aCarriedItemIsDroppedOnTheGroundOrGivenToAUnit() {
		rightClick(slotPoint(0));
		// The horn is let go on the ground point (-384, -256).
		click(pointOf(-384, -256, 0));
		assertEquals(List.of("issueDropItemAtPointOrder " + this.hero.getHandleId() + " 852001"), ordersGiven());
		assertFalse(this.ui.isCarryingItem());
		// Forty frames of 0.05 seconds give the hero two seconds to walk there and drop the horn.
		run(40);
		assertNull(this.horn.getContainedUnit());
		// The dropped item may land up to 32 world units from the point clicked.
		assertEquals(-384, this.horn.getX(), 32);
		assertEquals(-256, this.horn.getY(), 32);
		assertNull(this.ui.inventoryIcons[0][0].getToolTip());

		this.orders.clear();
		rightClick(slotPoint(1));
		// The click aims 30 units above the ground at the friend, so it hits the unit rather than
		// the ground.
		click(pointOf(this.friend.getX(), this.friend.getY(), 30));
		assertEquals(List.of("issueDropItemAtTargetOrder " + this.hero.getHandleId() + " 852001"), ordersGiven());
		run(40);
		assertSame(this.friend, this.ring.getContainedUnit());
		assertNull(inventory().getItemInSlot(1));
	}

	/**
	 * The slot key of the horn uses it, which spends a charge; a tap on its slot uses the last one,
	 * and the perishable horn goes. The ring's key orders nothing.
	 */
	@Test
	public void aSlotKeyOrATapUsesAUsableItemOnly() {
		// The key for slot 0 is NUMPAD_7, and NUMPAD_8 is the key for slot 1.
		this.screen.keyDown(Keys.NUMPAD_7);
		this.screen.keyUp(Keys.NUMPAD_7);
		assertEquals(List.of("issueImmediateOrder " + this.hero.getHandleId() + " 852008"), ordersGiven());
		run(10);
		// One use spends one of the horn's two charges.
		assertEquals(1, this.horn.getCharges());
		// The last charge is spent, and perishable set to 1 removes the horn from its slot.
		click(slotPoint(0));
		run(10);
		assertNull(inventory().getItemInSlot(0));
		this.orders.clear();
		this.screen.keyDown(Keys.NUMPAD_8);
		this.screen.keyUp(Keys.NUMPAD_8);
		// usable is 0 for rde1, so its key orders nothing.
		assertEquals(List.of(), ordersGiven());
	}

	private CAbilityInventory inventory() {
		return this.hero.getInventoryData();
	}

	/**
	 * Maps\Test with the game's tables of two paladins that hold six items, the horn and the ring;
	 * its script makes the paladins, gives the first the horn and the ring and selects it. The
	 * orders of the interface go to the game through a listener that notes them.
	 */
	private void start() throws Exception {
		final Path data = this.temp.getRoot().toPath().resolve("data");
		TestMaps.gameData(data);
		// The paladin carries AInv in its ability list, which gives it the inventory.
		TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
				new String[] { "unitID", "HP", "spd", "collision", "movetp", "isbldg", "pathTex", "race", "sight",
						"abilList", "file" },
				new String[] { "Hpal", "650", "270", "32", "foot", "0", "", "human", "1800", "AInv", "Units\\Paladin" }));
		TestMaps.write(data, "Units\\Paladin.mdx", TestMaps.emptyModel());
		TestMaps.write(data, "Units\\Paladin_portrait.mdx", TestMaps.emptyModel());
		TestMaps.write(data, "Units\\HumanUnitStrings.txt", "[Hpal]\nName=Paladin\nPropernames=Aldric\n");
		// AInv has six slots; AIta is an alias of the Atau code and is the ability that the horn's
		// abilList names.
		TestMaps.write(data, "Units\\AbilityData.slk", TestMaps.slk(new String[] { "alias", "code", "DataA1" },
				new String[] { "AInv", "AInv", "6" }, new String[] { "AIta", "Atau", "3" }));
		// tauh is usable, has 2 uses and is perishable; rde1 is not usable and has no abilities.
		TestMaps.write(data, "Units\\ItemData.slk", TestMaps.slk(
				new String[] { "itemID", "HP", "usable", "uses", "perishable", "abilList" },
				new String[] { "tauh", "75", "1", "2", "1", "AIta" }, new String[] { "rde1", "75", "0", "0", "0", "" }));
		TestMaps.write(data, "Units\\ItemFunc.txt",
				"[tauh]\nArt=ReplaceableTextures\\CommandButtons\\BTNHorn.tga\n"
						+ "[rde1]\nArt=ReplaceableTextures\\CommandButtons\\BTNRing.tga\n");
		TestMaps.write(data, "Units\\ItemStrings.txt", "[tauh]\nName=Horn of Taunting\nDescription=Draws the enemies near.\n"
				+ "[rde1]\nName=Ring of Protection\nDescription=Armor.\n");
		TestMaps.write(data, "ReplaceableTextures\\CommandButtons\\BTNHorn.tga", TestMaps.tga(4, 4));
		TestMaps.write(data, "ReplaceableTextures\\CommandButtons\\BTNRing.tga", TestMaps.tga(4, 4));
		TestMaps.map(data, TestMaps.doo(0), TestMaps.doo(0).i(0, 0), "type item extends widget",
				"native UnitAddItemById takes unit whichUnit, integer itemId returns item",
				"native SelectUnit takes unit whichUnit, boolean flag returns nothing", "globals",
				"    unit udg_hero = null", "endglobals", "function main takes nothing returns nothing",
				"    set udg_hero = CreateUnit(Player(0), 'Hpal', -128, 0, 0)",
				"    call CreateUnit(Player(0), 'Hpal', 256, 0, 0)", "    call UnitAddItemById(udg_hero, 'tauh')",
				"    call UnitAddItemById(udg_hero, 'rde1')", "    call SelectUnit(udg_hero, true)", "endfunction");
		final War3MapViewer viewer = ZalsalixGdxMapScreenTest.start(data);
		// The executor carries out orders for player 0 in the simulation.
		final CPlayerUnitOrderListener executor = new CPlayerUnitOrderExecutor(viewer.simulation, 0);
		final CPlayerUnitOrderListener listener = (CPlayerUnitOrderListener) Proxy.newProxyInstance(
				CPlayerUnitOrderListener.class.getClassLoader(), new Class<?>[] { CPlayerUnitOrderListener.class },
				(proxy, method, args) -> {
					// Each call is noted as the method name plus Arrays.deepToString of its
					// arguments, then forwarded, so orders still take effect.
					this.orders.add(method.getName() + (args == null ? "" : " " + Arrays.deepToString(args)));
					return method.invoke(executor, args);
				});
		this.screen = ZalsalixGdxMapScreenTest.screen(viewer, listener);
		this.ui = this.screen.getMeleeUI();
		// Four frames let the script run and the interface show the selection before the items are
		// read.
		run(4);
		this.hero = viewer.simulation.getUnits().get(0);
		this.friend = viewer.simulation.getUnits().get(1);
		this.horn = inventory().getItemInSlot(0);
		this.ring = inventory().getItemInSlot(1);
		// Orders given during start are discarded, so each test sees only its own.
		this.orders.clear();
	}

	/** The orders given, as the listener's method, the unit and the order, and the target for a target order. */
	private List<String> ordersGiven() {
		final List<String> given = new ArrayList<>();
		for (final String order : this.orders) {
			// Brackets and commas are removed, then the string is split on spaces. For example,
			// "issueTargetOrder [a, b, c, d]" becomes the words issueTargetOrder, a, b, c, d,
			// which are kept as "issueTargetOrder a c d".
			final String[] words = order.replaceAll("[\\[\\],]", "").split(" ");
			// Calls whose names do not begin with issue are dropped; the second argument is always
			// skipped.
			if (words[0].startsWith("issue")) {
				given.add(words[0] + " " + words[1] + " " + words[3]
						+ ("issueTargetOrder".equals(words[0]) ? " " + words[4] : ""));
			}
		}
		return given;
	}

	private void run(final int frames) {
		for (int frame = 0; frame < frames; frame++) {
			this.screen.render(0.05f);
		}
	}

	/**
	 * Right button down and up at one point, then one frame so the interface reacts.
	 */
	private void rightClick(final int[] at) {
		this.screen.touchDown(at[0], at[1], 0, Buttons.RIGHT);
		this.screen.touchUp(at[0], at[1], 0, Buttons.RIGHT);
		run(1);
	}

	private void click(final int[] at) {
		// The mouse is moved first so the hover state matches the point clicked.
		this.screen.mouseMoved(at[0], at[1]);
		this.screen.touchDown(at[0], at[1], 0, Buttons.LEFT);
		this.screen.touchUp(at[0], at[1], 0, Buttons.LEFT);
		run(1);
	}

	/** The middle of the inventory slot on the screen, from the top left. */
	private int[] slotPoint(final int slot) {
		// The slot's centre in interface coordinates is projected to screen pixels.
		final Rectangle bounds = this.ui.inventoryIcons[slot / 2][slot % 2].getRenderBounds();
		final Vector2 middle = this.ui.uiViewport
				.project(new Vector2(bounds.x + (bounds.width / 2), bounds.y + (bounds.height / 2)));
		// The projection counts y from the bottom, so it is flipped: a middle.y of 100 becomes
		// 620.
		return new int[] { Math.round(middle.x), HEIGHT - Math.round(middle.y) };
	}

	/** The place of the world, above the ground, on the screen from the top left. */
	private int[] pointOf(final float x, final float y, final float height) {
		final War3MapViewer viewer = this.screen.getViewer();
		// The ground height at (x, y) plus the given height is projected through the world camera,
		// and y is flipped the same way as in slotPoint.
		final Vector2 point = viewer.worldScene.camera.worldToScreen(new Vector2(),
				new Vector3(x, y, viewer.terrain.getGroundHeight(x, y) + height));
		return new int[] { Math.round(point.x), HEIGHT - Math.round(point.y) };
	}
}
