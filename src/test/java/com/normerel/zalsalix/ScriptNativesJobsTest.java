/*
 * Runs small map scripts on a game with no window and checks what each script does to the
 * simulation, the camera, the sounds, the effects and the interface. Each test calls start, which
 * writes game data and a map holding the given script into a temporary folder. start also extends
 * common.j with the declarations those scripts use, then starts a War3MapViewer. The test makes a
 * screen over that viewer, renders frames of 0.05 s, and reads the script's globals or the
 * viewer's state. headless swaps libGDX's statics for mocks before each test, and restore puts
 * them back afterwards and forgets loaded game caches, so no test sees another's state. The
 * helpers below the tests read globals by name, play keys and clicks, and walk the visible frames
 * for their texts.
 */
package com.normerel.zalsalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.normerel.interpreter.ast.value.visitor.ObjectJassValueVisitor;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundFilename;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundFromLabel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.value.visitor.BooleanJassValueVisitor;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.camera.GameCameraManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/** The script natives of the campaign, the camera, the interface, sounds and effects, on a started map. */
public class ScriptNativesJobsTest {
	/**
	 * Gives each test fresh folders for its game data and its storage, which JUnit deletes once
	 * the test ends.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * The libGDX statics as they were before the test, which restore puts back so that later tests
	 * in the same JVM get them again.
	 */
	private GL20 gl;
	private GL30 gl30;
	private Graphics graphics;
	private Application app;
	private com.badlogic.gdx.Files files;
	private com.badlogic.gdx.Input input;

	/**
	 * Runs before each test: it saves libGDX's statics into the fields above, then points them at
	 * a mock input, NullGL, mock graphics and local files.
	 */
	@Before
	public void headless() throws IOException {
		// Loads libGDX's native libraries before any of its classes below is used.
		GdxNativesLoader.load();
		this.gl = Gdx.gl;
		this.gl30 = Gdx.gl30;
		this.graphics = Gdx.graphics;
		this.app = Gdx.app;
		this.files = Gdx.files;
		this.input = Gdx.input;
		Gdx.input = new com.badlogic.gdx.backends.headless.mock.input.MockInput();
		// Chained assignment: gl, gl20 and gl30 all get the same NullGL instance's gl object.
		Gdx.gl = Gdx.gl20 = Gdx.gl30 = new NullGL().gl;
		Gdx.app = NullGL.application();
		// The profile's files (the game caches among them) are local files, in the test's folder.
		Gdx.files = new HeadlessFiles();
		// Game caches saved by SaveGameCache go under this folder, so a cache saved in one test
		// cannot be read in another.
		StorageRoot.set(this.temp.newFolder("storage"));
		// The screen is 800 by 600; the click at (100, 150) in the frames test is derived from
		// these sizes.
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
				// Matches the 0.05 s that every render call in this file passes.
				return 0.05f;
			}
		};
	}

	/**
	 * Runs after each test, even a failed one, and undoes headless in the same order of statics.
	 */
	@After
	public void restore() {
		// Drops the caches held in memory; without this, a later InitGameCache could find a cache
		// from an earlier test instead of reading the disk.
		CGameCache.forgetLoaded();
		// Unsets the storage folder, whose files the TemporaryFolder rule deletes anyway.
		StorageRoot.set(null);
		Gdx.files = this.files;
		Gdx.gl = Gdx.gl20 = this.gl;
		Gdx.gl30 = this.gl30;
		Gdx.graphics = this.graphics;
		Gdx.app = this.app;
		Gdx.input = this.input;
	}

	/**
	 * A mission's script stores a number, a unit and a flag in a game cache and saves it; the next
	 * mission of the campaign, in a game of its own, reads them back and makes the unit again. The
	 * script's minimap icon shows on the minimap, and a trigger fires when a footman comes near the
	 * grunt.
	 */
	@Test
	public void campaignCacheCarriesOnAndTheMapsEventsFire() throws Exception {
		// One unit in the map's placement data: a footman at (0, -300).
		final TestMaps.Bytes units = TestMaps.doo(1);
		TestMaps.unit(units, "hfoo", 0, -300, 0, 0);
		final War3MapViewer first = start(units, "globals",
				"    integer udg_near = 0", "    boolean udg_saved = false", "endglobals",
				"function Near takes nothing returns nothing", "    set udg_near = udg_near + 1", "endfunction",
				"function main takes nothing returns nothing",
				"    local gamecache cache = InitGameCache(\"Campaign.w3v\")",
				"    local trigger near = CreateTrigger()",
				"    call StoreInteger(cache, \"Mission1\", \"gold\", 750)",
				"    call StoreBoolean(cache, \"Mission1\", \"won\", true)",
				"    call StoreUnit(cache, \"Mission1\", \"hero\", CreateUnit(Player(0), 'hfoo', 0, 0, 0))",
				"    set udg_saved = SaveGameCache(cache)",
				"    call CreateMinimapIcon(300, -200, 255, 0, 0, \"UI\\\\Minimap\\\\Boss.mdl\", ConvertFogState(2))",
				"    call TriggerRegisterUnitInRange(near, CreateUnit(Player(3), 'ogru', 512, 0, 0), 200, null)",
				"    call TriggerAddAction(near, function Near)", "endfunction");
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(first);
		final GlobalScope scope = first.simulation.getGlobalScope();
		assertEquals(1, first.getScriptMinimapIcons().size());
		final ScriptMinimapIcon icon = first.getScriptMinimapIcons().get(0);
		// The icon keeps the x that CreateMinimapIcon was given.
		assertEquals(300, icon.getX(), 0);
		// The red channel 255 is read back scaled to 0..1: 255 / 255 = 1.
		assertEquals(1, icon.getRed(), 0);
		// The placed footman at (0, -300) is the simulation's first unit; the script's footman and
		// grunt are created after it.
		final CUnit footman = first.simulation.getUnits().get(0);
		// Orders the footman, by an order id, to the grunt's point (512, 0); the call must accept
		// the order.
		assertTrue(footman.order(first.simulation, 851986, new AbilityPointTarget(512, 0)));
		// Up to 200 frames, that is 10 s of game time, stopping on the first frame after which the
		// trigger's action has counted.
		for (int frame = 0; (frame < 200) && (integer(scope, "udg_near") == 0); frame++) {
			screen.render(0.05f);
		}
		// It fires once as the footman comes within the range, not again while it stays there.
		for (int frame = 0; frame < 20; frame++) {
			screen.render(0.05f);
		}
		// After 20 more frames with the footman still in range, the count is still 1.
		assertEquals(1, integer(scope, "udg_near"));
		// The footman stopped within 300 of the grunt's point.
		assertTrue(footman.distance(512, 0) < 300);
		screen.dispose();

		// What was not saved is lost; the next mission reads the saved cache from the disk.
		CGameCache.forgetLoaded();
		// The second mission places no units, so the restored hero is the simulation's only unit,
		// at index 0.
		final War3MapViewer second = start(TestMaps.doo(0), "globals", "    integer udg_gold = 0",
				"    boolean udg_won = false", "    unit udg_hero = null", "endglobals",
				"function main takes nothing returns nothing",
				"    local gamecache cache = InitGameCache(\"Campaign.w3v\")",
				"    set udg_gold = GetStoredInteger(cache, \"Mission1\", \"gold\")",
				"    set udg_won = GetStoredBoolean(cache, \"Mission1\", \"won\")",
				"    set udg_hero = RestoreUnit(cache, \"Mission1\", \"hero\", Player(0), -300, 100, 0)", "endfunction");
		// Making the screen and disposing of it, with no frame rendered, is enough for main's
		// globals to be set, since they are read right after.
		ZalsalixGdxMapScreenTest.screen(second).dispose();
		final GlobalScope secondScope = second.simulation.getGlobalScope();
		// 750 and true come from the cache file saved by the first mission, because the copy in
		// memory was forgotten.
		assertEquals(750, integer(secondScope, "udg_gold"));
		assertTrue(secondScope.getGlobalById(secondScope.getGlobalIds().get("udg_won"))
				.visit(BooleanJassValueVisitor.getInstance()));
		final CUnit hero = second.simulation.getUnits().get(0);
		assertEquals("hfoo", hero.getTypeId().asStringValue());
		// RestoreUnit places the unit at the x it is given (-300), not where the stored unit stood
		// (0).
		assertEquals(-300, hero.getX(), 0.5f);
	}

	/**
	 * A script applies a camera setup of the map over a second: the view comes to its distance and
	 * point. Later it bounds the camera and pans it far beyond: the view stops at the bound.
	 */
	@Test
	public void scriptCameraPansAppliesSetupsAndKeepsInItsBounds() throws Exception {
		// Applies a setup over 1 s: distance 2200, angle of attack 320, rotation -30, z offset
		// -100, target (-200, 100). Later, at 2 s, it bounds the camera to a square from -400 to
		// 400 and pans toward (2000, 1500) over 0.5 s.
		final War3MapViewer viewer = start(TestMaps.doo(0), "function Later takes nothing returns nothing",
				"    call SetCameraBounds(-400, -400, 400, -400, 400, 400, -400, 400)",
				"    call PanCameraToTimed(2000, 1500, 0.5)", "endfunction",
				"function main takes nothing returns nothing", "    local camerasetup view = CreateCameraSetup()",
				"    call CameraSetupSetField(view, CAMERA_FIELD_TARGET_DISTANCE, 2200, 0)",
				"    call CameraSetupSetField(view, CAMERA_FIELD_ANGLE_OF_ATTACK, 320, 0)",
				"    call CameraSetupSetField(view, CAMERA_FIELD_ROTATION, -30, 0)",
				"    call CameraSetupSetField(view, CAMERA_FIELD_ZOFFSET, -100, 0)",
				"    call CameraSetupSetDestPosition(view, -200, 100, 0)",
				"    call CameraSetupApplyForceDuration(view, true, 1)",
				"    call TimerStart(CreateTimer(), 2, false, function Later)", "endfunction");
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(viewer);
		// The camera manager of the screen's melee interface is the camera that the script's
		// natives move.
		final GameCameraManager camera = screen.getMeleeUI().getCameraManager();
		// One frame starts the game; the ten that follow bring it to 0.55 s, about half of the
		// setup's 1 s.
		screen.render(0.05f);
		// Halfway through the second, the view is on its way.
		for (int frame = 0; frame < 10; frame++) {
			screen.render(0.05f);
		}
		// Halfway, the distance lies strictly between its start and 2200, and these bounds allow
		// for either side of it.
		assertTrue(camera.getField(CCameraField.TARGET_DISTANCE) > 1700);
		assertTrue(camera.getField(CCameraField.TARGET_DISTANCE) < 2150);
		// 15 more frames make 26 frames, 1.3 s, past the setup's second, so every field should be
		// at its setup value.
		for (int frame = 0; frame < 15; frame++) {
			screen.render(0.05f);
		}
		assertEquals(2200, camera.getField(CCameraField.TARGET_DISTANCE), 1);
		assertEquals(320, camera.getField(CCameraField.ANGLE_OF_ATTACK), 1);
		// A negative rotation and height keep their sign.
		assertEquals(-30, camera.getField(CCameraField.ROTATION), 1);
		assertEquals(-100, camera.getField(CCameraField.ZOFFSET), 1);
		// The camera target is at the setup's destination (-200, 100).
		assertEquals(-200, camera.target.x, 1);
		assertEquals(100, camera.target.y, 1);
		// 40 more frames make 66 frames, 3.3 s. The timer fires at 2 s and the pan of 0.5 s is
		// over by 2.5 s.
		for (int frame = 0; frame < 40; frame++) {
			screen.render(0.05f);
		}
		// The pan aims at (2000, 1500), but the bounds end at 400 on both axes, so x and y stop
		// there.
		assertEquals(400, camera.target.x, 1);
		assertEquals(400, camera.target.y, 1);
		screen.dispose();
	}

	/**
	 * A script plays a sound of a file and one of a sound label, each as long as its file; it makes
	 * a special effect at a point and one on a unit, which show until it destroys them, and a
	 * lightning between two points, which it moves.
	 */
	@Test
	public void scriptSoundsEffectsAndLightningsShowAndEnd() throws Exception {
		// Adds a sound file, a sound label, a lightning kind and a model to the game data before
		// the script runs.
		final War3MapViewer viewer = start(TestMaps.doo(0), data -> {
			// 8000 samples at 8000 a second make a file of exactly 1 s.
			TestMaps.write(data, "Sound\\Test.wav", wav(8000));
			// Row of the label Click: its file is its DirectoryBase joined to its FileNames, that
			// is Sound\Test.wav, the file written above.
			TestMaps.write(data, "UI\\SoundInfo\\UISounds.slk", TestMaps.slk(
					new String[] { "SoundName", "FileNames", "DirectoryBase" },
					new String[] { "Click", "Test.wav", "Sound\\" }));
			// Row of the lightning code CLPB that AddLightning names, with its texture, segment
			// length, width and color.
			TestMaps.write(data, "Splats\\LightningData.slk", TestMaps.slk(
					new String[] { "Name", "texFile", "AvgSegLen", "Width", "R", "G", "B", "A" },
					new String[] { "CLPB", "Textures\\Bolt.blp", "50", "10", "255", "255", "255", "255" }));
			// The one-triangle model that both special effects load.
			TestMaps.write(data, "Fx\\Boom.mdx", ZalsalixGdxMapScreenTest.triangle());
		}, "globals", "    sound udg_file = null", "    sound udg_label = null", "    effect udg_point = null",
				"    effect udg_attached = null", "    lightning udg_bolt = null", "endglobals",
				"function End takes nothing returns nothing", "    call DestroyEffect(udg_point)",
				"    call DestroyEffect(udg_attached)",
				"    call MoveLightning(udg_bolt, false, 0, 0, -300, 400)", "endfunction",
				"function main takes nothing returns nothing",
				"    set udg_file = CreateSound(\"Sound\\\\Test.wav\", false, false, false, 10, 10, \"\")",
				"    call StartSound(udg_file)",
				"    set udg_label = CreateSoundFromLabel(\"Click\", false, false, false, 10, 10)",
				"    call StartSound(udg_label)", "    set udg_point = AddSpecialEffect(\"Fx\\\\Boom.mdx\", 100, 200)",
				"    set udg_attached = AddSpecialEffectTarget(\"Fx\\\\Boom.mdx\", CreateUnit(Player(0), 'hfoo', -100, 0, 0), \"origin\")",
				"    set udg_bolt = AddLightning(\"CLPB\", false, 0, 0, 300, 0)",
				"    call TimerStart(CreateTimer(), 2, false, function End)", "endfunction");
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(viewer);
		final GlobalScope scope = viewer.simulation.getGlobalScope();
		final SimSound file = object(scope, "udg_file");
		final SimSound label = object(scope, "udg_label");
		// A sound created from a file keeps the file name as the script gave it.
		assertEquals("Sound\\Test.wav", ((CSoundFilename) file.getVoice()).getFileName());
		assertTrue(label.getVoice() instanceof CSoundFromLabel);
		// Both sounds last 1 s: the label resolves to the same one-second file.
		assertEquals(1, file.getDuration(), 0.01f);
		assertEquals(1, label.getDuration(), 0.01f);
		final RenderSpellEffect point = object(scope, "udg_point");
		final RenderSpellEffect attached = object(scope, "udg_attached");
		final RenderLightningEffect bolt = object(scope, "udg_bolt");
		// Ten frames, 0.5 s: inside the sounds' second and before the 2 s timer that destroys the
		// effects.
		for (int frame = 0; frame < 10; frame++) {
			screen.render(0.05f);
		}
		final int tick = viewer.simulation.getGameTurnTick();
		assertTrue(file.isPlaying(tick) && label.isPlaying(tick));
		assertEquals(100, point.getX(), 0);
		// Each effect's model instance is in the world scene while the effect lives.
		assertTrue(viewer.worldScene.instances.contains(point.getModelInstance()));
		assertTrue(viewer.worldScene.instances.contains(attached.getModelInstance()));
		// The attached effect follows its unit, which stands at x = -100.
		assertEquals(-100, attached.getX(), 1);
		// Index 3 holds the second point's x: 300 as created, then -300 after MoveLightning, with
		// its y of 400 at index 4.
		assertEquals(300, bolt.getPoints()[3], 0);
		// 35 more frames make 45 frames, 2.25 s: past the sounds' 1 s and the timer's 2 s.
		for (int frame = 0; frame < 35; frame++) {
			screen.render(0.05f);
		}
		// The sounds have ended; the effects are gone, and the lightning stands where it was moved.
		assertTrue(!file.isPlaying(viewer.simulation.getGameTurnTick()));
		assertTrue(!viewer.worldScene.instances.contains(point.getModelInstance()));
		assertTrue(!viewer.worldScene.instances.contains(attached.getModelInstance()));
		assertEquals(-300, bolt.getPoints()[3], 0);
		assertEquals(400, bolt.getPoints()[4], 0);
		// Moving a lightning does not remove it.
		assertTrue(!bolt.isRemoved());
		screen.dispose();
	}

	/**
	 * A script makes a button from a template of its own frame file, whose click runs its trigger;
	 * it shows a text message for a short time and one for long, a leaderboard and a multiboard
	 * with their rows, and a quest of two items, one of which it completes once the button is
	 * clicked: the quest log marks that item.
	 */
	@Test
	public void scriptFramesMessagesBoardsAndQuestsShow() throws Exception {
		// Adds the board templates and a frame file of the script's own, which the script loads
		// through its TOC.
		final War3MapViewer viewer = start(TestMaps.doo(0), data -> {
			// The game's board templates, made small, beside the in-game interface's.
			TestMaps.write(data, "UI\\FrameDef\\FrameDef.toc", TestMaps.GAME_FRAME_FILES + "UI\\FrameDef\\Boards.fdf\n");
			TestMaps.write(data, "UI\\FrameDef\\Boards.fdf", String.join("\n", "Frame \"FRAME\" \"Leaderboard\" {",
					"    Width 0.17,", "    Height 0.1,", "    Frame \"BACKDROP\" \"LeaderboardBackdrop\" { SetAllPoints, }",
					"    Frame \"TEXT\" \"LeaderboardTitle\" { Width 0.15, Height 0.02, Anchor TOPLEFT, 0.01, -0.01, }",
					"}", "Frame \"FRAME\" \"Multiboard\" {", "    Width 0.2,", "    Height 0.1,",
					"    Frame \"GLUETEXTBUTTON\" \"MultiboardMinimizeButton\" { Width 0.02, Height 0.02, Anchor TOPRIGHT, 0.0, 0.0, }",
					"    Frame \"BACKDROP\" \"MultiboardTitleBackdrop\" {",
					"        Frame \"TEXT\" \"MultiboardTitle\" { SetAllPoints, }", "    }",
					"    Frame \"BACKDROP\" \"MultiboardBackdrop\" { Width 0.2, Height 0.08, Anchor TOPRIGHT, 0.0, -0.02, }",
					"}", ""));
			// Script.toc is not in FrameDef.toc; only the script's BlzLoadTOCFile call makes
			// ScriptButton known.
			TestMaps.write(data, "UI\\FrameDef\\Script.toc", "UI\\FrameDef\\Script.fdf\n");
			// ButtonText names the child text frame that shows the button's text, which
			// BlzFrameSetText sets to "Onwards".
			TestMaps.write(data, "UI\\FrameDef\\Script.fdf", String.join("\n",
					"Frame \"GLUETEXTBUTTON\" \"ScriptButton\" {", "    Width 0.1,", "    Height 0.04,",
					"    ButtonText \"ScriptButtonText\",", "    Frame \"TEXT\" \"ScriptButtonText\" { SetAllPoints, }",
					"}", ""));
		}, "globals", "    framehandle udg_button = null", "    integer udg_clicks = 0", "    questitem udg_find = null",
				"endglobals", "function Clicked takes nothing returns nothing",
				"    set udg_clicks = udg_clicks + 1", "    call QuestItemSetCompleted(udg_find, true)",
				"    call MultiboardSuppressDisplay(true)", "endfunction", "function main takes nothing returns nothing",
				"    local trigger click = CreateTrigger()", "    local leaderboard board = CreateLeaderboard()",
				"    local multiboard table = CreateMultiboard()", "    local quest q = CreateQuest()",
				"    local questitem bring",
				"    call BlzLoadTOCFile(\"UI\\\\FrameDef\\\\Script.toc\")",
				"    set udg_button = BlzCreateFrame(\"ScriptButton\", BlzGetOriginFrame(ORIGIN_FRAME_GAME_UI, 0), 0, 0)",
				"    call BlzFrameSetAbsPoint(udg_button, FRAMEPOINT_CENTER, 0.1, 0.45)",
				"    call BlzFrameSetText(udg_button, \"Onwards\")",
				"    call BlzTriggerRegisterFrameEvent(click, udg_button, FRAMEEVENT_CONTROL_CLICK)",
				"    call TriggerAddAction(click, function Clicked)",
				"    call DisplayTimedTextToPlayer(Player(0), 0, 0, 0.2, \"Soon gone\")",
				"    call DisplayTimedTextToPlayer(Player(0), 0, 0, 60, \"Here to stay\")",
				"    call LeaderboardSetLabel(board, \"Kills\")",
				"    call LeaderboardAddItem(board, \"Footmen\", 7, Player(0))",
				"    call LeaderboardAddItem(board, \"Grunts\", 3, Player(1))",
				"    call PlayerSetLeaderboard(Player(0), board)", "    call LeaderboardDisplay(board, true)",
				"    call MultiboardSetColumnCount(table, 2)", "    call MultiboardSetRowCount(table, 2)",
				"    call MultiboardSetTitleText(table, \"Scores\")",
				"    call MultiboardSetItemsStyle(table, true, false)",
				"    call MultiboardSetItemsWidth(table, 0.05)",
				"    call MultiboardSetItemValue(MultiboardGetItem(table, 0, 0), \"Gold\")",
				"    call MultiboardSetItemValue(MultiboardGetItem(table, 1, 1), \"Lumber\")",
				"    call MultiboardDisplay(table, true)", "    call QuestSetTitle(q, \"The Lost Grunt\")",
				"    call QuestSetDescription(q, \"Find him.\")", "    call QuestSetRequired(q, true)",
				"    call QuestSetDiscovered(q, true)", "    set udg_find = QuestCreateItem(q)",
				"    call QuestItemSetDescription(udg_find, \"Find the grunt\")", "    set bring = QuestCreateItem(q)",
				"    call QuestItemSetDescription(bring, \"Bring him home\")", "endfunction");
		// The player's doings reach the game as a game of one player's do: through its executor.
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(viewer,
				new CPlayerUnitOrderExecutor(viewer.simulation, 0));
		// The executor of player 0 carries the clicks below into the game as that player's input.
		final GlobalScope scope = viewer.simulation.getGlobalScope();
		// Four frames, 0.2 s, so the frames created in main are laid out and shown.
		for (int frame = 0; frame < 4; frame++) {
			screen.render(0.05f);
		}
		final GlueTextButtonFrame button = object(scope, "udg_button");
		assertTrue(button.isVisibleOnScreen());
		// The point (0.1, 0.45) in interface units lies at (100, 450) on the 800 by 600 screen.
		assertTrue(button.getRenderBounds().contains(100, 450));
		assertTrue(shownTexts(screen).contains("Onwards"));
		// Both messages show; the short one fades once its time is up, the long one stays.
		assertEquals(1, shown(screen, "Soon gone").getColor().a, 0);
		// Waits 0.6 s of wall-clock time, well past the short message's 0.2 s, before one more
		// frame.
		Thread.sleep(600);
		screen.render(0.05f);
		assertTrue(shown(screen, "Soon gone").getColor().a < 1);
		assertEquals(1, shown(screen, "Here to stay").getColor().a, 0);
		// The leaderboard's rows and the multiboard's cells.
		final String texts = String.join("|", shownTexts(screen));
		// The leaderboard's label, item labels and values, then the multiboard's title and the two
		// cells set at (0, 0) and (1, 1).
		for (final String row : new String[] { "Kills", "Footmen", "7", "Grunts", "3", "Scores", "Gold", "Lumber" }) {
			assertTrue(row + " in " + texts, texts.contains(row));
		}
		// The quest log lists the quest with both items; a click of the button completes one, and
		// hides the multiboard.
		play(screen, "key F9");
		// The multiboard still shows while the log is open.
		assertTrue(shownTexts(screen).contains("Scores"));
		assertTrue(shownTexts(screen).contains("The Lost Grunt"));
		assertTrue(shownTexts(screen).contains("- Find the grunt"));
		assertTrue(shownTexts(screen).contains("- Bring him home"));
		// The button's centre is at y = 450 counted from the bottom; a touch counts y from the
		// top, so 600 - 450 = 150.
		play(screen, "click 100 150");
		// One click fired the frame event once.
		assertEquals(1, integer(scope, "udg_clicks"));
		final String log = String.join("|", shownTexts(screen));
		// A completed item's line gains text starting with " (" after its description; the joined
		// log is the message shown on failure.
		assertTrue(log, log.contains("- Find the grunt ("));
		assertTrue(shownTexts(screen).contains("- Bring him home"));
		// The click's action suppressed the multiboard's display.
		assertFalse(log, log.contains("Scores"));
		screen.dispose();
	}

	/** Plays a player's keys and clicks ("key F9", "click x y") as the scripted input does. */
	private static void play(final ZalsalixGdxMapScreen screen, final String command) {
		final String[] words = command.split(" ");
		if ("key".equals(words[0])) {
			// Keys.valueOf turns the key's name, such as "F9", into libGDX's key code.
			final int key = com.badlogic.gdx.Input.Keys.valueOf(words[1]);
			screen.keyDown(key);
			// A frame between press and release, so the screen sees the key held for one frame.
			screen.render(0.05f);
			screen.keyUp(key);
		}
		else {
			final int x = Integer.parseInt(words[1]);
			final int y = Integer.parseInt(words[2]);
			// The mouse first moves to the point and a frame passes before the press, so the
			// interface can take the hover first.
			screen.mouseMoved(x, y);
			screen.render(0.05f);
			screen.touchDown(x, y, 0, com.badlogic.gdx.Input.Buttons.LEFT);
			screen.render(0.05f);
			screen.touchUp(x, y, 0, com.badlogic.gdx.Input.Buttons.LEFT);
		}
		// Four frames, 0.2 s, after each command for its effects to show before the test checks
		// them.
		for (int frame = 0; frame < 4; frame++) {
			screen.render(0.05f);
		}
	}

	/** The texts of the interface that show on the screen. */
	private static java.util.List<String> shownTexts(final ZalsalixGdxMapScreen screen) {
		// Texts in depth-first order, each frame before its children.
		final java.util.List<String> texts = new java.util.ArrayList<>();
		for (final StringFrame frame : shownStrings(screen.getMeleeUI().getRootFrame(), new java.util.ArrayList<>())) {
			texts.add(frame.getText());
		}
		return texts;
	}

	/**
	 * The first shown frame whose text equals the given text, found depth-first; an AssertionError
	 * names the text if none matches.
	 */
	private static StringFrame shown(final ZalsalixGdxMapScreen screen, final String text) {
		for (final StringFrame frame : shownStrings(screen.getMeleeUI().getRootFrame(), new java.util.ArrayList<>())) {
			if (text.equals(frame.getText())) {
				return frame;
			}
		}
		throw new AssertionError(text + " is not shown");
	}

	/**
	 * Collects into the given list the StringFrames with text, in depth-first order, and returns
	 * the same list.
	 */
	private static java.util.List<StringFrame> shownStrings(final UIFrame frame, final java.util.List<StringFrame> into) {
		// A hidden frame hides its whole subtree, so none of its children is visited.
		if (!frame.isVisibleOnScreen()) {
			return into;
		}
		// A StringFrame whose text is null shows nothing and is skipped, but its children are
		// still walked.
		if ((frame instanceof StringFrame) && (((StringFrame) frame).getText() != null)) {
			into.add((StringFrame) frame);
		}
		// Only AbstractUIFrames have child frames to walk.
		if (frame instanceof AbstractUIFrame) {
			for (final UIFrame child : ((AbstractUIFrame) frame).getChildFrames()) {
				shownStrings(child, into);
			}
		}
		return into;
	}

	/**
	 * A script plays an effect's animations by their kind and its sub-animations, queues the next,
	 * and scales it, on each axis and as a whole, and back.
	 */
	@Test
	public void scriptEffectsPlayTheirAnimationsAndScale() throws Exception {
		// The effect's model is the four-sequence dancer from below.
		final War3MapViewer viewer = start(TestMaps.doo(0), data -> TestMaps.write(data, "Fx\\Dance.mdx",
				dancer()), "globals", "    effect udg_fx = null", "    real udg_scale = 0", "endglobals",
				"function main takes nothing returns nothing",
				"    set udg_fx = AddSpecialEffect(\"Fx\\\\Dance.mdx\", 0, 0)",
				"    call BlzSpecialEffectAddSubAnimation(udg_fx, SUBANIM_TYPE_SLAM)",
				"    call BlzPlaySpecialEffect(udg_fx, ANIM_TYPE_ATTACK)",
				"    call BlzQueueSpecialEffectAnimation(udg_fx, \"death\")",
				"    call BlzSetSpecialEffectMatrixScale(udg_fx, 2, 1, 1)", "    call BlzSetSpecialEffectScale(udg_fx, 3)",
				"    set udg_scale = BlzGetSpecialEffectScale(udg_fx)", "endfunction");
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(viewer);
		final GlobalScope scope = viewer.simulation.getGlobalScope();
		final RenderSpellEffect effect = object(scope, "udg_fx");
		// One frame is enough for the animation and the scale to take effect.
		screen.render(0.05f);
		// ANIM_TYPE_ATTACK together with the slam sub-animation selects "Attack Slam" over plain
		// "Attack".
		assertEquals("Attack Slam", sequence(effect));
		// The matrix scale (2, 1, 1) times the whole scale 3 gives 6 on x and 3 on y.
		assertEquals(6, effect.getModelInstance().localScale.x, 0);
		assertEquals(3, effect.getModelInstance().localScale.y, 0);
		// BlzGetSpecialEffectScale returns the whole scale, 3, without the matrix's factor.
		assertEquals(3, scope.getGlobalById(scope.getGlobalIds().get("udg_scale"))
				.visit(com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor.getInstance()), 0);
		// Once the attack has played, the queued death plays, and the effect stays after it.
		for (int frame = 0; frame < 30; frame++) {
			screen.render(0.05f);
		}
		assertEquals("Death", sequence(effect));
		// The death plays once and the effect is not destroyed, so its instance stays in the
		// scene.
		assertTrue(viewer.worldScene.instances.contains(effect.getModelInstance()));
		// Dropping the script's matrix leaves only the whole scale: x goes back from 6 to 3.
		effect.resetScriptMatrix();
		assertEquals(3, effect.getModelInstance().localScale.x, 0);
		screen.dispose();
	}

	/**
	 * A script plays a footman's animation by name and another's by index, queues the next, and
	 * plays it twice as fast; it selects the footman for the local player, and later clears the
	 * selection: the interface and the player's selection follow.
	 */
	@Test
	public void scriptUnitsPlayTheirAnimationsAndTheSelectionFollows() throws Exception {
		final War3MapViewer viewer = start(TestMaps.doo(0), data -> {
			// One unit row: a footman whose model file Units\Footman loads the dancer written
			// next.
			TestMaps.write(data, "Units\\UnitData.slk", TestMaps.slk(
					new String[] { "unitID", "HP", "spd", "collision", "movetp", "isbldg", "pathTex", "race", "file" },
					new String[] { "hfoo", "420", "270", "16", "foot", "0", "", "human", "Units\\Footman" }));
			TestMaps.write(data, "Units\\Footman.mdx", dancer());
		}, "globals", "    unit udg_foot = null", "    unit udg_other = null", "    boolean udg_selected = false",
				"endglobals", "function Later takes nothing returns nothing", "    call ClearSelection()",
				"endfunction", "function main takes nothing returns nothing",
				"    set udg_foot = CreateUnit(Player(0), 'hfoo', 0, 0, 0)",
				"    set udg_other = CreateUnit(Player(0), 'hfoo', 200, 0, 0)",
				"    call SetUnitAnimation(udg_foot, \"attack slam\")", "    call QueueUnitAnimation(udg_foot, \"death\")",
				"    call SetUnitTimeScale(udg_foot, 2)", "    call SetUnitAnimationByIndex(udg_other, 1)",
				"    call SelectUnit(udg_foot, true)", "    set udg_selected = IsUnitSelected(udg_foot, Player(0))",
				"    call TimerStart(CreateTimer(), 1, false, function Later)", "endfunction");
		final ZalsalixGdxMapScreen screen = ZalsalixGdxMapScreenTest.screen(viewer,
				new CPlayerUnitOrderExecutor(viewer.simulation, 0));
		final GlobalScope scope = viewer.simulation.getGlobalScope();
		final CUnit foot = object(scope, "udg_foot");
		// The footman's render peer holds the model instance whose sequence and speed are checked.
		final MdxComplexInstance instance = viewer.getRenderPeer(foot).instance;
		screen.render(0.05f);
		// The name "attack slam" matches the sequence "Attack Slam" although the case differs.
		assertEquals("Attack Slam", sequence(instance));
		// SetUnitTimeScale(2) sets the instance's animation speed to 2.
		assertEquals(2, instance.getAnimationSpeed(), 0);
		// Index 1 of the dancer's sequences is "Attack", index 0 being "Stand".
		assertEquals("Attack", sequence(viewer.getRenderPeer((CUnit) object(scope, "udg_other")).instance));
		assertTrue(scope.getGlobalById(scope.getGlobalIds().get("udg_selected")).visit(BooleanJassValueVisitor.getInstance()));
		// The melee interface's selected unit is the footman's render peer.
		assertEquals(viewer.getRenderPeer(foot), screen.getMeleeUI().getSelectedUnit());
		// Played twice as fast, the slam is over in a quarter of a second, and the death plays.
		for (int frame = 0; frame < 8; frame++) {
			// After the first frame, 8 more make 0.45 s in all, past the 0.25 s that the slam
			// lasts at double speed.
			screen.render(0.05f);
		}
		assertEquals("Death", sequence(instance));
		// 20 more frames make 29 frames, 1.45 s, past the 1 s timer that clears the selection.
		for (int frame = 0; frame < 20; frame++) {
			screen.render(0.05f);
		}
		assertEquals(null, screen.getMeleeUI().getSelectedUnit());
		// Both the interface's selection and player 0's selection lose the footman.
		assertTrue(!viewer.simulation.getPlayer(0).getSelection().isSelected(foot));
		screen.dispose();
	}

	/**
	 * The name of the sequence at the instance's current sequence index in its model's list.
	 */
	private static String sequence(final MdxComplexInstance instance) {
		return instance.model.getSequences().get(instance.sequence).getName();
	}

	/**
	 * Same as above, for a special effect's model instance.
	 */
	private static String sequence(final RenderSpellEffect effect) {
		return effect.getModelInstance().model.getSequences().get(effect.getModelInstance().sequence).getName();
	}

	/** A triangle with a standing, an attack, a slam and a death, each but the standing played once. */
	private static byte[] dancer() {
		// Starts from the triangle model's MDX bytes and appends four sequences to it.
		final com.zalribex.rms.parsers.mdlx.MdlxModel model = new com.zalribex.rms.parsers.mdlx.MdlxModel(
				java.nio.ByteBuffer.wrap(ZalsalixGdxMapScreenTest.triangle()));
		final String[] names = { "Stand", "Attack", "Attack Slam", "Death" };
		for (int i = 0; i < names.length; i++) {
			final com.zalribex.rms.parsers.mdlx.MdlxSequence sequence = new com.zalribex.rms.parsers.mdlx.MdlxSequence();
			sequence.name = names[i];
			// Sequence i spans i * 1000 to i * 1000 + 500, so each lasts 500 and none overlaps the
			// next.
			sequence.interval = new long[] { i * 1000, (i * 1000) + 500 };
			// Flags 0 for "Stand" and 1 for the others, which the method comment gives as the ones
			// played once.
			sequence.flags = i == 0 ? 0 : 1;
			model.sequences.add(sequence);
		}
		// The saved buffer's remaining bytes are copied into an array of exactly that length.
		final java.nio.ByteBuffer saved = model.saveMdx();
		final byte[] bytes = new byte[saved.remaining()];
		saved.get(bytes);
		return bytes;
	}

	/**
	 * A script rolls the game's dice, reads raw codes, bits, a unit's handle id and the game's
	 * version, and an ability's mana cost and cooldown of a level from the object data. Order
	 * button types of the same index are the same.
	 */
	@Test
	public void scriptReadsObjectIdsRandomsVersionsAndAbilityCosts() throws Exception {
		// Adds one ability row, Abgl, with two levels: costs 50 and 75, cooldowns 1 and 4.5.
		final War3MapViewer viewer = start(TestMaps.doo(0), data -> TestMaps.write(data, "Units\\AbilityData.slk",
				TestMaps.slk(new String[] { "alias", "code", "levels", "Cost1", "Cost2", "Cool1", "Cool2" },
						new String[] { "Abgl", "Abgl", "2", "50", "75", "1", "4.5" })),
				"globals", "    integer udg_roll = 0", "    integer udg_id = 0", "    integer udg_bits = 0",
				"    integer udg_handle = 0", "    unit udg_unit = null", "    boolean udg_roc = false",
				"    integer udg_cost = 0", "    real udg_cool = 0", "    boolean udg_button = false", "endglobals",
				"function main takes nothing returns nothing", "    set udg_roll = GetRandomInt(1, 6)",
				"    set udg_id = FourCC(\"hfoo\")", "    set udg_bits = BlzBitOr(5, BlzBitAnd(6, 3))",
				"    set udg_unit = CreateUnit(Player(0), 'hfoo', 0, 0, 0)", "    set udg_handle = GetHandleId(udg_unit)",
				"    set udg_roc = VersionCompatible(VERSION_REIGN_OF_CHAOS)",
				"    set udg_button = ORDERBUTTON_UNIT == ConvertOrderButtonType(1) and ORDERBUTTON_UNIT != ConvertOrderButtonType(2)",
				"    set udg_cost = BlzGetAbilityManaCost('Abgl', 2)", "    set udg_cool = BlzGetAbilityCooldown('Abgl', 2)",
				"endfunction");
		ZalsalixGdxMapScreenTest.screen(viewer).dispose();
		final GlobalScope scope = viewer.simulation.getGlobalScope();
		// A random roll can only be checked to lie in 1..6.
		assertTrue((integer(scope, "udg_roll") >= 1) && (integer(scope, "udg_roll") <= 6));
		// FourCC("hfoo") gives the same integer as the War3ID of "hfoo".
		assertEquals(com.normerel.zalsalix.util.War3ID.fromString("hfoo").getValue(), integer(scope, "udg_id"));
		// 6 AND 3 = 2, then 5 OR 2 = 7.
		assertEquals(7, integer(scope, "udg_bits"));
		final CUnit unit = object(scope, "udg_unit");
		// GetHandleId gives the id that the simulation's allocator holds for the unit, and that id
		// is positive.
		assertEquals(viewer.simulation.getHandleIdAllocator().handleIdOf(unit), integer(scope, "udg_handle"));
		assertTrue(integer(scope, "udg_handle") > 0);
		// The game plays as the expansion, with which a script of the original game goes.
		assertTrue(scope.getGlobalById(scope.getGlobalIds().get("udg_roc")).visit(BooleanJassValueVisitor.getInstance()));
		// Level 2 reads the column Cost2: 75, not 50.
		assertEquals(75, integer(scope, "udg_cost"));
		// A converted order button type equals the constant of the same index only: 1 matches
		// ORDERBUTTON_UNIT and 2 does not.
		assertTrue(scope.getGlobalById(scope.getGlobalIds().get("udg_button")).visit(BooleanJassValueVisitor.getInstance()));
		// The constant is the very object at index 1 of JassOrderButtonType.VALUES.
		assertEquals(com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.COrderButton.JassOrderButtonType.VALUES[1],
				object(scope, "ORDERBUTTON_UNIT"));
		// Level 2 reads the column Cool2: 4.5.
		assertEquals(4.5, scope.getGlobalById(scope.getGlobalIds().get("udg_cool"))
				.visit(com.normerel.interpreter.ast.value.visitor.RealJassValueVisitor.getInstance()), 0.001);
	}

	/** A WAV file of 8 bit samples, one channel at 8000 a second: that many samples long. */
	private static byte[] wav(final int samples) {
		// A 44-byte header followed by one byte per sample; the samples stay zero.
		final java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The RIFF chunk's size is the file's length minus 8, that is 36 + samples.
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		// The fmt chunk: 16 bytes of PCM format 1, one channel, 8000 samples and 8000 bytes a
		// second, 1 byte a block and 8 bits a sample.
		wav.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
				.putInt(8000).putShort((short) 1).putShort((short) 8);
		// The data chunk's size equals the sample count.
		wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
		// The buffer's whole backing array, header and samples, 44 + samples bytes.
		return wav.array();
	}

	/**
	 * Reads a global by name as an object; T is inferred from the caller, so a global of another
	 * type fails with a ClassCastException where the result is assigned.
	 */
	private static <T> T object(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(ObjectJassValueVisitor.getInstance());
	}

	/**
	 * Starts a map with no game files beyond the defaults.
	 */
	private War3MapViewer start(final TestMaps.Bytes units, final String... script) throws Exception {
		return start(units, data -> {
		}, script);
	}

	/**
	 * Like a Consumer of Path, but it may throw IOException, so the lambdas in the tests can call
	 * TestMaps.write.
	 */
	private interface GameData {
		void add(Path data) throws IOException;
	}

	/**
	 * Writes the game data, the map with the given units and script, and the test's extra files
	 * into a new folder, extends common.j, and starts a viewer on that folder.
	 */
	private War3MapViewer start(final TestMaps.Bytes units, final GameData extra, final String... script)
			throws Exception {
		// A new folder on each call: the campaign test's two missions get separate game data but
		// share the storage folder.
		final Path data = this.temp.newFolder().toPath();
		TestMaps.gameData(data);
		TestMaps.map(data, units, TestMaps.doo(0).i(0, 0), script);
		// The test's own files are added after the game data and the map are written.
		extra.add(data);
		// Appends to common.j the types, natives and constants that the scripts in this file call,
		// so that their calls are declared.
		final Path common = data.resolve("Scripts/common.j");
		Files.writeString(common, Files.readString(common, StandardCharsets.UTF_8) + String.join("\n",
				"type gamecache extends agent", "type trigger extends agent", "type event extends agent",
				"type boolexpr extends agent", "type minimapicon extends agent", "type fogstate extends handle",
				"constant native ConvertFogState takes integer i returns fogstate",
				"native CreateTrigger takes nothing returns trigger",
				"native TriggerAddAction takes trigger whichTrigger, code actionFunc returns nothing",
				"native InitGameCache takes string campaignFile returns gamecache",
				"native SaveGameCache takes gamecache whichCache returns boolean",
				"native StoreInteger takes gamecache cache, string missionKey, string key, integer value returns nothing",
				"native StoreBoolean takes gamecache cache, string missionKey, string key, boolean value returns nothing",
				"native StoreUnit takes gamecache cache, string missionKey, string key, unit whichUnit returns boolean",
				"native GetStoredInteger takes gamecache cache, string missionKey, string key returns integer",
				"native GetStoredBoolean takes gamecache cache, string missionKey, string key returns boolean",
				"native RestoreUnit takes gamecache cache, string missionKey, string key, player forWhichPlayer, real x, real y, real facing returns unit",
				"native CreateMinimapIcon takes real x, real y, integer red, integer green, integer blue, string pingPath, fogstate fogVisibility returns minimapicon",
				"native TriggerRegisterUnitInRange takes trigger whichTrigger, unit whichUnit, real range, boolexpr filter returns event",
				"type timer extends agent", "type camerasetup extends handle", "type camerafield extends handle",
				"constant native ConvertCameraField takes integer i returns camerafield",
				"native CreateTimer takes nothing returns timer",
				"native TimerStart takes timer whichTimer, real timeout, boolean periodic, code handlerFunc returns nothing",
				"native CreateCameraSetup takes nothing returns camerasetup",
				"native CameraSetupSetField takes camerasetup whichSetup, camerafield whichField, real value, real duration returns nothing",
				"native CameraSetupSetDestPosition takes camerasetup whichSetup, real x, real y, real duration returns nothing",
				"native CameraSetupApplyForceDuration takes camerasetup whichSetup, boolean doPan, real forceDuration returns nothing",
				"native SetCameraBounds takes real x1, real y1, real x2, real y2, real x3, real y3, real x4, real y4 returns nothing",
				"native PanCameraToTimed takes real x, real y, real duration returns nothing",
				"type sound extends agent", "type effect extends agent", "type lightning extends agent",
				"native CreateSound takes string fileName, boolean looping, boolean is3D, boolean stopwhenoutofrange, integer fadeInRate, integer fadeOutRate, string eaxSetting returns sound",
				"native CreateSoundFromLabel takes string soundLabel, boolean looping, boolean is3D, boolean stopwhenoutofrange, integer fadeInRate, integer fadeOutRate returns sound",
				"native StartSound takes sound soundHandle returns nothing",
				"native AddSpecialEffect takes string modelName, real x, real y returns effect",
				"native AddSpecialEffectTarget takes string modelName, widget targetWidget, string attachPointName returns effect",
				"native DestroyEffect takes effect whichEffect returns nothing",
				"native AddLightning takes string codeName, boolean checkVisibility, real x1, real y1, real x2, real y2 returns lightning",
				"native MoveLightning takes lightning whichBolt, boolean checkVisibility, real x1, real y1, real x2, real y2 returns boolean",
				"type framehandle extends handle", "type originframetype extends handle",
				"type framepointtype extends handle", "type frameeventtype extends handle",
				"type leaderboard extends agent", "type multiboard extends agent", "type multiboarditem extends agent",
				"type quest extends agent", "type questitem extends agent",
				"constant native ConvertOriginFrameType takes integer i returns originframetype",
				"constant native ConvertFramePointType takes integer i returns framepointtype",
				"constant native ConvertFrameEventType takes integer i returns frameeventtype",
				"native BlzLoadTOCFile takes string TOCFile returns boolean",
				"native BlzGetOriginFrame takes originframetype frameType, integer index returns framehandle",
				"native BlzCreateFrame takes string name, framehandle owner, integer priority, integer createContext returns framehandle",
				"native BlzFrameSetAbsPoint takes framehandle frame, framepointtype point, real x, real y returns nothing",
				"native BlzFrameSetText takes framehandle frame, string text returns nothing",
				"native BlzTriggerRegisterFrameEvent takes trigger whichTrigger, framehandle frame, frameeventtype eventId returns event",
				"native DisplayTimedTextToPlayer takes player toPlayer, real x, real y, real duration, string message returns nothing",
				"native CreateLeaderboard takes nothing returns leaderboard",
				"native LeaderboardSetLabel takes leaderboard lb, string label returns nothing",
				"native LeaderboardAddItem takes leaderboard lb, string label, integer value, player p returns nothing",
				"native PlayerSetLeaderboard takes player toPlayer, leaderboard lb returns nothing",
				"native LeaderboardDisplay takes leaderboard lb, boolean show returns nothing",
				"native CreateMultiboard takes nothing returns multiboard",
				"native MultiboardSetColumnCount takes multiboard lb, integer count returns nothing",
				"native MultiboardSetRowCount takes multiboard lb, integer count returns nothing",
				"native MultiboardSetTitleText takes multiboard lb, string label returns nothing",
				"native MultiboardSetItemsStyle takes multiboard lb, boolean showValues, boolean showIcons returns nothing",
				"native MultiboardSetItemsWidth takes multiboard lb, real width returns nothing",
				"native MultiboardGetItem takes multiboard lb, integer row, integer column returns multiboarditem",
				"native MultiboardSetItemValue takes multiboarditem mbi, string val returns nothing",
				"native MultiboardDisplay takes multiboard lb, boolean show returns nothing",
				"native MultiboardSuppressDisplay takes boolean flag returns nothing",
				"native CreateQuest takes nothing returns quest",
				"native QuestSetTitle takes quest whichQuest, string title returns nothing",
				"native QuestSetDescription takes quest whichQuest, string description returns nothing",
				"native QuestSetRequired takes quest whichQuest, boolean required returns nothing",
				"native QuestSetDiscovered takes quest whichQuest, boolean discovered returns nothing",
				"native QuestCreateItem takes quest whichQuest returns questitem",
				"native QuestItemSetDescription takes questitem whichQuestItem, string description returns nothing",
				"native QuestItemSetCompleted takes questitem whichQuestItem, boolean completed returns nothing",
				"type animtype extends handle", "type subanimtype extends handle",
				"constant native ConvertAnimType takes integer i returns animtype",
				"constant native ConvertSubAnimType takes integer i returns subanimtype",
				"native BlzSpecialEffectAddSubAnimation takes effect whichEffect, subanimtype whichSubAnim returns nothing",
				"native BlzPlaySpecialEffect takes effect whichEffect, animtype whichAnim returns nothing",
				"native BlzQueueSpecialEffectAnimation takes effect whichEffect, string name returns nothing",
				"native BlzSetSpecialEffectMatrixScale takes effect whichEffect, real x, real y, real z returns nothing",
				"native BlzSetSpecialEffectScale takes effect whichEffect, real scale returns nothing",
				"native BlzGetSpecialEffectScale takes effect whichEffect returns real",
				"type version extends handle", "constant native ConvertVersion takes integer i returns version",
				"type orderbuttontype extends handle",
				"constant native ConvertOrderButtonType takes integer i returns orderbuttontype",
				"native GetRandomInt takes integer lowBound, integer highBound returns integer",
				"native FourCC takes string rawcode returns integer",
				"native BlzBitOr takes integer x, integer y returns integer",
				"native BlzBitAnd takes integer x, integer y returns integer",
				"native GetHandleId takes handle h returns integer",
				"native VersionCompatible takes version whichVersion returns boolean",
				"native BlzGetAbilityManaCost takes integer abilId, integer level returns integer",
				"native BlzGetAbilityCooldown takes integer abilId, integer level returns real",
				"native SetUnitAnimation takes unit whichUnit, string whichAnimation returns nothing",
				"native SetUnitAnimationByIndex takes unit whichUnit, integer whichAnimation returns nothing",
				"native QueueUnitAnimation takes unit whichUnit, string whichAnimation returns nothing",
				"native SetUnitTimeScale takes unit whichUnit, real timeScale returns nothing",
				"native SelectUnit takes unit whichUnit, boolean flag returns nothing",
				"native ClearSelection takes nothing returns nothing",
				"native IsUnitSelected takes unit whichUnit, player whichPlayer returns boolean",
				"globals",
				"    constant camerafield CAMERA_FIELD_TARGET_DISTANCE = ConvertCameraField(0)",
				"    constant camerafield CAMERA_FIELD_ANGLE_OF_ATTACK = ConvertCameraField(2)",
				"    constant camerafield CAMERA_FIELD_ROTATION = ConvertCameraField(5)",
				"    constant camerafield CAMERA_FIELD_ZOFFSET = ConvertCameraField(6)",
				"    constant originframetype ORIGIN_FRAME_GAME_UI = ConvertOriginFrameType(0)",
				"    constant framepointtype FRAMEPOINT_CENTER = ConvertFramePointType(4)",
				"    constant frameeventtype FRAMEEVENT_CONTROL_CLICK = ConvertFrameEventType(1)",
				"    constant animtype ANIM_TYPE_ATTACK = ConvertAnimType(6)",
				"    constant subanimtype SUBANIM_TYPE_SLAM = ConvertSubAnimType(14)",
				"    constant version VERSION_REIGN_OF_CHAOS = ConvertVersion(0)",
				"    constant orderbuttontype ORDERBUTTON_UNIT = ConvertOrderButtonType(1)", "endglobals",
				""), StandardCharsets.UTF_8);
		// Starts the viewer on the prepared data folder.
		return ZalsalixGdxMapScreenTest.start(data);
	}

	/**
	 * Reads an integer global by name, through its id in the global scope.
	 */
	private static int integer(final GlobalScope scope, final String name) {
		return scope.getGlobalById(scope.getGlobalIds().get(name)).visit(IntegerJassValueVisitor.getInstance());
	}
}
