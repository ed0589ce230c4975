/*
 * Holds the menu screen that games start from. On the first show it builds a MenuUI from the data
 * sources parsed from the ini table, applies the startup profile and runs the actions queued by
 * whenLoaded; later shows only return the menu from a game. The launcher's settings, made before
 * the first show, decide how gameLeft, skipModelMission and mapLoadFailed report to the
 * GameEndListener. render, resize and the input callbacks pass through to the menu and do nothing
 * while it is null: before the first show, after a failed show and after dispose.
 */
package com.normerel.zalsalix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameExit;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The screen that games start from. It opens the game data that the settings name and makes the
 * menu ({@link MenuUI}) the first time it is shown, then runs what waited for the menu. It carries
 * what the launcher set up for the start and tells the game end listener how the game ended. It
 * draws the menu's glue screens each frame and hands them the player's taps and keys.
 */
public class ZalsalixGdxMenuScreen implements Screen, InputProcessor {
	/** Hears how a game that the launcher started ended. */
	public interface GameEndListener {
		void gameEnded(GameResult result);

		/** The menu could not be made, so no game could start. */
		void startupFailed(Throwable error, GameResult result);
	}

	private final DataTable zalsalixIni;
	private final ZalsalixGdxMultiScreenGame game;
	private MenuUI menuUI;
	private SpriteBatch batch;
	private final GlyphLayout glyphLayout = new GlyphLayout();
	/**
	 * Actions waiting for the menu. show runs them once, in the order they were added, after the
	 * profile is applied, and then empties the list.
	 */
	private final List<Consumer<MenuUI>> whenLoaded = new ArrayList<>();
	private GameEndListener gameEndListener;
	/** A launcher start ends the game with a failed start, rather than going back to the main menu. */
	private boolean launcherMode;
	/** The loading screen waits for a tap once the map is loaded. */
	private boolean waitForTap = true;
	private boolean reforgedLoadingScreens;
	private boolean endsAtCampaignVictory;
	private int reforgedPortrait;
	/**
	 * isLoadingScreenShown reads this while the menu is null, and mapLoadFailed clears it, so a
	 * failed start no longer counts as loading.
	 */
	private String startupMap;
	private String startupSlots;
	private String startupProfile;
	private String campaignEdition;
	/** The model entry shown in place of a mission, or null. */
	private String modelMission;
	private int modelMissionCampaign;
	private String modelMissionDifficulty;

	public ZalsalixGdxMenuScreen(final DataTable zalsalixIni, final ZalsalixGdxMultiScreenGame game) {
		this.zalsalixIni = zalsalixIni;
		this.game = game;
	}

	public void setGameEndListener(final GameEndListener gameEndListener) {
		this.gameEndListener = gameEndListener;
	}

	public void setLauncherMode(final boolean launcherMode) {
		this.launcherMode = launcherMode;
	}

	public void setWaitForTap(final boolean waitForTap) {
		this.waitForTap = waitForTap;
	}

	public boolean isWaitForTap() {
		return this.waitForTap;
	}

	public boolean isReforgedLoadingScreens() {
		return this.reforgedLoadingScreens;
	}

	public int getReforgedPortrait() {
		return this.reforgedPortrait;
	}

	public void setReforgedLoadingScreens(final boolean reforgedLoadingScreens) {
		this.reforgedLoadingScreens = reforgedLoadingScreens;
	}

	/** A campaign victory ends the game instead of going on to the next mission. */
	public void setEndsAtCampaignVictory(final boolean endsAtCampaignVictory) {
		this.endsAtCampaignVictory = endsAtCampaignVictory;
	}

	public void setReforgedPortrait(final int reforgedPortrait) {
		this.reforgedPortrait = reforgedPortrait;
	}

	/**
	 * The map that this menu is started for: the loading screen is up from the first frame, so the
	 * main menu is never shown before it. Null for none.
	 */
	public void setStartupMap(final String startupMap) {
		this.startupMap = startupMap;
	}

	/** The computer players that {@link #startMap} adds. */
	public void setStartupSlots(final String startupSlots) {
		this.startupSlots = startupSlots;
	}

	/** The profile that the menu uses once it is made. */
	public void setStartupProfile(final String startupProfile) {
		this.startupProfile = startupProfile;
	}

	/** The edition ("roc" or "tft") whose campaign table is read; null for the game's own. */
	public void setCampaignEdition(final String campaignEdition) {
		this.campaignEdition = campaignEdition;
	}

	public String getCampaignEdition() {
		return this.campaignEdition;
	}

	/** Runs the action with the menu once it is made, at once when it already is. */
	public void whenLoaded(final Consumer<MenuUI> action) {
		// With the menu still null (before show, after a failed show or after dispose) the action
		// is queued. An action queued after a failed show runs only if a later show succeeds.
		if (this.menuUI != null) {
			action.accept(this.menuUI);
		}
		else {
			this.whenLoaded.add(action);
		}
	}

	/** Starts the map with the startup slots once the menu is made; a failure shows the error. */
	public void startMap(final String fileName) {
		whenLoaded(menu -> {
			// startupSlots is read when the action runs, not when startMap is called, so a
			// setStartupSlots call made in between still counts.
			if (!menu.startMap(fileName, this.startupSlots)) {
				menu.showMapLoadError();
			}
		});
	}

	/**
	 * A game was left for this menu, which goes on as the game's exit asks: with the save to load,
	 * the replay to watch again, or the next level (a campaign victory of a launcher start ends it
	 * instead, as {@link #setEndsAtCampaignVictory} says); else a launcher start ends with the
	 * game's result.
	 */
	public void gameLeft(final CGameExit exit, final GameResult result) {
		// nextLevel is copied onto the result before any branch, so a listener sees it even when
		// that level is not started.
		result.nextLevel = exit.getNextLevel();
		// For example, endsAtCampaignVictory true and result "victory" make ends true; in launcher
		// mode this skips the next-level branch, and the listener gets the result.
		final boolean ends = this.endsAtCampaignVictory && "victory".equals(result.result);
		// A saved game comes first, then a replay, then the next level. Each of these needs the
		// menu, so with a null menu only the listener branch can run.
		if ((this.menuUI != null) && (exit.getSavedGame() != null)) {
			if (!this.menuUI.startSavedGame(exit.getSavedGame())) {
				this.menuUI.showMapLoadError();
			}
		}
		else if ((this.menuUI != null) && (exit.getNextReplay() != null)) {
			if (!this.menuUI.startReplay(exit.getNextReplay(), exit.getNextReplayStartTick(),
					exit.isNextReplayForced())) {
				this.menuUI.showMapLoadError();
			}
		}
		else if ((this.menuUI != null) && exit.hasNextLevel() && !(this.launcherMode && ends)) {
			if (!this.menuUI.startMap(exit.getNextLevel(), exit.getNextComputerSlots())) {
				this.menuUI.showMapLoadError();
			}
		}
		else if (this.launcherMode && (this.gameEndListener != null)) {
			this.gameEndListener.gameEnded(result);
		}
	}

	/**
	 * Shows a model entry of a campaign in place of a mission; it plays until it is skipped.
	 */
	public boolean playModelMission(final String path, final int campaign, final String missionName,
			final String difficulty) {
		// Only records the entry and always answers true. The campaign and difficulty are read
		// only by skipModelMission when it builds the result.
		this.modelMission = path;
		this.modelMissionCampaign = campaign;
		this.modelMissionDifficulty = difficulty;
		return true;
	}

	/** Shows the model behind the glue screens, in the fog given; null shows none. */
	public void setModel(final String modelFullPath, final FogSettings fogSettings) {
		if (this.menuUI != null) {
			this.menuUI.setBackdropModel(modelFullPath, fogSettings);
		}
	}

	public boolean isPlayingModelMission() {
		return this.modelMission != null;
	}

	/**
	 * Ends the model entry that plays, which counts as watching it to its end: a launcher start
	 * then ends with the mission won.
	 */
	public void skipModelMission() {
		// The field is cleared before the listener is called, so a second skip, including one made
		// from inside the listener, returns at once.
		final String skipped = this.modelMission;
		if (skipped == null) {
			return;
		}
		this.modelMission = null;
		if (this.launcherMode && (this.gameEndListener != null)) {
			final GameResult result = new GameResult();
			result.result = "victory";
			result.kind = GameResult.KIND_CAMPAIGN;
			result.campaign = this.modelMissionCampaign;
			result.map = skipped;
			result.difficulty = this.modelMissionDifficulty;
			// The profile stays null when the menu was never made.
			result.profile = this.menuUI == null ? null : this.menuUI.getProfile();
			this.gameEndListener.gameEnded(result);
		}
	}

	/** Whether the loading screen is up: a start is under way, or the startup map has not begun yet. */
	public boolean isLoadingScreenShown() {
		// Before the menu exists, a startup map that is set means the loading screen counts as up
		// from the first frame.
		if (this.menuUI == null) {
			return this.startupMap != null;
		}
		return this.menuUI.isLoadingScreenShown();
	}

	/**
	 * Called by the menu when a start failed: a launcher start ends with an error result naming the
	 * map and the failure, and true tells that it took the failure over from the menu.
	 */
	public boolean mapLoadFailed(final MenuUI menu) {
		// Cleared in every case, so while the menu is null isLoadingScreenShown reports false
		// afterwards.
		this.startupMap = null;
		if (this.launcherMode && (this.gameEndListener != null)) {
			final GameResult result = new GameResult();
			result.result = "error";
			result.reason = menu.mapLoadFailureReason();
			result.issue = menu.mapLoadFailureIssue();
			result.profile = menu.getProfile();
			this.gameEndListener.gameEnded(result);
			return true;
		}
		// False leaves the failure for the menu to handle, as happens outside launcher mode or
		// with no listener.
		return false;
	}

	@Override
	public void show() {
		if (Gdx.input != null) {
			// Input is taken back on every show, so coming back from a game returns the keys and
			// taps to the menu.
			Gdx.input.setInputProcessor(this);
		}
		if (this.menuUI != null) {
			// A later show keeps the menu made before and does not run the whenLoaded actions
			// again.
			this.menuUI.returnFromGame();
			return;
		}
		try {
			final MenuUI menu = new MenuUI(ZalsalixGdxMapScreen.parseDataSources(this.zalsalixIni), this.zalsalixIni,
					this, this.game);
			// menuUI is set before main() runs, so any call that main makes back into this screen
			// already sees the menu.
			this.menuUI = menu;
			menu.main();
			// The batch is made only after main returns, so a throw from the constructor or main
			// leaves no batch behind.
			this.batch = new SpriteBatch();
		}
		catch (final RuntimeException e) {
			Log.error(e);
			// Reset so that render, input and whenLoaded act as if no menu was made. The queued
			// actions stay queued.
			this.menuUI = null;
			if (this.gameEndListener != null) {
				final GameResult result = new GameResult();
				result.result = "error";
				result.reason = GameResult.describeFailure(e);
				// Reported through startupFailed whether or not launcherMode is set, unlike the
				// launcher-only results elsewhere.
				this.gameEndListener.startupFailed(e, result);
			}
			return;
		}
		// The profile is applied before the queued actions, so a start queued by startMap already
		// uses it.
		this.menuUI.useProfile(this.startupProfile);
		// Runs a copy and clears the list first. Because menuUI is already set, a whenLoaded call
		// made from an action runs at once instead of adding to the list.
		final List<Consumer<MenuUI>> actions = new ArrayList<>(this.whenLoaded);
		this.whenLoaded.clear();
		for (final Consumer<MenuUI> action : actions) {
			action.accept(this.menuUI);
		}
	}

	@Override
	public void render(final float delta) {
		if (this.menuUI != null) {
			this.menuUI.update(delta);
			// The screen is cleared after update and before the menu draws, so each frame starts
			// from an empty color and depth buffer.
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			this.menuUI.render(this.batch, this.glyphLayout);
		}
	}

	@Override
	public void resize(final int width, final int height) {
		if (this.menuUI != null) {
			this.menuUI.resize(width, height);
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
	}

	@Override
	public void dispose() {
		if (this.menuUI != null) {
			this.menuUI.dispose();
			this.menuUI = null;
			// A non-null menu after show always has a batch, because a failed show nulls the menu
			// before any batch is made.
			this.batch.dispose();
		}
		// Queued actions are dropped, so a later show would build a new menu with an empty queue.
		this.whenLoaded.clear();
	}

	@Override
	public boolean keyDown(final int keycode) {
		// Every input event answers false (not handled) while there is no menu.
		return (this.menuUI != null) && this.menuUI.keyDown(keycode);
	}

	@Override
	public boolean keyUp(final int keycode) {
		return (this.menuUI != null) && this.menuUI.keyUp(keycode);
	}

	@Override
	public boolean keyTyped(final char character) {
		return (this.menuUI != null) && this.menuUI.keyTyped(character);
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
		return (this.menuUI != null) && this.menuUI.touchDown(screenX, screenY, screenY, pointer);
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
		return (this.menuUI != null) && this.menuUI.touchUp(screenX, screenY, screenY, pointer);
	}

	@Override
	public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
		// Cancelled touches are never passed on to the menu.
		return false;
	}

	@Override
	public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
		return (this.menuUI != null) && this.menuUI.touchDragged(screenX, screenY, screenY, pointer);
	}

	@Override
	public boolean mouseMoved(final int screenX, final int screenY) {
		return (this.menuUI != null) && this.menuUI.mouseMoved(screenX, screenY, screenY);
	}

	@Override
	public boolean scrolled(final float amountX, final float amountY) {
		return (this.menuUI != null) && this.menuUI.scrolled(amountX, amountY);
	}
}
