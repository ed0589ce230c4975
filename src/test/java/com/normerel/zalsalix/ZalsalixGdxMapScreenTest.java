/*
 * Checks the map screen end to end without a window or GPU. It does this by loading a small test
 * map from a temporary data folder and stepping the game frame by frame. headless() swaps libGDX's
 * global GL, application, files and graphics for a GL that draws nothing, and it points the game's
 * storage root at the test folder; restore() puts them back after each test. Each test writes any
 * extra data files through extraData, then calls load(). load() builds the game data and the map,
 * runs the config script and loads the map for player 0. Then screen() sets up the interface and
 * lets every game turn run, and the test calls render(0.05f) and checks the simulation, the viewer
 * or the GL calls.
 */
package com.normerel.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Application;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.TestMaps.Bytes;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.networking.GameTurnManager;
import com.normerel.zalsalix.networking.ZalsalixClient;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.harvest.CAbilityHarvest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.InterpolationType;
import com.zalribex.rms.parsers.mdlx.MdlxCamera;
import com.zalribex.rms.parsers.mdlx.MdlxGeoset;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;
import com.zalribex.rms.parsers.mdlx.MdlxMaterial;
import com.zalribex.rms.parsers.mdlx.MdlxModel;
import com.zalribex.rms.parsers.mdlx.MdlxSequence;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatArrayTimeline;

/**
 * The fields hold the libGDX globals as they were before each test, because the tests replace them
 * for the whole JVM.
 */
public class ZalsalixGdxMapScreenTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * gl, gl30, graphics, app and files are filled only by headless() and read only by restore().
	 */
	private GL20 gl;
	private GL30 gl30;
	private Graphics graphics;
	private Application app;
	private com.badlogic.gdx.Files files;
	/** Files that a test adds to the game's data, or null. */
	private IOConsumer extraData;

	/**
	 * A consumer whose accept may throw IOException, so the data-writing lambdas can call Files
	 * methods directly.
	 */
	private interface IOConsumer {
		void accept(Path data) throws IOException;
	}

	/** Frames of one game step each, on a GL that draws nothing. */
	@Before
	public void headless() throws IOException {
		// Loads libGDX's native libraries, which classes with native parts need even though no
		// backend is started.
		GdxNativesLoader.load();
		// Saves the globals before any of them is overwritten, so restore() gets the originals and
		// not the stubs.
		this.gl = Gdx.gl;
		this.gl30 = Gdx.gl30;
		this.graphics = Gdx.graphics;
		this.app = Gdx.app;
		// One NullGL serves gl, gl20 and gl30, so code that reaches for any of them lands on the
		// same GL that draws nothing.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = new NullGL().gl;
		Gdx.app = NullGL.application();
		// The game's options and saves are local files, here in the test's folder.
		this.files = Gdx.files;
		// Files resolve through a headless file system, so Gdx.files.absolute and similar calls
		// work without a window.
		Gdx.files = new HeadlessFiles();
		// A fresh "storage" subfolder of the test's temporary folder, which JUnit deletes after
		// the test.
		StorageRoot.set(this.temp.newFolder("storage"));
		// Both the smoothed and the raw delta report 50 ms, the same value every test passes to
		// render, so time read either way agrees with the frames.
		Gdx.graphics = new MockGraphics() {
			@Override
			public float getDeltaTime() {
				return 0.05f;
			}

			@Override
			public float getRawDeltaTime() {
				return 0.05f;
			}
		};
	}

	@After
	public void restore() {
		// The storage root is cleared so no later code writes into this test's folder once it is
		// deleted.
		StorageRoot.set(null);
		Gdx.files = this.files;
		// gl20 gets the saved gl back, not a value of its own, since headless() saved only gl and
		// gl30.
		Gdx.gl = Gdx.gl20 = this.gl;
		Gdx.gl30 = this.gl30;
		Gdx.graphics = this.graphics;
		Gdx.app = this.app;
	}

	/**
	 * A two-player map starts: its config script gives the players their races and start
	 * locations, the simulation holds the placed units and the tree with their types' life at their
	 * places and the unit that the main script makes; the screen steps the game, and a footman
	 * ordered to move walks.
	 */
	@Test
	public void mapStartsWithItsUnitsAndTheGameRuns() throws Exception {
		// Three placed units; the list checked below shows that they keep the written owner, x and
		// y.
		final Bytes units = TestMaps.doo(3);
		TestMaps.unit(units, "hfoo", 0, -256, -256, 0);
		TestMaps.unit(units, "ogru", 3, 256, 256, 0);
		TestMaps.unit(units, "ngol", 27, 0, 512, 12500);
		// A tree doodad at x -512, y 320; the bytes after the id follow the doodad file layout
		// that TestMaps writes.
		final Bytes doodads = TestMaps.doo(1).id("LTlt").i(0).f(-512, 320, 0, 0, 1, 1, 1);
		doodads.id("LTlt").b(2, 100).i(-1, 0, 1).i(0, 0);
		// The config function sets two players and two teams with start locations 0 at (-512,
		// -512) and 1 at (512, 512), given to players 0 and 3; main makes a fourth unit into the
		// global udg_made.
		final War3MapViewer viewer = load(units, doodads, "globals", "    unit udg_made = null", "endglobals",
				"function config takes nothing returns nothing", "    call SetPlayers(2)", "    call SetTeams(2)",
				"    call DefineStartLocation(0, -512, -512)", "    call DefineStartLocation(1, 512, 512)",
				"    call SetPlayerStartLocation(Player(0), 0)", "    call SetPlayerStartLocation(Player(3), 1)",
				"    call SetPlayerRacePreference(Player(0), RACE_PREF_HUMAN)",
				"    call SetPlayerRacePreference(Player(3), RACE_PREF_ORC)",
				"    call SetPlayerController(Player(0), MAP_CONTROL_USER)", "endfunction",
				"function main takes nothing returns nothing",
				"    set udg_made = CreateUnit(Player(3), 'hfoo', 400, 300, 0)", "endfunction");
		// The screen makes the interface, then the map's main runs.
		final ZalsalixGdxMapScreen screen = screen(viewer);
		final CSimulation simulation = viewer.simulation;
		// Player 0's race, read back from the race manager, follows its RACE_PREF_HUMAN preference
		// from config.
		assertEquals("human", ZalsalixConstants.RACE_MANAGER.get(simulation.getPlayer(0).getRace()).getKey().toLowerCase());
		// Player 3 was given start location 1, so its x is 512.
		assertEquals(512, simulation.getPlayer(3).getStartLocation()[0], 0);
		final List<String> placed = new ArrayList<>();
		CUnit footman = null;
		// Each unit becomes "type owner x y life" with the numbers truncated to int, so the whole
		// list compares in one assertion.
		for (final CUnit unit : simulation.getUnits()) {
			placed.add(unit.getTypeId().asStringValue() + " " + unit.getPlayerIndex() + " " + (int) unit.getX() + " "
					+ (int) unit.getY() + " " + (int) unit.getLife());
			// Only player 0's footman is kept, not the one main made for player 3.
			if ((unit.getPlayerIndex() == 0) && "hfoo".equals(unit.getTypeId().asStringValue())) {
				footman = unit;
			}
		}
		// The map's units are shown by render peers.
		for (int i = 0; i < 3; i++) {
			assertNotNull(viewer.getRenderPeer(simulation.getUnits().get(i)));
		}
		// The placed units come first in file order, then the one main made. A written 0 comes
		// back as the type's life, 420 or 700, while the 12500 written for ngol stays as its life.
		assertEquals(List.of("hfoo 0 -256 -256 420", "ogru 3 256 256 700", "ngol 27 0 512 12500", "hfoo 3 400 300 420"),
				placed);
		final CDestructable tree = simulation.getDestructables().get(0);
		assertEquals(50, tree.getLife(), 0);
		assertEquals(-512, tree.getX(), 0);

		// The footman at (-256, -256) gets order id 851986 toward (-256, 256), a path of 512 up
		// along y; order returns true when the order is taken.
		assertTrue(footman.order(simulation, 851986, new AbilityPointTarget(-256, 256)));
		// screen() allows every turn, so each render below advances exactly one tick: 40 frames
		// make startTick + 40.
		final int startTick = simulation.getGameTurnTick();
		for (int frame = 0; frame < 40; frame++) {
			screen.render(0.05f);
		}
		assertEquals(startTick + 40, simulation.getGameTurnTick());
		// A y above 0 means the footman has passed the middle of its 512-long path from -256.
		assertTrue(footman.getY() > 0);
		// The render peer follows the simulated position, so after stepping its x equals the
		// unit's.
		assertEquals(footman.getX(), viewer.getRenderPeer(footman).getX(), 0);
		screen.dispose();
	}

	/** A farm that the map placed blocks the cells of its pathing image; a footman sent through it walks around. */
	@Test
	public void placedStructureBlocksItsPathingImage() throws Exception {
		// A farm at the origin and a footman at (-320, 0), both player 0's.
		final Bytes units = TestMaps.doo(2);
		TestMaps.unit(units, "hhou", 0, 0, 0, 0);
		TestMaps.unit(units, "hfoo", 0, -320, 0, 0);
		// The second file is the doodad file with no doodads, written by TestMaps.
		final War3MapViewer viewer = load(units, TestMaps.doo(0).i(0, 0), "function main takes nothing returns nothing",
				"endfunction");
		final CSimulation simulation = viewer.simulation;
		final CUnit farm = simulation.getUnits().get(0);
		final CUnit footman = simulation.getUnits().get(1);
		final PathingGrid pathing = simulation.getPathingGrid();
		// 4 by 4 cells of 32 around the farm: the inside is blocked, a cell beside it is not.
		assertFalse(pathing.isPathable(farm.getX() + 48, farm.getY() + 48, PathingGrid.MovementType.FOOT));
		assertFalse(pathing.isPathable(farm.getX() - 48, farm.getY() - 48, PathingGrid.MovementType.FOOT));
		assertTrue(pathing.isPathable(farm.getX() + 80, farm.getY(), PathingGrid.MovementType.FOOT));
		// The grid checks above need no screen: the farm's pathing is stamped during load.
		final ZalsalixGdxMapScreen screen = screen(viewer);
		// The target (320, 0) lies straight through the farm from the footman's start.
		assertTrue(footman.order(simulation, 851986, new AbilityPointTarget(320, 0)));
		for (int frame = 0; frame < 100; frame++) {
			screen.render(0.05f);
			// On every frame the footman must stay out of the 128 by 128 square around the farm,
			// that is, not both |dx| and |dy| below 64.
			assertFalse((Math.abs(footman.getX() - farm.getX()) < 64) && (Math.abs(footman.getY() - farm.getY()) < 64));
		}
		// After 100 frames it has got round and reached the target within 1.
		assertEquals(320, footman.getX(), 1);
		assertEquals(0, footman.getY(), 1);
		screen.dispose();
	}

	/** Standing units hold the cells of their footprints: a footman sent through a row of them walks around it. */
	@Test
	public void standingUnitsBlockTheirFootprints() throws Exception {
		final Bytes units = TestMaps.doo(4);
		TestMaps.unit(units, "hfoo", 0, -320, 0, 0);
		// Three ogres of player 3 in a column at x 0 and y -64, 0 and 64.
		for (int y = -64; y <= 64; y += 64) {
			TestMaps.unit(units, "ogru", 3, 0, y, 0);
		}
		final War3MapViewer viewer = load(units, TestMaps.doo(0).i(0, 0), "function main takes nothing returns nothing",
				"endfunction");
		final CUnit footman = viewer.simulation.getUnits().get(0);
		final ZalsalixGdxMapScreen screen = screen(viewer);
		assertTrue(footman.order(viewer.simulation, 851986, new AbilityPointTarget(320, 0)));
		for (int frame = 0; frame < 100; frame++) {
			screen.render(0.05f);
			// The forbidden box, |x| < 32 and |y| < 96, is the column of ogres with 32 added
			// beyond the outer ones at ±64.
			assertFalse((Math.abs(footman.getX()) < 32) && (Math.abs(footman.getY()) < 96));
		}
		assertEquals(320, footman.getX(), 1);
		assertEquals(0, footman.getY(), 1);
		screen.dispose();
	}

	/**
	 * A building's blight ability spreads blight about it, a step each second, over the ground and
	 * its pathing cells up to the ability's area; a tree that it reaches shows its blighted texture.
	 */
	@Test
	public void aBlightAbilitySpreadsBlightThatBlightsTheTreesItReaches() throws Exception {
		// The undead building unpl lists the ability Abgl, with Area1 384 and Cool1 1. The tree
		// type names texture slot 31 and the file Trees\Ashen.
		this.extraData = data -> {
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "collision", "isbldg", "race", "abilList" },
					new String[] { "unpl", "2000", "72", "1", "undead", "Abgl" }));
			TestMaps.write(data, "Units\\AbilityData.slk", TestMaps.slk(
					new String[] { "alias", "code", "DataA1", "DataB1", "Area1", "Cool1" },
					new String[] { "Abgl", "Abgl", "128", "1", "384", "1" }));
			TestMaps.write(data, "Units\\DestructableData.slk", TestMaps.slk(
					new String[] { "DestructableID", "HP", "targType", "file", "texID", "texFile" },
					new String[] { "LTlt", "50", "tree", "Doodads\\Tree", "31", "Trees\\Ashen" }));
			// The tree's model is the one-triangle model from triangle().
			TestMaps.write(data, "Doodads\\Tree.mdx", triangle());
		};
		final Bytes units = TestMaps.doo(1);
		TestMaps.unit(units, "unpl", 0, 0, 0, 0);
		// The tree stands at (256, 0), on the corner that the blight reaches only after more
		// steps.
		final Bytes doodads = TestMaps.doo(1).id("LTlt").i(0).f(256, 0, 0, 0, 1, 1, 1);
		doodads.id("LTlt").b(2, 100).i(-1, 0, 1).i(0, 0);
		final War3MapViewer viewer = load(units, doodads, "function main takes nothing returns nothing", "endfunction");
		final CDestructable tree = viewer.simulation.getDestructables().get(0);
		final ZalsalixGdxMapScreen screen = screen(viewer);
		// After the first frame the corner at 128 is blighted but the one at 256 is not yet.
		screen.render(0.05f);
		assertTrue(viewer.terrain.getCorner(128, 0).getBlight() != 0);
		assertEquals(0, viewer.terrain.getCorner(256, 0).getBlight());
		// 60 frames of 50 ms are three seconds of game time, enough for the blight to reach 256.
		for (int frame = 0; frame < 60; frame++) {
			screen.render(0.05f);
		}
		assertTrue(viewer.terrain.getCorner(256, 0).getBlight() != 0);
		// The terrain pathing cell at (300, 16) is flagged BLIGHTED as well as the ground corners.
		assertTrue(PathingGrid.PathingFlags.isPathingFlag(viewer.simulation.getPathingGrid().getTerrainPathing(300, 16),
				PathingGrid.PathingFlags.BLIGHTED));
		// The corner at 512 lies beyond the 384 area and stays clean.
		assertEquals(0, viewer.terrain.getCorner(512, 0).getBlight());
		assertTrue(tree.isBlighted());
		// The blighted texture is the type's texture file with "Blight" added, so Trees\Ashen
		// becomes Trees\AshenBlight.blp in slot 31.
		assertEquals(viewer.load("Trees\\AshenBlight.blp", null, null),
				viewer.getRenderPeer(tree).instance.replaceableTextures.get(31));
		screen.dispose();
	}

	/** Blight erased in part leaves the pathing of a tile blighted while a corner of it keeps its blight. */
	@Test
	public void erasingPartOfTheBlightKeepsThePathingOfTilesWithBlightedCorners() throws Exception {
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0), MAIN);
		// Blight is set out to 256 around the origin, then cleared out to 128. Corner 128 is
		// cleared but corner 256 keeps its blight, so the pathing at x 200, in the tile between
		// them, stays blighted.
		viewer.setBlight(0, 0, 256, true);
		viewer.setBlight(0, 0, 128, false);
		assertEquals(0, viewer.terrain.getCorner(128, 0).getBlight());
		assertTrue(viewer.terrain.getCorner(256, 0).getBlight() != 0);
		assertTrue(PathingGrid.PathingFlags.isPathingFlag(viewer.simulation.getPathingGrid().getTerrainPathing(200, 16),
				PathingGrid.PathingFlags.BLIGHTED));
	}

	/** A trackable that the main script makes shows its model, and a point of the screen on the model picks it. */
	@Test
	public void aScriptsTrackableIsPickedUnderItsModel() throws Exception {
		this.extraData = data -> {
			// common.j is extended with the trackable type and its native, so the main script that
			// calls CreateTrackable compiles.
			final Path common = data.resolve("Scripts/common.j");
			Files.writeString(common, Files.readString(common) + "type trackable extends agent\n"
					+ "native CreateTrackable takes string trackableModelPath, real x, real y, real facing returns trackable\n");
			TestMaps.write(data, "Doodads\\Box.mdx", triangle());
		};
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0),
				"function main takes nothing returns nothing",
				"    call CreateTrackable(\"Doodads\\\\Box.mdx\", 300, 0, 0)", "endfunction");
		final ZalsalixGdxMapScreen screen = screen(viewer);
		screen.render(0.05f);
		// The viewport is set to 1280 by 720 and the camera updated, so worldToScreen and
		// rayPickTrackable use the same projection.
		viewer.worldScene.camera.viewport(0, 0, 1280, 720);
		viewer.worldScene.camera.update();
		// The triangle spans x 0 to 50 and z 0 to 50 in the plane y 0; moved to x 300, (310, 0,
		// 10) lies inside it, while (400, 0, 10) is 100 from its origin and outside.
		final Vector2 onModel = viewer.worldScene.camera.worldToScreen(new Vector2(), new Vector3(310, 0, 10));
		final Vector2 beside = viewer.worldScene.camera.worldToScreen(new Vector2(), new Vector3(400, 0, 10));
		assertEquals(viewer.simulation.getTrackables().get(0), viewer.rayPickTrackable(onModel.x, onModel.y));
		assertEquals(null, viewer.rayPickTrackable(beside.x, beside.y));
		screen.dispose();
	}

	/**
	 * Each frame draws the ground (a placeholder for its missing tile set), the models of the
	 * units, buildings and trees, and the footman's shadow; the enemy farm the footman saw stays
	 * drawn as its fog ghost once the footman is gone, while the farm itself is hidden.
	 */
	@Test
	public void framesDrawTheWorldItsShadowsAndFogGhosts() throws Exception {
		final NullGL nullGL = new NullGL();
		final List<String> draws = new ArrayList<>();
		final int[] bound = new int[2];
		// A GL30 proxy records each draw call with the texture bound on unit 0 at that moment, and
		// passes every call on to a NullGL.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = (GL30) Proxy.newProxyInstance(GL30.class.getClassLoader(),
				new Class<?>[] { GL30.class }, (proxy, method, args) -> {
					if ("glActiveTexture".equals(method.getName())) {
						// The active unit is kept as an index by subtracting GL_TEXTURE0, so unit
						// 0 reads as 0.
						bound[0] = (Integer) args[0] - GL20.GL_TEXTURE0;
					}
					else if ("glBindTexture".equals(method.getName()) && (bound[0] == 0)) {
						// Only bindings made while unit 0 is active are recorded; args[1] is the
						// texture handle.
						bound[1] = (Integer) args[1];
					}
					else if (method.getName().startsWith("glDraw")) {
						draws.add(method.getName() + " " + bound[1]);
					}
					// Every call, drawn or not, is forwarded, so NullGL's return values reach the
					// caller unchanged.
					return method.invoke(nullGL.gl, args);
				});
		this.extraData = data -> {
			// The footman has a "Shadow" shadow of 100 by 100 and sight 1000; the enemy farm has
			// sight 0, so only the footman reveals it.
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "spd", "collision", "movetp", "isbldg", "pathTex", "race", "file",
							"unitShadow", "shadowW", "shadowH", "sight" },
					new String[] { "hfoo", "420", "270", "16", "foot", "0", "", "human", "Units\\Footman", "Shadow",
							"100", "100", "1000" },
					new String[] { "hhou", "500", "0", "72", "", "1", "", "human", "Units\\Farm", "", "", "", "0" }));
			TestMaps.write(data, "Units\\DestructableData.slk", TestMaps.slk(
					new String[] { "DestructableID", "HP", "targType", "file" },
					new String[] { "LTlt", "50", "tree", "Doodads\\Tree" }));
			// Tile Ldrt maps to the directory TerrainArt and the file Dirt, which the test checks
			// as TerrainArt\Dirt.blp.
			TestMaps.write(data, "TerrainArt\\Terrain.slk", TestMaps.slk(new String[] { "tileID", "dir", "file" },
					new String[] { "Ldrt", "TerrainArt", "Dirt" }));
			for (final String model : new String[] { "Units\\Footman.mdx", "Units\\Farm.mdx", "Doodads\\Tree.mdx" }) {
				TestMaps.write(data, model, triangle());
			}
		};
		final Bytes units = TestMaps.doo(2);
		TestMaps.unit(units, "hfoo", 0, -256, -256, 0);
		TestMaps.unit(units, "hhou", 3, 256, 256, 0);
		final Bytes doodads = TestMaps.doo(1).id("LTlt").i(0).f(-512, 320, 0, 0, 1, 1, 1);
		doodads.id("LTlt").b(2, 100).i(-1, 0, 1).i(0, 0);
		final War3MapViewer viewer = load(units, doodads, "function main takes nothing returns nothing", "endfunction");
		final ZalsalixGdxMapScreen screen = screen(viewer);
		final CUnit footman = viewer.simulation.getUnits().get(0);
		final CUnit farm = viewer.simulation.getUnits().get(1);
		// Three frames pass before recording, and draws is cleared before the frame that is
		// counted.
		for (int frame = 0; frame < 3; frame++) {
			screen.render(0.05f);
		}
		// The log names textures by GL handle, so the ground and shadow textures are looked up
		// through the viewer for theirs.
		final int ground = ((Texture) viewer.load("TerrainArt\\Dirt.blp", null, null)).getGlHandle();
		final int shadow = ((Texture) viewer.load("ReplaceableTextures\\Shadows\\Shadow.blp", null, null)).getGlHandle();
		draws.clear();
		screen.render(0.05f);
		assertTrue(draws.contains("glDrawArrays " + ground));
		assertTrue(draws.contains("glDrawArrays " + shadow));
		// Footman, farm and tree each use the one-triangle model, so one glDrawElements each makes
		// three.
		assertEquals(3, draws.stream().filter(draw -> draw.startsWith("glDrawElements")).count());
		assertTrue(viewer.getRenderPeer(farm).instance.rendered);

		// Removing the footman removes the only sight of player 3's farm, so after ten frames the
		// farm falls back to its fog ghost.
		viewer.simulation.removeUnit(footman);
		for (int frame = 0; frame < 10; frame++) {
			screen.render(0.05f);
		}
		// The ghost is the world-scene instance with emittersSuppressed set; it is drawn while the
		// farm's own instance is not.
		final ModelInstance ghost = viewer.worldScene.instances.stream()
				.filter(instance -> ((MdxComplexInstance) instance).emittersSuppressed).findFirst().orElse(null);
		assertNotNull(ghost);
		assertTrue(ghost.rendered);
		assertFalse(viewer.getRenderPeer(farm).instance.rendered);
		screen.dispose();
	}

	/** A model of one triangle, drawn with one layer. */
	static byte[] triangle() {
		// One material with one default layer, and one geoset whose three vertices run 50 along x
		// and 50 along z from the origin.
		final MdlxModel model = new MdlxModel();
		final MdlxMaterial material = new MdlxMaterial();
		material.layers.add(new MdlxLayer());
		model.materials.add(material);
		final MdlxGeoset geoset = new MdlxGeoset();
		geoset.vertices = new float[] { 0, 0, 0, 50, 0, 0, 0, 0, 50 };
		geoset.faces = new int[] { 0, 1, 2 };
		model.geosets.add(geoset);
		// saveMdx returns a buffer; the bytes from its position to its limit are copied into an
		// array of exactly that size.
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		return bytes;
	}

	/**
	 * A map scripted in Lua starts as a JASS map does: its config sets the players in the lobby,
	 * and its main, on the game's first step, makes two units that then stand in the simulation.
	 */
	@Test
	public void luaMapStartsWithTheUnitsOfItsMain() throws Exception {
		// The folder is built directly, not through load, because the script must be renamed from
		// war3map.j to war3map.lua before start reads the map.
		final Path data = this.temp.getRoot().toPath();
		TestMaps.gameData(data);
		TestMaps.map(data, TestMaps.doo(0), TestMaps.doo(0).i(0, 0), "function config()", "  SetPlayers(2)",
				"  SetTeams(2)", "  DefineStartLocation(1, 512, 512)", "  SetPlayerStartLocation(Player(3), 1)",
				"  SetPlayerRacePreference(Player(3), RACE_PREF_ORC)", "end", "function main()",
				"  CreateUnit(Player(0), FourCC('hfoo'), -256, -256, 0)",
				"  CreateUnit(Player(3), FourCC('ogru'), 256, 256, 90)", "end");
		Files.move(data.resolve("Maps/Test/war3map.j"), data.resolve("Maps/Test/war3map.lua"));
		final War3MapViewer viewer = start(data);
		// The player count of 2 comes from SetPlayers in config, which start ran before any screen
		// exists.
		assertEquals(2, viewer.getMapConfig().getPlayerCount());
		final ZalsalixGdxMapScreen screen = screen(viewer);
		// One frame runs main, so the two units exist only after it.
		screen.render(0.05f);
		final CSimulation simulation = viewer.simulation;
		assertEquals(512, simulation.getPlayer(3).getStartLocation()[0], 0);
		assertEquals("orc", ZalsalixConstants.RACE_MANAGER.get(simulation.getPlayer(3).getRace()).getKey().toLowerCase());
		final List<String> made = new ArrayList<>();
		for (final CUnit unit : simulation.getUnits()) {
			made.add(unit.getTypeId().asStringValue() + " " + unit.getPlayerIndex() + " " + (int) unit.getX() + " "
					+ (int) unit.getY() + " " + (int) unit.getLife());
		}
		assertEquals(List.of("hfoo 0 -256 -256 420", "ogru 3 256 256 700"), made);
		screen.dispose();
	}

	/**
	 * A cinematic model of the map plays in the world: its camera's track moves the view, and the
	 * cinematic ends with its last shot.
	 */
	@Test
	public void aCinematicCameraMovesTheViewAlongItsTrack() throws Exception {
		final MdlxModel model = new MdlxModel();
		final MdlxSequence shot = new MdlxSequence();
		shot.name = "Shot1";
		// The shot plays from 0 to 1000 ms.
		shot.interval = new long[] { 0, 1000 };
		model.sequences.add(shot);
		final MdlxCamera camera = new MdlxCamera();
		camera.name = "Camera1";
		camera.position = new float[] { 0, -500, 200 };
		camera.fieldOfView = 0.8f;
		camera.nearClippingPlane = 10;
		camera.farClippingPlane = 5000;
		// A linear translation track on the camera moves it from 0 to 1000 in x over the same 1000
		// ms.
		final MdlxFloatArrayTimeline track = new MdlxFloatArrayTimeline(3);
		track.name = AnimationMap.KCTR.getWar3id();
		track.interpolationType = InterpolationType.LINEAR;
		track.frames = new long[] { 0, 1000 };
		track.values = new float[][] { { 0, 0, 0 }, { 1000, 0, 0 } };
		camera.timelines.add(track);
		model.cameras.add(camera);
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		this.extraData = data -> TestMaps.write(data, "Cinematic\\Flight.mdx", bytes);
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0),
				"function main takes nothing returns nothing", "endfunction");
		final ZalsalixGdxMapScreen screen = screen(viewer);
		// The cinematic is placed at x 100, so the camera's x is 100 plus the track's offset.
		viewer.playModelCinematicAtPosition("Cinematic\\Flight.mdx", 100, 0, 0, 0);
		screen.render(0.05f);
		// After one frame the track offset is still near 0, so the camera's x is about 100.
		assertEquals(100, viewer.worldScene.camera.location.x, 1);
		for (int frame = 0; frame < 10; frame++) {
			screen.render(0.05f);
		}
		// Ten frames of 50 ms later the camera has flown half of its track.
		assertEquals(600, viewer.worldScene.camera.location.x, 60);
		assertEquals(-500, viewer.worldScene.camera.location.y, 1);
		assertEquals(1, viewer.getModelCinematicShotCount());
		// 15 more frames bring the time to about 1300 ms, past the 1000 ms interval, so no shot is
		// left.
		for (int frame = 0; frame < 15; frame++) {
			screen.render(0.05f);
		}
		assertEquals(0, viewer.getModelCinematicShotCount());
		screen.dispose();
	}

	/** A cinematic model without a camera, played over the game, is framed at a field of view of 70 degrees. */
	@Test
	public void aCinematicWithoutACameraIsFramedAtSeventyDegrees() throws Exception {
		final MdlxModel model = new MdlxModel();
		final MdlxSequence shot = new MdlxSequence();
		// The sequence has no name, and the model has no camera.
		shot.interval = new long[] { 0, 1000 };
		model.sequences.add(shot);
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		this.extraData = data -> TestMaps.write(data, "Cinematic\\Still.mdx", bytes);
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0), MAIN);
		final ZalsalixGdxMapScreen screen = screen(viewer);
		viewer.playModelCinematic("Cinematic\\Still.mdx");
		screen.render(0.05f);
		// getFov is in radians, so 70 degrees is compared as Math.toRadians(70).
		assertEquals(Math.toRadians(70), viewer.worldScene.camera.getFov(), 1e-4);
		screen.dispose();
	}

	/** A unit whose type plays with an animation word stands from the start in the sequence of that word. */
	@Test
	public void aUnitStandsInTheSequenceOfItsTypesAnimationWord() throws Exception {
		final MdlxModel model = new MdlxModel();
		// Sequence 0 is "Stand" and sequence 1 is "Stand Alternate".
		for (final String name : new String[] { "Stand", "Stand Alternate" }) {
			final MdlxSequence sequence = new MdlxSequence();
			sequence.name = name;
			sequence.interval = new long[] { 0, 1000 };
			model.sequences.add(sequence);
		}
		final ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		this.extraData = data -> {
			// The bear type's animProps "alternate" selects "Stand Alternate", index 1.
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "race", "file", "animProps" },
					new String[] { "hbea", "500", "human", "Units\\Bear", "alternate" }));
			TestMaps.write(data, "Units\\Bear.mdx", bytes);
		};
		final Bytes units = TestMaps.doo(1);
		TestMaps.unit(units, "hbea", 0, 0, 0, 0);
		final War3MapViewer viewer = load(units, TestMaps.doo(0).i(0, 0), MAIN);
		// No screen is made: the render peer and its sequence are set during load.
		final MdxComplexInstance instance = viewer.getRenderPeer(viewer.simulation.getUnits().get(0)).instance;
		assertEquals(1, instance.sequence);
	}

	/** An archer's arrow is a model in the world from its shot until it hits the footman. */
	@Test
	public void aMissileIsDrawnUntilItHits() throws Exception {
		this.extraData = data -> {
			// The archer earc has a missile weapon with range 700, cooldown 10 and damage 1
			// against ground enemies. The footman has no weapon, so only the archer acts.
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "spd", "collision", "movetp", "race", "file", "sight", "weapsOn",
							"weapTp1", "Missileart", "Missilespeed", "rangeN1", "cool1", "dmgpt1", "dmgplus1",
							"targs1" },
					new String[] { "earc", "300", "0", "16", "foot", "nightelf", "Units\\Footman", "1000", "1",
							"missile", "Missile\\Arrow.mdl", "300", "700", "10", "0.1", "1", "ground,enemies" },
					new String[] { "hfoo", "420", "0", "16", "foot", "human", "Units\\Footman", "1000", "0", "", "",
							"", "", "", "", "", "" }));
			TestMaps.write(data, "Units\\Footman.mdx", triangle());
			TestMaps.write(data, "Missile\\Arrow.mdx", triangle());
		};
		final Bytes units = TestMaps.doo(2);
		TestMaps.unit(units, "earc", 0, -300, 0, 0);
		TestMaps.unit(units, "hfoo", 3, 300, 0, 0);
		final War3MapViewer viewer = load(units, TestMaps.doo(0).i(0, 0), "function main takes nothing returns nothing",
				"endfunction");
		final ZalsalixGdxMapScreen screen = screen(viewer);
		final CUnit archer = viewer.simulation.getUnits().get(0);
		final CUnit footman = viewer.simulation.getUnits().get(1);
		// The archer at x -300 gets order id 851983 with the footman at x 300 as its target.
		assertTrue(archer.order(viewer.simulation, 851983, footman));
		MdxComplexInstance arrow = null;
		// Up to 20 frames are searched for a world instance whose model url starts with "Missile".
		for (int frame = 0; (frame < 20) && (arrow == null); frame++) {
			screen.render(0.05f);
			arrow = viewer.worldScene.instances.stream()
					.map(instance -> (MdxComplexInstance) instance)
					.filter(instance -> instance.model.fetchUrl.startsWith("Missile")).findFirst().orElse(null);
		}
		assertNotNull(arrow);
		// One frame after the arrow appears it is drawn and has moved past the archer's x of -300.
		screen.render(0.05f);
		assertTrue(arrow.rendered);
		final float flown = arrow.localLocation.x;
		assertTrue(flown > -300);
		final float life = footman.getLife();
		// The loop ends when the arrow's scene is null, which is how its removal from the world
		// shows.
		for (int frame = 0; (frame < 60) && (arrow.scene != null); frame++) {
			screen.render(0.05f);
		}
		// The arrow leaves the world as it hits.
		assertNull(arrow.scene);
		// The footman's life drops by the weapon's 1, within 0.5.
		assertEquals(life - 1, footman.getLife(), 0.5f);
		screen.dispose();
	}

	/**
	 * A game saved and loaded into the map again shows the loaded units by their render peers; a
	 * unit whose model is not in the data comes back too, with the gold and the time, and an item
	 * with its one shadow.
	 */
	@Test
	public void aLoadedSaveShowsItsUnits() throws Exception {
		this.extraData = data -> {
			// hpea has an empty model file, and the item ratc has an empty file as well. MiscData
			// gives the item shadow's texture, size and offset.
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(new String[] { "unitID", "HP", "file" },
					new String[] { "hfoo", "420", "Units\\Footman" }, new String[] { "hpea", "220", "" }));
			TestMaps.write(data, "Units\\Footman.mdx", triangle());
			TestMaps.write(data, "Units\\ItemData.slk",
					TestMaps.slk(new String[] { "itemID", "file" }, new String[] { "ratc", "" }));
			TestMaps.write(data, "Units\\MiscData.txt",
					"[Misc]\nItemShadowFile=ItemShadow.blp\nItemShadowSize=64,64\nItemShadowOffset=32,32\n");
		};
		final Bytes units = TestMaps.doo(3);
		TestMaps.unit(units, "hfoo", 0, -256, -256, 0);
		TestMaps.unit(units, "hpea", 0, 256, -256, 0);
		// ratc is written with the units but comes back as an item, so the map holds two units and
		// one item.
		TestMaps.unit(units, "ratc", 0, 0, 256, 0);
		final War3MapViewer game = load(units, TestMaps.doo(0).i(0, 0), MAIN);
		final ZalsalixGdxMapScreen screen = screen(game);
		game.simulation.getPlayer(0).setGold(345);
		for (int frame = 0; frame < 10; frame++) {
			screen.render(0.05f);
		}
		// The screen is disposed before saving, and the tick after ten frames is kept to compare
		// after loading.
		screen.dispose();
		final int tick = game.simulation.getGameTurnTick();
		assertTrue(tick > 0);
		// The save records the map by this name, Maps\Test, which the loaded viewer reads from the
		// same folder.
		game.setMapFileName("Maps\\Test");
		final FileHandle file = Gdx.files.absolute(this.temp.getRoot().getPath() + "/Test.w3z");
		assertTrue(SavedGame.save(game, file));
		// Background writes finish before the file is read back.
		CSaveStorage.finishBackgroundWrites();
		// extraData has already written the folder, so start is called directly and not through
		// load.
		final War3MapViewer loaded = start(this.temp.getRoot().toPath());
		// The fresh viewer gets a set-up screen, as the first viewer had, before the save is
		// loaded into it.
		screen(loaded).dispose();
		SavedGame.load(loaded, file, entry -> {
		});
		// Only the footman and the peasant are units; the item is counted in itemToRenderPeer.
		assertEquals(2, loaded.simulation.getUnits().size());
		assertNotNull(loaded.getRenderPeer(loaded.simulation.getUnits().get(0)));
		assertEquals(1, loaded.itemToRenderPeer.size());
		// The one item adds one splat to the ItemShadow.blp splat model.
		assertEquals(1, loaded.terrain.getSplatModel("ItemShadow.blp").getSplats().size());
		assertEquals(345, loaded.simulation.getPlayer(0).getGold());
		assertEquals(tick, loaded.simulation.getGameTurnTick());
	}

	/** A replay shown in the vision of a player is seen as that player sees it, not as the local one. */
	@Test
	public void aReplayInAPlayersVisionIsSeenAsThatPlayer() throws Exception {
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0), MAIN);
		// Without replay vision the local player 0 is the viewed one.
		assertTrue(viewer.isViewedPlayer(0));
		viewer.setReplayVision(3, true);
		assertTrue(viewer.isViewedPlayer(3));
		assertFalse(viewer.isViewedPlayer(0));
	}

	/** A sound that the script stacks at two places is heard from the one nearer to where the camera looks. */
	@Test
	public void aStackedSoundIsHeardFromItsPlaceNearestTheView() throws Exception {
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0), MAIN);
		final float[] heard = new float[2];
		// The proxy sound records the first two float arguments of whichever method the viewer
		// calls on it.
		final CSound sound = (CSound) Proxy.newProxyInstance(CSound.class.getClassLoader(),
				new Class<?>[] { CSound.class }, (proxy, method, args) -> {
					heard[0] = (Float) args[0];
					heard[1] = (Float) args[1];
					return null;
				});
		// The same sound is registered at (-500, 300) and (500, 300).
		viewer.getStackedSounds().register(sound, false, -500, 300);
		viewer.getStackedSounds().register(sound, false, 500, 300);
		final Vector3 up = new Vector3(0, 0, 1);
		// With the camera looking at (600, 300), the place at x 500 is nearer, so update plays it
		// from there.
		viewer.worldScene.camera.moveToAndFace(new Vector3(600, -400, 800), new Vector3(600, 300, 0), up);
		viewer.update();
		assertEquals(500, heard[0], 0);
		// With the camera looking at (-600, 300) the sound moves to -500, still at y 300.
		viewer.worldScene.camera.moveToAndFace(new Vector3(-600, -400, 800), new Vector3(-600, 300, 0), up);
		viewer.update();
		assertEquals(-500, heard[0], 0);
		assertEquals(300, heard[1], 0);
	}

	/** A flyer flies over the heights that a tall destructable raises for flyers; a walker stays on the ground. */
	@Test
	public void aFlyerFliesOverTheHeightsOfATallDestructable() throws Exception {
		this.extraData = data -> {
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "spd", "collision", "movetp", "race" },
					new String[] { "hfoo", "420", "270", "16", "foot", "human" },
					new String[] { "hgry", "600", "350", "16", "fly", "human" }));
			// The tree type has flyH 300 and a 4x4 pathing texture. It stands at (-512, 320), the
			// gryphon's place, while the footman is 256 to its right.
			TestMaps.write(data, "Units\\DestructableData.slk", TestMaps.slk(
					new String[] { "DestructableID", "HP", "targType", "flyH", "pathTex" },
					new String[] { "LTlt", "50", "tree", "300", "PathTextures\\4x4Default.tga" }));
		};
		final Bytes units = TestMaps.doo(2);
		TestMaps.unit(units, "hfoo", 0, -256, 320, 0);
		TestMaps.unit(units, "hgry", 0, -512, 320, 0);
		final Bytes doodads = TestMaps.doo(1).id("LTlt").i(0).f(-512, 320, 0, 0, 1, 1, 1);
		doodads.id("LTlt").b(2, 100).i(-1, 0, 1).i(0, 0);
		final War3MapViewer viewer = load(units, doodads, MAIN);
		final CUnit footman = viewer.simulation.getUnits().get(0);
		final CUnit gryphon = viewer.simulation.getUnits().get(1);
		// getFlyHeightBase is raised above 100 for the flyer over the tree and is 0 for the
		// walker.
		final float raised = viewer.getFlyHeightBase(gryphon, -512, 320);
		assertTrue(raised > 100);
		assertEquals(0, viewer.getFlyHeightBase(footman, -512, 320), 0);
		viewer.update();
		// After update the gryphon's render peer is drawn at that base plus the unit's own fly
		// height.
		assertEquals(raised + gryphon.getFlyHeight(), viewer.getRenderPeer(gryphon).getZ(), 0.01f);
	}

	/** The in-game interface is made from the frame templates that the map's load read ahead, not from its TOC files again. */
	@Test
	public void theInterfaceIsMadeFromTheFrameTemplatesReadAhead() throws Exception {
		final War3MapViewer viewer = load(TestMaps.doo(0), TestMaps.doo(0).i(0, 0), MAIN);
		// The templates read during load are fetched first; then FrameDef.toc is deleted, so any
		// new read of it would fail.
		final FrameTemplateEnvironment templates = viewer.awaitFrameTemplates();
		Files.delete(this.temp.getRoot().toPath().resolve("UI/FrameDef/FrameDef.toc"));
		final ZalsalixGdxMapScreen screen = screen(viewer);
		// The screen's root frame holds the very object read during load, not a copy.
		assertSame(templates, screen.getMeleeUI().getRootFrame().getTemplates());
		screen.dispose();
	}

	/** A worker that the map's script gives to a computer player goes to mine at the gold mine. */
	@Test
	public void aWorkerThatTheScriptGivesToAComputerGoesToMine() throws Exception {
		this.extraData = data -> {
			// hpea is of type peon with harvest ability Ahar; ngol is a building with Agld and
			// 12500 life.
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "spd", "collision", "movetp", "isbldg", "type", "abilList" },
					new String[] { "hpea", "220", "270", "16", "foot", "0", "peon", "Ahar" },
					new String[] { "ngol", "12500", "0", "96", "", "1", "", "Agld" }));
			TestMaps.write(data, "Units\\AbilityData.slk", TestMaps.slk(
					new String[] { "alias", "code", "DataA1", "DataB1", "DataC1" },
					new String[] { "Ahar", "Ahar", "1", "10", "10" }, new String[] { "Agld", "Agld", "12500", "1", "1" }));
			// common.j gains the SetUnitOwner native so the main script compiles.
			final Path common = data.resolve("Scripts/common.j");
			Files.writeString(common, Files.readString(common)
					+ "native SetUnitOwner takes unit whichUnit, player whichPlayer, boolean changeColor returns nothing\n");
		};
		final Bytes units = TestMaps.doo(1);
		TestMaps.unit(units, "ngol", 27, 0, 512, 12500);
		// Config gives player 3 the controller ConvertMapControl(1). Main makes a peasant for
		// player 0 and hands it to player 3.
		final War3MapViewer viewer = load(units, TestMaps.doo(0).i(0, 0),
				"function config takes nothing returns nothing",
				"    call SetPlayerController(Player(3), ConvertMapControl(1))", "endfunction",
				"function main takes nothing returns nothing",
				"    call SetUnitOwner(CreateUnit(Player(0), 'hpea', -256, -256, 0), Player(3), true)", "endfunction");
		final ZalsalixGdxMapScreen screen = screen(viewer);
		// Index 0 is the placed gold mine and index 1 is the peasant that main made.
		final CUnit worker = viewer.simulation.getUnits().get(1);
		// Once the screen is set up, the worker already has the harvest order, with the mine as
		// its target.
		assertEquals(CAbilityHarvest.ORDER_HARVEST, worker.getCurrentOrder().getOrderId());
		assertSame(viewer.simulation.getUnits().get(0),
				worker.getFirstAbilityOfType(CAbilityHarvest.class).getLastHarvestTarget());
		screen.dispose();
	}

	/**
	 * Turns of a game host that come together are each taken in at their own tick: a footman that
	 * the fourth turn orders to move has no order until that turn's tick.
	 */
	@Test
	public void aGameHostsTurnsThatComeTogetherRunEachAtItsOwnTick() throws Exception {
		final Bytes units = TestMaps.doo(1);
		TestMaps.unit(units, "hfoo", 0, -256, -256, 0);
		final War3MapViewer viewer = load(units, TestMaps.doo(0).i(0, 0), MAIN);
		final ZalsalixGdxMapScreen screen = screen(viewer);
		final CUnit footman = viewer.simulation.getUnits().get(0);
		// The encoded command is point order 851986 to (256, -256) for the footman's move ability,
		// as bytes to put in a turn packet.
		final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();
		encoder.issuePointOrder(footman.getHandleId(), footman.getFirstAbilityOfType(CAbilityMove.class).getHandleId(),
				851986, 256f, -256f, false);
		final byte[] move = encoder.take();
		// A loopback UDP socket on a port the system picks acts as the host.
		try (DatagramSocket host = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			final ZalsalixClient client = new ZalsalixClient(InetAddress.getLoopbackAddress(), host.getLocalPort(),
					viewer, 1, new int[] { 0 });
			// The client's join is sent and received first, so the host has the client's address
			// to send turns to.
			client.getWriter().joinGame();
			client.getWriter().send();
			final DatagramPacket join = new DatagramPacket(new byte[64], 64);
			host.receive(join);
			final int start = viewer.simulation.getGameTurnTick();
			// Four turn packets each begin with their tick, start to start + 3; only the last
			// carries an int 0, the command's length as a short, and the command.
			for (int n = start; n < start + 4; n++) {
				final ByteBuffer turn = ByteBuffer.allocate(64).putInt(n);
				if (n == start + 3) {
					turn.putInt(0).putShort((short) move.length).put(move);
				}
				// Only the bytes written are sent, since turn.position() is used as the length.
				host.send(new DatagramPacket(turn.array(), turn.position(), join.getSocketAddress()));
			}
			// The receive thread starts after all four packets are sent, so they arrive together.
			client.startThread();
			// The four turns are all in before the game steps.
			Thread.sleep(300);
			// At each of the four steps the footman has no order before its render; the order
			// arrives only with the fourth turn's tick.
			for (int tick = start; tick < start + 4; tick++) {
				assertNull("no order at step " + tick, footman.getCurrentOrder());
				screen.render(0.05f);
			}
			assertEquals(start + 4, viewer.simulation.getGameTurnTick());
			assertEquals(851986, footman.getCurrentOrder().getOrderId());
		}
		screen.dispose();
	}

	/**
	 * A main function with an empty body, for maps whose script does nothing.
	 */
	private static final String[] MAIN = { "function main takes nothing returns nothing", "endfunction" };

	/** The game's data and Maps\\Test, its config script run on the lobby, loaded for player 0. */
	private War3MapViewer load(final Bytes units, final Bytes doodads, final String... script) throws Exception {
		// The temporary folder's root is the data folder; TestMaps writes the game data and then
		// the map into it.
		final Path data = this.temp.getRoot().toPath();
		TestMaps.gameData(data);
		TestMaps.map(data, units, doodads, script);
		// extraData runs last, after the base data and the map, so it can read and extend what
		// they wrote, such as Scripts/common.j.
		if (this.extraData != null) {
			this.extraData.accept(data);
		}
		return start(data);
	}

	/** Maps\\Test of the data folder, its config script run on the lobby, loaded for player 0. */
	public static War3MapViewer start(final Path data) throws Exception {
		// The map is read from the folder and its information sets the player layout. The config
		// script is loaded with the JASS file list and must load without a script error before
		// config() runs it.
		final FolderDataSource dataSource = new FolderDataSource(data);
		final War3Map map = War3MapViewer.beginLoadingMap(dataSource, "Maps\\Test");
		final War3MapW3i w3i = map.readMapInformation();
		final War3MapConfig config = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
		config.applyPlayerLayout(w3i);
		final Jass2.ConfigEnvironment configScript = Jass2.loadConfig(map, null, null, null, config,
				ZalsalixConstants.JASS_FILE_LIST);
		assertEquals(null, configScript.getScriptError());
		configScript.config();
		// The viewer starts with GameTurnManager.PAUSED until a screen gives it a turn manager.
		final War3MapViewer viewer = new War3MapViewer(dataSource, new ZalsalixGdxMultiScreenGame(), config,
				GameTurnManager.PAUSED);
		final War3MapViewer.MapLoader loader = viewer.createMapLoader(map, w3i, 0);
		int slices = 0;
		// processFor works for up to 1,000,000,000 ns a call and returns true once loading is
		// done; slices counts the unfinished calls.
		while (!loader.processFor(1_000_000_000L)) {
			slices++;
		}
		// Loading must finish in fewer than 100 slices and report a completion ratio of 1.
		assertTrue(slices < 100);
		assertEquals(1, loader.getCompletionRatio(), 0);
		return viewer;
	}

	/** The map screen, set up, with every turn of the game free to run. */
	public static ZalsalixGdxMapScreen screen(final War3MapViewer viewer) {
		// No order listener is passed.
		return screen(viewer, null);
	}

	/** The map screen, set up with the order listener, with every turn of the game free to run. */
	public static ZalsalixGdxMapScreen screen(final War3MapViewer viewer, final CPlayerUnitOrderListener orderListener) {
		final ZalsalixGdxMapScreen screen = new ZalsalixGdxMapScreen(viewer, null, null, orderListener);
		// setUpNext is called until isSetUp is true, so the whole setup is done before the screen
		// is returned.
		while (!screen.isSetUp()) {
			screen.setUpNext();
		}
		// Reporting Integer.MAX_VALUE as the latest completed turn puts every tick within reach;
		// turnCompleted and framesSkipped do nothing.
		viewer.setGameTurnManager(new GameTurnManager() {
			@Override
			public void turnCompleted(final int turnNumber) {
			}

			@Override
			public void framesSkipped(final float skippedSeconds) {
			}

			@Override
			public int getLatestCompletedTurn() {
				return Integer.MAX_VALUE;
			}
		});
		return screen;
	}
}
