package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.ZalsalixGdxMultiScreenGame;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LauncherKeys;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.MapIssueException;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The menu that games start from: it holds the game data, the profile in use and the menu's
 * state, reads the map that a start names into the map configuration, and keeps why the last
 * start failed. What it starts (map, save or replay, campaign, difficulty, slots) waits for the map
 * screen; the glue screens and the map load itself come with the renderer.
 */
public class MenuUI {
	/** The steps of the menu; the map screen takes over at GOING_TO_MAP. */
	public enum MenuState {
		MAIN_MENU, GOING_TO_MAP, GOING_TO_MAIN_MENU
	}

	final DataSource dataSource;
	final DataTable zalsalixIni;
	final ZalsalixGdxMenuScreen menuScreen;
	final ZalsalixGdxMultiScreenGame screenManager;
	MenuState menuState = MenuState.MAIN_MENU;
	/** The configuration of the last map that was read; a map that fails leaves it in place. */
	War3MapConfig currentMapConfig;
	private CampaignCatalog campaignCatalog;
	private String profile;
	private String startingMap;
	private War3Map startingMapContents;
	private String computerPlayers;
	private String options;
	private FileHandle startingSave;
	private LanGameStart startingLan;
	private FileHandle startingReplay;
	private int replayHastenTicks;
	private boolean replayForced;
	/** -1 for a game that is not a campaign mission. */
	private int campaign = -1;
	private boolean reforgedCampaign;
	private CMapDifficulty difficulty = CMapDifficulty.NORMAL;
	private String mapLoadFailureReason;
	private MapIssue mapLoadFailureIssue = MapIssue.NONE;
	private int mapLoadErrorCount;

	public MenuUI(final DataSource dataSource, final DataTable zalsalixIni, final ZalsalixGdxMenuScreen menuScreen,
			final ZalsalixGdxMultiScreenGame screenManager) {
		this.dataSource = dataSource;
		this.zalsalixIni = zalsalixIni;
		this.menuScreen = menuScreen;
		this.screenManager = screenManager;
	}

	/** The game data a LAN game is checked and started against. */
	public DataSource lanDataSource() {
		return this.dataSource;
	}

	/** Null or empty names are ignored; any other name becomes the profile that saves and progress go to. */
	public void useProfile(final String name) {
		if ((name != null) && !name.isEmpty()) {
			this.profile = name;
			CSaveStorage.setProfile(name);
		}
	}

	/**
	 * Reads the map into a new map configuration. Earlier failure details are cleared, so a map
	 * that reads reports none; a map that fails records its reason and issue and leaves the
	 * previous configuration.
	 */
	public boolean prepareMapConfigs(final String fileName) {
		this.mapLoadFailureReason = null;
		this.mapLoadFailureIssue = MapIssue.NONE;
		War3Map map = null;
		try {
			final MapIssue unusable = MapIssue.ofName(fileName);
			if (unusable != MapIssue.NONE) {
				throw new MapIssueException(unusable, fileName);
			}
			try {
				map = War3MapViewer.beginLoadingMap(this.dataSource, fileName);
			}
			catch (final IllegalArgumentException notOnDisk) {
				throw new MapIssueException(MapIssue.MISSING, fileName);
			}
			final MapIssue scriptIssue = MapIssue.of(map);
			if (scriptIssue != MapIssue.NONE) {
				throw new MapIssueException(scriptIssue, fileName);
			}
			final War3MapW3i w3i = map.readMapInformation();
			final War3MapConfig newMapConfig = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);
			newMapConfig.applyPlayerLayout(w3i);
			closeStartingMap();
			this.startingMapContents = map;
			this.currentMapConfig = newMapConfig;
			return true;
		}
		catch (final IOException | RuntimeException e) {
			Log.error("Unable to read the map " + fileName + ":");
			Log.error(e);
			this.mapLoadFailureReason = GameResult.describeFailure(e);
			this.mapLoadFailureIssue = MapIssue.ofFailure(e);
			if (map != null) {
				close(map);
			}
			return false;
		}
	}

	/**
	 * Starts a game on the given map, on the selected difficulty. {@code computerPlayers} lists
	 * extra computer players as comma-separated {@code playerIndex:raceKey} entries. Returns false
	 * when the map cannot be read.
	 */
	public boolean startMap(final String fileName, final String computerPlayers) {
		final CMapDifficulty selectedDifficulty = this.difficulty;
		if (!prepareMapConfigs(fileName)) {
			return false;
		}
		this.currentMapConfig.setGameDifficulty(selectedDifficulty);
		this.startingMap = fileName;
		this.computerPlayers = computerPlayers;
		this.menuState = MenuState.GOING_TO_MAP;
		return true;
	}

	/** A custom map with the launcher's slots and advanced options; not a campaign game. */
	public boolean startSkirmish(final String mapFile, final String slots, final String options) {
		setCampaign(-1, false);
		if (!startMap(mapFile, slots)) {
			return false;
		}
		this.options = options;
		return true;
	}

	/**
	 * A mission of the numbered campaign, on its classic or reforged map. A null difficulty keeps
	 * the current one. False when there is no such campaign or mission, or its map cannot be read.
	 */
	public boolean startCampaignMission(final int campaignNumber, final int mission, final CMapDifficulty difficulty,
			final boolean reforged) {
		final CampaignCatalog catalog = campaignCatalog();
		final CampaignCatalog.Entry entry = catalog == null ? null : catalog.getEntry(campaignNumber);
		final String mapFile = entry == null ? null : catalog.missionMapFilename(entry, mission, reforged);
		if (mapFile == null) {
			return false;
		}
		return startMission(campaignNumber, entry.getMissions(reforged).get(mission), mapFile, difficulty, reforged);
	}

	/**
	 * A mission of a custom campaign file, by its index in the classic mission list. A campaign
	 * without variable difficulty always plays NORMAL.
	 */
	public boolean startCustomCampaignMission(final File file, final int mission, final CMapDifficulty difficulty) {
		final CampaignCatalog catalog = campaignCatalog();
		final War3Campaign campaign;
		try {
			campaign = War3Campaign.play(file);
		}
		catch (final RuntimeException e) {
			Log.error("Unable to read the custom campaign " + file + ": " + e);
			War3Campaign.stopPlaying();
			CCampaignProgress.setCustomCampaign(null);
			return false;
		}
		CCampaignProgress.setCustomCampaign(campaign.getKey());
		final CampaignCatalog.Entry entry = catalog == null ? null
				: catalog.customEntry(campaign, CCampaignProgress.currentSnapshot());
		final List<CampaignMission> missions = entry == null ? null : entry.getMissions(false);
		if ((missions == null) || (mission < 0) || (mission >= missions.size())) {
			return false;
		}
		final CMapDifficulty played = campaign.getInfo().isVariableDifficulty() ? difficulty : CMapDifficulty.NORMAL;
		return startMission(CampaignCatalog.CUSTOM_CAMPAIGN, missions.get(mission), missions.get(mission).getMapFilename(),
				played, false);
	}

	private boolean startMission(final int campaignNumber, final CampaignMission mission, final String mapFile,
			final CMapDifficulty difficulty, final boolean reforged) {
		if (difficulty != null) {
			this.difficulty = difficulty;
		}
		setCampaign(campaignNumber, reforged);
		// A model entry is shown in the menu screen instead of being played as a map.
		if (mission.isModel()) {
			return this.menuScreen.playModelMission(mapFile, campaignNumber, mission.getMissionName(),
					this.difficulty.name().toLowerCase(java.util.Locale.ROOT));
		}
		return startMap(mapFile, null);
	}

	/** The campaign of the game that starts next, or -1 for a game that is not one. */
	private void setCampaign(final int campaignNumber, final boolean reforged) {
		this.campaign = campaignNumber;
		this.reforgedCampaign = reforged;
	}

	/** The campaign table of the chosen edition, read once; null when the data has none. */
	private CampaignCatalog campaignCatalog() {
		if (this.campaignCatalog == null) {
			try {
				final Element skin = GameUI.loadSkin(this.dataSource, ZalsalixConstants.GAME_VERSION).getSkin();
				final String table = CampaignCatalog.campaignFile(this.dataSource,
						version -> GameUI.trySkinField(skin, "CampaignFile", version),
						LauncherKeys.editionGameVersion(this.menuScreen.getCampaignEdition(),
								ZalsalixConstants.GAME_VERSION));
				this.campaignCatalog = CampaignCatalog.load(this.dataSource, table);
				CCampaignProgress.setCampaignList(this.campaignCatalog.getList());
			}
			catch (final IOException | RuntimeException e) {
				Log.error("Unable to read the campaign table: " + e);
			}
		}
		return this.campaignCatalog;
	}

	/** Continues the profile's saved game of that name; false when it is not there. */
	public boolean startSavedGame(final String saveName) {
		return startSavedGame(CSaveStorage.savedGame(saveName));
	}

	/** Continues a saved game of the current profile; false when the file is not there. */
	public boolean startSavedGame(final FileHandle savedGame) {
		if ((savedGame == null) || !savedGame.exists()) {
			this.mapLoadFailureReason = "The saved game " + savedGame + " is not there";
			this.mapLoadFailureIssue = MapIssue.NONE;
			return false;
		}
		this.startingSave = savedGame;
		this.menuState = MenuState.GOING_TO_MAP;
		return true;
	}

	/**
	 * Plays a replay, hastened by the given number of ticks; a forced replay plays even when the
	 * data or the build differ from the recording's. False when the file is not there.
	 */
	public boolean startReplay(final FileHandle file, final int hastenTicks, final boolean force) {
		if ((file == null) || !file.exists()) {
			this.mapLoadFailureReason = "The replay " + file + " is not there";
			this.mapLoadFailureIssue = MapIssue.NONE;
			return false;
		}
		setCampaign(-1, false);
		this.startingReplay = file;
		this.replayHastenTicks = hastenTicks;
		this.replayForced = force;
		this.menuState = MenuState.GOING_TO_MAP;
		return true;
	}

	/**
	 * Starts a game that arrived over the LAN on the agreed map. The local player takes the slot that
	 * the LAN start gives, or watches from a free slot when it has none. False when the map cannot
	 * be read or no slot is left to watch from.
	 */
	public boolean startLan(final LanGameStart lan) {
		final String mapFile = lan.mapFile();
		if (!prepareMapConfigs(mapFile)) {
			return false;
		}
		setCampaign(-1, false);
		lan.applyTo(this.currentMapConfig, ZalsalixConstants.RACE_MANAGER);
		final int watchSlot = observerSlot(this.currentMapConfig);
		lan.setWatchSlot(watchSlot);
		if ((lan.localSlot() == -1) && (watchSlot == -1)) {
			Log.error("No slot is left to watch the game from: " + mapFile);
			return false;
		}
		this.startingLan = lan;
		this.startingMap = mapFile;
		this.menuState = MenuState.GOING_TO_MAP;
		return true;
	}

	/**
	 * A slot to watch the game from among the first {@code MAX_PLAYERS - 4}: preferably one that is
	 * not playing and belongs to neither a user nor a computer, else any slot that is not playing;
	 * -1 when there is none.
	 */
	static int observerSlot(final War3MapConfig mapConfig) {
		final int searched = ZalsalixConstants.MAX_PLAYERS - 4;
		for (int i = 0; i < searched; i++) {
			final CBasePlayer player = mapConfig.getPlayer(i);
			if ((player.getSlotState() != CPlayerSlotState.PLAYING) && (player.getController() != CMapControl.USER)
					&& (player.getController() != CMapControl.COMPUTER)) {
				return i;
			}
		}
		for (int i = 0; i < searched; i++) {
			if (mapConfig.getPlayer(i).getSlotState() != CPlayerSlotState.PLAYING) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tears down the game that is running or starting and starts again through the given start.
	 * False when there is no game to start over.
	 */
	public boolean restartRunningGame(final Runnable startAgain) {
		final com.normerel.zalsalix.ZalsalixGdxMapScreen running = this.screenManager == null ? null
				: this.screenManager.getRunningMapScreen();
		if ((running == null) && (this.menuState != MenuState.GOING_TO_MAP)) {
			return false;
		}
		if (running != null) {
			this.screenManager.setScreen(this.menuScreen);
			running.dispose();
		}
		abandonStart();
		startAgain.run();
		return true;
	}

	/** Forgets what was about to start and goes back to the main menu. */
	private void abandonStart() {
		closeStartingMap();
		this.startingMap = null;
		this.startingSave = null;
		this.startingReplay = null;
		this.startingLan = null;
		this.computerPlayers = null;
		this.options = null;
		this.menuState = MenuState.MAIN_MENU;
	}

	/**
	 * Shows that the map could not be started: the start is dropped and the menu goes back to the
	 * main menu; a launcher start ends the game with the failure instead.
	 */
	public void showMapLoadError() {
		this.mapLoadErrorCount++;
		abandonStart();
		this.menuState = MenuState.GOING_TO_MAIN_MENU;
		Log.error("The map could not be started" + (this.mapLoadFailureReason == null ? "" : ": "
				+ this.mapLoadFailureReason));
		this.menuScreen.mapLoadFailed(this);
	}

	public String mapLoadFailureReason() {
		return this.mapLoadFailureReason;
	}

	public MapIssue mapLoadFailureIssue() {
		return this.mapLoadFailureIssue;
	}

	/** Whether a start is under way, so the loading screen is up. */
	public boolean isLoadingScreenShown() {
		return this.menuState == MenuState.GOING_TO_MAP;
	}

	public String getProfile() {
		return this.profile;
	}

	private void closeStartingMap() {
		if (this.startingMapContents != null) {
			close(this.startingMapContents);
			this.startingMapContents = null;
		}
	}

	private static void close(final War3Map map) {
		try {
			map.close();
		}
		catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	/** Lets go of the map that was about to start. */
	public void dispose() {
		closeStartingMap();
	}
}
