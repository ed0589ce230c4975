/*
 * The constructor only queues four setup steps. setUpNext runs one per call so a loading screen
 * can show getSetupRatio, and show runs any that are left before it takes input. The fields that
 * createInterface fills stay null until then, which is why the input, resize and render methods
 * check meleeUI. Leaving the game, through the interface's quit or the back key once the game has
 * ended, switches to the menu screen and disposes, which runs only once thanks to disposed. The
 * static parseDataSources half opens the game data apart from any screen and tracks its mounts in
 * two parallel lists.
 */
package com.normerel.zalsalix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.normerel.zalsalix.input.ScriptedInput;
import com.normerel.zalsalix.input.touch.HeldTouchTarget;
import com.normerel.zalsalix.input.touch.TouchTarget;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.datasources.CascDataSource;
import com.normerel.zalsalix.datasources.CompoundDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.FolderDataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.MapsFolderDataSource;
import com.normerel.zalsalix.datasources.MpqDataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.util.FileReadChannel;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerGameResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mpq.MPQArchive;
import mpq.MPQException;

/**
 * The screen that shows a map being played: it holds the map's viewer, the screens it switches
 * between and the menu it was started from, and the opening of the game data that the settings
 * name, which the launcher, the menus and the backdrop share. It is set up a step at a time while
 * the loading screen shows: the in-game interface ({@link MeleeUI}) is made, then the map's script
 * starts with it. Each frame it steps the interface and the game through its viewer, draws the world
 * and the interface over it, and plays the scripted input that {@link ScriptedInput#PROPERTY} names;
 * the player's keys and touches go to the interface.
 */
public class ZalsalixGdxMapScreen implements Screen, InputProcessor, TouchTarget.Source {
	/**
	 * The settings section that parseDataSources reads its slots from.
	 */
	private static final String SECTION = "DataSources";

	private final War3MapViewer viewer;
	private final ZalsalixGdxMultiScreenGame screenManager;
	private final ZalsalixGdxMenuScreen menuScreen;
	private final CPlayerUnitOrderListener orderListener;
	/** The interface's design screen, which the screen's size extends. */
	private static final float UI_WIDTH = 800;
	private static final float UI_HEIGHT = 600;
	/**
	 * Set first thing in dispose; it makes dispose run only once, and afterwards it stops drawing,
	 * the scripted input and the touch target.
	 */
	private boolean disposed;
	/** The in-game interface, once made. */
	private MeleeUI meleeUI;
	private ExtendViewport uiViewport;
	private Scene uiScene;
	private SpriteBatch batch;
	private final GlyphLayout glyphLayout = new GlyphLayout();
	/** What the touch scheme asks of the interface, run with the simulation held. */
	private TouchTarget touchTarget;
	/** The steps that set the screen up, one a frame; the next one to run. */
	private final List<Runnable> setupSteps = new ArrayList<>();
	/**
	 * Index of the next step; setUpNext moves it on before the step runs.
	 */
	private int setupStep;
	/** The scripted input of the zalsalix.uiinput file, or null. */
	private ScriptedInput scriptedInput;

	public ZalsalixGdxMapScreen(final War3MapViewer viewer, final ZalsalixGdxMultiScreenGame screenManager,
			final ZalsalixGdxMenuScreen menuScreen, final CPlayerUnitOrderListener orderListener) {
		this.viewer = viewer;
		this.screenManager = screenManager;
		this.menuScreen = menuScreen;
		this.orderListener = orderListener;
		// Order matters: startScript hands over meleeUI, uiViewport and uiScene, which
		// createInterface sets, so swapping the two would pass nulls. The scripted input and the
		// opening steps come after the script has started.
		this.setupSteps.add(this::createInterface);
		this.setupSteps.add(this::startScript);
		this.setupSteps.add(() -> this.scriptedInput = ScriptedInput.fromProperty());
		this.setupSteps.add(this::playOpeningSteps);
	}

	/**
	 * The in-game interface, made from the game's frame definitions over the world, with a scene of
	 * its own for its models and one for the portrait; it places the camera on the local player's
	 * start.
	 */
	private void createInterface() {
		this.uiViewport = new ExtendViewport(UI_WIDTH, UI_HEIGHT);
		// The third argument centers the camera on the design area, which is extended to the
		// window's aspect.
		this.uiViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		this.uiScene = this.viewer.addSimpleScene();
		this.uiScene.alpha = true;
		final Scene portraitScene = this.viewer.addSimpleScene();
		this.batch = new SpriteBatch();
		// leaveGame is handed over as the interface's quit action.
		this.meleeUI = new MeleeUI(this.viewer.dataSource, this.uiViewport, this.uiScene, portraitScene, this.viewer,
				this.orderListener, this::leaveGame);
		this.meleeUI.main();
		// Sized once to the current window; later changes arrive through resize.
		this.meleeUI.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		this.touchTarget = new HeldTouchTarget(this.meleeUI, this.viewer::whileSimulationHeld);
	}

	/** The map's script starts, its natives reaching the interface. */
	private void startScript() {
		try {
			this.viewer.startScript(this.meleeUI, this.uiViewport, this.uiScene);
		}
		catch (final IOException e) {
			// Rethrown unchecked because a setup step is a Runnable; it leaves setUpNext or show
			// with this step already counted as run.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The interface's quit: the menu that the map was started from comes back, and goes on as the
	 * game's exit asks, or with the game's result.
	 */
	private void leaveGame() {
		// Read before dispose(), which disposes the viewer that both calls read.
		final GameResult result = gameResult(localPlayerResult());
		// Either may be null, since the constructor takes them unchecked; with no manager the
		// screen is still disposed.
		if (this.screenManager != null) {
			this.screenManager.setScreen(this.menuScreen);
		}
		dispose();
		if (this.menuScreen != null) {
			this.menuScreen.gameLeft(this.viewer.getGameExit(), result);
		}
	}

	/** The phone's touch scheme reaches the in-game interface; none before it is made. */
	@Override
	public TouchTarget touchTarget() {
		// Null after dispose, so the touch scheme stops reaching the disposed interface.
		return this.disposed ? null : this.touchTarget;
	}

	/** The in-game interface, or null before it is made. */
	public MeleeUI getMeleeUI() {
		return this.meleeUI;
	}

	/** A game that starts anew runs its first steps at once, before it is shown. */
	private void playOpeningSteps() {
		// Skipped when the viewer reports no opening steps to play.
		if (this.viewer.playsOpeningSteps()) {
			this.viewer.playOpeningSteps(1);
		}
	}

	/** Whether every setup step has run. */
	public boolean isSetUp() {
		return this.setupStep >= this.setupSteps.size();
	}

	/** Runs the next setup step. */
	public void setUpNext() {
		if (!isSetUp()) {
			// Post-increment: the index moves before run(), so a step that throws is not retried
			// by the next call.
			this.setupSteps.get(this.setupStep++).run();
		}
	}

	/** How much of the setup has run, from 0 to 1. */
	public float getSetupRatio() {
		// Two of four steps run gives 0.5; the list always holds four, so this never divides by
		// zero.
		return this.setupStep / (float) this.setupSteps.size();
	}

	@Override
	public void show() {
		// Any steps the loading screen did not run are finished here, so showing the screen at
		// once also works.
		while (!isSetUp()) {
			setUpNext();
		}
		// Input is taken only once setup is complete.
		Gdx.input.setInputProcessor(this);
	}

	/**
	 * Steps the interface and the game through the viewer, draws the world's scenes and the
	 * interface over them, then plays the scripted input of the frame.
	 */
	@Override
	public void render(final float delta) {
		if (this.meleeUI != null) {
			// meleeUI is null only while setup has not reached createInterface.
			this.meleeUI.update(delta);
		}
		this.viewer.update();
		this.viewer.render();
		// After dispose the batch and the interface are freed, so drawing stops even if render is
		// still called.
		if ((this.meleeUI != null) && !this.disposed) {
			this.meleeUI.render(this.batch, this.glyphLayout);
		}
		if ((this.scriptedInput != null) && !this.disposed) {
			this.scriptedInput.update(this);
		}
	}

	@Override
	public void resize(final int width, final int height) {
		if (this.meleeUI != null) {
			this.meleeUI.resize(width, height);
		}
		else if (this.viewer.worldScene != null) {
			// Before the interface exists, only the world camera's viewport follows the window.
			this.viewer.worldScene.camera.viewport(0, 0, width, height);
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		// Cleared only when this screen is the processor, so another screen's input is not
		// dropped; Gdx.input can be null.
		if ((Gdx.input != null) && (Gdx.input.getInputProcessor() == this)) {
			Gdx.input.setInputProcessor(null);
		}
	}

	/**
	 * The screen position of the command card's button at the column and row, from the top left;
	 * false while no button shows there.
	 */
	public boolean commandCardScreenPoint(final int column, final int row, final int[] point) {
		return (this.meleeUI != null) && this.meleeUI.commandCardScreenPoint(column, row, point);
	}

	// The player's keys, clicks and touches go to the in-game interface; the world's y runs up from
	// the bottom of the screen.

	@Override
	public boolean keyDown(final int keycode) {
		return (this.meleeUI != null) && this.meleeUI.keyDown(keycode);
	}

	@Override
	public boolean keyUp(final int keycode) {
		return (this.meleeUI != null) && this.meleeUI.keyUp(keycode);
	}

	@Override
	public boolean keyTyped(final char character) {
		return (this.meleeUI != null) && this.meleeUI.keyTyped(character);
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
		// The raw screen coordinates go through along with worldY, the flipped y.
		return (this.meleeUI != null) && this.meleeUI.touchDown(screenX, screenY, worldY(screenY), button);
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
		return (this.meleeUI != null) && this.meleeUI.touchUp(screenX, screenY, worldY(screenY), button);
	}

	@Override
	public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
		// Cancelled touches are not passed to the interface.
		return false;
	}

	@Override
	public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
		return (this.meleeUI != null) && this.meleeUI.touchDragged(screenX, screenY, worldY(screenY), pointer);
	}

	@Override
	public boolean mouseMoved(final int screenX, final int screenY) {
		return (this.meleeUI != null) && this.meleeUI.mouseMoved(screenX, screenY, worldY(screenY));
	}

	@Override
	public boolean scrolled(final float amountX, final float amountY) {
		return (this.meleeUI != null) && this.meleeUI.scrolled(amountX, amountY);
	}

	private static float worldY(final int screenY) {
		// On a window 600 pixels high, screenY 100 gives 500.
		return Gdx.graphics.getHeight() - screenY;
	}

	public War3MapViewer getViewer() {
		return this.viewer;
	}

	/** The local player's outcome: what it was removed from the game with, or null while it plays. */
	public CPlayerGameResult localPlayerResult() {
		// Also null before the viewer has a simulation.
		if ((this.viewer == null) || (this.viewer.simulation == null)) {
			return null;
		}
		return this.viewer.simulation.getPlayer(this.viewer.getLocalPlayerIndex()).getRemovedResult();
	}

	/**
	 * The result that the launcher takes back for this game: the local player's outcome, or an exit
	 * when it has none, with the played time and the local player's score.
	 */
	public GameResult gameResult(final CPlayerGameResult outcome) {
		final GameResult result = new GameResult();
		// Null and NEUTRAL both count as an exit. Any other outcome gives its constant name
		// lower-cased with the root locale, so the text does not change with the device's
		// language.
		result.result = ((outcome == null) || (outcome == CPlayerGameResult.NEUTRAL)) ? "exit"
				: outcome.name().toLowerCase(Locale.ROOT);
		result.map = this.viewer == null ? null : this.viewer.getMapFileName();
		// Wall-clock time in milliseconds when the result was made.
		result.finished = System.currentTimeMillis();
		// Played time and score exist only with a simulation; otherwise they stay as GameResult
		// makes them.
		if ((this.viewer != null) && (this.viewer.simulation != null)) {
			final CPlayer player = this.viewer.simulation.getPlayer(this.viewer.getLocalPlayerIndex());
			// Game ticks times the step length, rounded to the nearest second: a product of 59.6
			// gives 60.
			result.seconds = Math.round(this.viewer.simulation.getGameTurnTick() * CTimer.STEP_TIME);
			result.score = new GameResult.Score();
			result.score.unitsTrained = player.getScore(CPlayerScore.UNITS_TRAINED);
			result.score.unitsKilled = player.getScore(CPlayerScore.UNITS_KILLED);
			result.score.structuresBuilt = player.getScore(CPlayerScore.STRUCT_BUILT);
			result.score.structuresRazed = player.getScore(CPlayerScore.STRUCT_RAZED);
			result.score.heroesKilled = player.getScore(CPlayerScore.HEROES_KILLED);
			result.score.goldMined = player.getScore(CPlayerScore.GOLD_MINED_TOTAL);
			result.score.lumberHarvested = player.getScore(CPlayerScore.LUMBER_TOTAL);
		}
		return result;
	}

	/** Saves a game that has not ended into the file, so a new GL context can go on from it. */
	public boolean saveAfterContextLoss(final FileHandle file) {
		// An ended game is never saved; SavedGame.save runs only for a game still going.
		return (this.viewer != null) && !this.viewer.isGameEnded() && SavedGame.save(this.viewer, file);
	}

	/**
	 * The back key: a game that has ended goes back to the menu it was started from; in one that
	 * runs, the player's pause is switched (the in-game menu comes with the renderer).
	 */
	public void backPressed() {
		if (this.viewer == null) {
			return;
		}
		// An ended game leaves at once, without the result that leaveGame hands to the menu.
		if (this.viewer.isGameEnded()) {
			this.screenManager.setScreen(this.menuScreen);
			dispose();
			return;
		}
		final boolean paused = this.viewer.isGamePaused(War3MapViewer.PauseSource.PLAYER);
		// Only the player's pause source flips; pauses from other sources stay as they are.
		this.viewer.setGamePaused(War3MapViewer.PauseSource.PLAYER, !paused);
	}

	/** The menu that the map was started from, which the game goes back to. */
	public ZalsalixGdxMenuScreen getMenuScreen() {
		return this.menuScreen;
	}

	public boolean isDisposed() {
		return this.disposed;
	}

	/** Frees the screen and its viewer once; a disposed screen is no longer reported as running. */
	@Override
	public void dispose() {
		if (!this.disposed) {
			// Set before anything is freed, so a call that comes back into dispose returns at
			// once.
			this.disposed = true;
			// Gives up the input processor before the interface is freed.
			hide();
			if (this.meleeUI != null) {
				this.meleeUI.dispose();
			}
			if (this.batch != null) {
				this.batch.dispose();
			}
			if (this.viewer != null) {
				this.viewer.dispose();
			}
		}
	}

	/**
	 * The game data that the settings' [DataSources] section lists, with the configured language's
	 * layers.
	 */
	public static DataSource parseDataSources(final DataTable ini) {
		// The language comes from the same settings table.
		return parseDataSources(ini, GameLanguage.configured(ini));
	}

	/**
	 * The game data that the settings' [DataSources] section lists: each slot TypeNN/PathNN is a
	 * Folder, a Maps folder, an MPQ archive or a CASC install (whose PrefixesNN lists its roots). Slots are mounted in their order, and a later one
	 * answers before an earlier one, as a locale layer answers before the data it localizes. A
	 * language (blank for none) mounts its locale folder after each folder that has one.
	 */
	public static DataSource parseDataSources(final DataTable ini, final String language) {
		// With no table or no section the count is 0, which gives an empty compound source.
		final Element section = ini == null ? null : ini.get(SECTION);
		final List<String> mounted = new ArrayList<>();
		final List<DataSource> sources = new ArrayList<>();
		// Names the slot being opened, for the error message; it stays null if reading Count
		// fails.
		String slot = null;
		try {
			final int count = section == null ? 0 : section.getFieldValue("Count");
			for (int index = 0; index < count; index++) {
				// Index 3 gives suffix 03, so Type03 and Path03 are read; index 100 gives 100.
				final String suffix = String.format(Locale.ROOT, "%02d", index);
				final String type = section.getField("Type" + suffix);
				final String path = unquoted(section.getField("Path" + suffix));
				// A slot with an empty type or path is skipped, not treated as an error.
				if (type.isEmpty() || path.isEmpty()) {
					continue;
				}
				// For example "Folder (00) data" for Folder slot 00 with path data.
				slot = type + " (" + suffix + ") " + path;
				if ("Folder".equalsIgnoreCase(type)) {
					mountFolder(sources, mounted, path);
					final String layer = layerOf(path, language);
					// The layer mounts right after its folder, and only when a path came back and
					// names an existing directory.
					if (layer != null && new File(layer).isDirectory()) {
						mountFolder(sources, mounted, layer);
					}
				}
				else if ("Maps".equalsIgnoreCase(type)) {
					// A null key keeps mounted aligned, index for index, with sources, which
					// mountFolder relies on.
					mounted.add(null);
					sources.add(new MapsFolderDataSource(new File(path).toPath()));
				}
				else if ("MPQ".equalsIgnoreCase(type)) {
					mounted.add(null);
					sources.add(archive(new File(path)));
				}
				else if ("CASC".equalsIgnoreCase(type)) {
					mounted.add(null);
					// The Prefixes field is split at commas, one root per entry.
					sources.add(new CascDataSource(path, section.getField("Prefixes" + suffix).split(","),
							CascDataSource.Product.WARCRAFT_III.getKey(), false));
				}
				else {
					// An unknown type aborts the whole list, and what was opened so far gets
					// closed.
					throw new IllegalArgumentException("Data source type " + type + " (" + suffix
							+ ") cannot be opened by this build");
				}
			}
		}
		catch (final Exception failed) {
			// The nulls are places that mountFolder emptied when it moved a folder.
			for (final DataSource source : sources) {
				if (source != null) {
					source.close();
				}
			}
			// The archive channels and CASC mounts throw their open failures undeclared; the failure
			// is told with the slot, as the start's result tells the innermost cause.
			throw failed instanceof RuntimeException ? (RuntimeException) failed
					: new IllegalArgumentException("Data source " + slot + " cannot be opened: " + failed);
		}
		// Drops the places that moved folders left behind.
		sources.removeIf(source -> source == null);
		// Reversed so the last mounted comes first: Folder A, MPQ B, Folder C become C, B, A.
		Collections.reverse(sources);
		return new CompoundDataSource(sources);
	}

	/** Mounts a folder; one mounted already moves here, so that it answers before what came between. */
	private static void mountFolder(final List<DataSource> sources, final List<String> mounted, final String path) {
		// Absolute and lower-cased, so the same folder named relatively or in another case is
		// found again.
		final String key = new File(path).getAbsolutePath().toLowerCase(Locale.ROOT);
		final int earlier = mounted.indexOf(key);
		if (earlier >= 0) {
			mounted.set(earlier, null);
			// The same source object moves to the end and leaves null behind: Folder A, Folder B,
			// then Folder A again gives sources null, B, A, with no second open.
			sources.add(sources.set(earlier, null));
		}
		else {
			sources.add(new FolderDataSource(new File(path).getAbsoluteFile().toPath()));
		}
		// Appended in both branches, which keeps the two lists the same length.
		mounted.add(key);
	}

	/** The language's folder beside a locale folder, or inside any other folder. */
	private static String layerOf(final String path, final String language) {
		final String sibling = GameLanguage.siblingFolder(path, language);
		// Backslashes in a sibling path become the platform separator; when there is no sibling,
		// the child folder is asked for.
		return sibling != null ? sibling.replace('\\', File.separatorChar) : GameLanguage.childFolder(path, language);
	}

	private static MpqDataSource archive(final File file) {
		// Opened before the archive so it can be closed if the archive fails; on success
		// MpqDataSource gets the channel.
		final FileReadChannel channel = new FileReadChannel(file);
		try {
			return new MpqDataSource(new MPQArchive(channel), channel);
		}
		catch (final IOException | MPQException | RuntimeException failed) {
			channel.close();
			// I/O failures carry the file name and runtime ones pass unchanged; anything else
			// becomes an IllegalArgumentException naming the file.
			if (failed instanceof IOException) {
				throw new UncheckedIOException("Unable to open " + file, (IOException) failed);
			}
			throw failed instanceof RuntimeException ? (RuntimeException) failed
					: new IllegalArgumentException("Not an MPQ archive: " + file, failed);
		}
	}

	private static String unquoted(final String path) {
		// Trims, then strips one pair of enclosing double quotes, so a quoted my data gives my
		// data; a lone quote character stays as it is.
		final String trimmed = path.trim();
		return trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")
				? trimmed.substring(1, trimmed.length() - 1) : trimmed;
	}
}
