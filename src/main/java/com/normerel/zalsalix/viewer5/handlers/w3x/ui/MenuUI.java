package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.ZalsalixGdxMultiScreenGame;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LauncherKeys;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.MapIssueException;
import com.normerel.zalsalix.launcher.Profiles;
import com.normerel.zalsalix.parsers.fdf.FontGeneratorHolder;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.DataSourceFileHandle;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxHandler;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignMission;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The menu that games start from: the glue screens (main menu, single player with its profiles,
 * skirmish, load game, options, the loading screen) made from the game's frame definitions, the
 * game data, the profile in use and the menu's state. It reads the map that a start names into the
 * map configuration, and keeps why the last start failed. The screens move through
 * {@link MenuState}: a GOING_TO_ step waits until the glue models have played their sequence, then
 * the screen's own update takes the next step.
 */
public class MenuUI implements ZalsalixBaseUI {
	/** The table of contents of the game's frame definitions. */
	private static final String FRAME_DEFINITIONS = "UI\\FrameDef\\FrameDef.toc";

	/** The steps of the menu; the map screen takes over at GOING_TO_MAP. */
	public enum MenuState {
		MAIN_MENU, GOING_TO_MAIN_MENU, GOING_TO_SINGLE_PLAYER, SINGLE_PLAYER, SINGLE_PLAYER_PROFILE,
		GOING_TO_CAMPAIGN, GOING_TO_CAMPAIGN_PART2, CAMPAIGN, LEAVING_CAMPAIGN, GOING_TO_MISSION_SELECT,
		MISSION_SELECT, SKIRMISH, GOING_TO_MAP
	}

	final DataSource dataSource;
	final DataTable zalsalixIni;
	final ZalsalixGdxMenuScreen menuScreen;
	final ZalsalixGdxMultiScreenGame screenManager;
	MenuState menuState = MenuState.MAIN_MENU;
	/** The game data that maps are played on, when it is not the menu's own. */
	DataSource gameData;
	Viewport uiViewport;
	GameUI rootFrame;
	/** The viewer of the glue screens' models, and the scene of the interface's model frames. */
	MdxViewer viewer;
	Scene uiScene;
	/** The scene of the model behind the glue screens, and that model's instance. */
	private Scene backdropScene;
	private MdxComplexInstance backdrop;
	PlayerProfileManager profileManager;
	MenuProfiles profiles;
	MenuLoadingScreen loadingScreen;
	MenuSkirmish skirmish;
	UIFrame mainMenuFrame;
	UIFrame singlePlayerMenu;
	SpriteFrame glueSpriteLayerTopLeft;
	SpriteFrame glueSpriteLayerTopRight;
	SpriteFrame cursorFrame;
	private GlueTextButtonFrame[] singlePlayerButtons;
	MenuDialog dialog;
	/** Whether the glue screens' models wait, as for a start that goes straight into a map. */
	private boolean menuModelsDeferred;
	private SimpleFrame dialogHolder;
	private SavedGameDialog savedGames;
	private GameOptionsDialog optionsDialog;
	private FocusableFrame focusFrame;
	private UIFrame mouseDownFrame;
	private Music glueScreenLoop;
	/** The configuration of the last map that was read; a map that fails leaves it in place. */
	War3MapConfig currentMapConfig;
	private CampaignCatalog campaignCatalog;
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

	/**
	 * Null or empty names are ignored; any other name becomes the current profile, made first when
	 * there is none of that name, and the saves and progress go to it.
	 */
	public void useProfile(final String name) {
		this.profiles.useProfile(name);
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
				map.close();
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

	/**
	 * A custom map with the launcher's slots ({@link com.normerel.zalsalix.launcher.LauncherSlot}) and
	 * advanced options (their names, comma separated; null keeps the skirmish screen's); not a
	 * campaign game.
	 */
	public boolean startSkirmish(final String mapFile, final String slots, final String options) {
		setCampaign(-1, false);
		if (!startMap(mapFile, null)) {
			return false;
		}
		MenuSkirmish.applySlots(this.currentMapConfig, slots, ZalsalixConstants.RACE_MANAGER, getProfile());
		this.skirmish.applyOptions(this.currentMapConfig, options);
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
		return this.profileManager.getCurrentProfile();
	}

	private void closeStartingMap() {
		if (this.startingMapContents != null) {
			this.startingMapContents.close();
			this.startingMapContents = null;
		}
	}

	/**
	 * Makes the glue screens from the game's frame definitions and shows the main menu. The
	 * profiles are the engine's, in its preferences.
	 */
	@Override
	public void main() {
		this.uiViewport = new ExtendViewport(800, 600);
		this.uiViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		this.viewer = new MdxViewer(this.dataSource, new CanvasProvider() {
			@Override
			public float getWidth() {
				return Gdx.graphics.getWidth();
			}

			@Override
			public float getHeight() {
				return Gdx.graphics.getHeight();
			}
		});
		this.viewer.addHandler(new MdxHandler());
		this.backdropScene = this.viewer.addSimpleScene();
		this.uiScene = this.viewer.addSimpleScene();
		final GameUI.GameSkin skin = GameUI.loadSkin(this.dataSource, ZalsalixConstants.GAME_VERSION);
		final FrameTemplateEnvironment templates = new FrameTemplateEnvironment();
		try {
			GameUI.readTOCFile(this.dataSource, templates, FRAME_DEFINITIONS);
		}
		catch (final IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
		final String font = GameUI.trySkinField(skin.getSkin(), "MasterFont");
		this.rootFrame = new GameUI(this.dataSource, skin, this.uiViewport, templates, this.dataSource.has(font)
				? new FontGeneratorHolder(DataSourceFileHandle.ofResolved(this.dataSource, font))
				: null);
		this.rootFrame.setUiScene(this.uiScene);
		this.menuModelsDeferred = this.menuScreen.isLoadingScreenShown();
		this.glueSpriteLayerTopLeft = glueLayer("GlueSpriteLayerTopLeft", FramePoint.TOPLEFT);
		this.glueSpriteLayerTopRight = glueLayer("GlueSpriteLayerTopRight", FramePoint.TOPRIGHT);
		this.cursorFrame = new SpriteFrame("CursorFrame", this.rootFrame, this.uiScene);

		this.mainMenuFrame = this.rootFrame.createFrame("MainMenuFrame", this.rootFrame, 0, 0);
		onClick("SinglePlayerButton", () -> {
			this.mainMenuFrame.setVisible(false);
			setGlueLayersSequence("MainMenu Death");
			this.menuState = MenuState.GOING_TO_SINGLE_PLAYER;
		});
		onClick("OptionsButton", () -> this.optionsDialog.show());
		onClick("ExitButton", () -> Gdx.app.exit());

		this.singlePlayerMenu = this.rootFrame.createFrame("SinglePlayerMenu", this.rootFrame, 0, 0);
		this.singlePlayerMenu.setVisible(false);
		this.singlePlayerButtons = new GlueTextButtonFrame[] {
				onClick("ProfileButton", () -> this.profiles.open()),
				onClick("LoadSavedButton", () -> this.savedGames.showLoad()),
				onClick("SkirmishButton", () -> this.skirmish.open()),
				onClick("CancelButton", () -> {
					this.singlePlayerMenu.setVisible(false);
					this.profiles.hidePanel();
					setGlueLayersSequence("SinglePlayer Death");
					this.menuState = MenuState.GOING_TO_MAIN_MENU;
				}) };
		this.profileManager = new PlayerProfileManager(Gdx.app.getPreferences(Profiles.ENGINE_PREFERENCES));
		this.profiles = new MenuProfiles(this, this.profileManager);
		this.profiles.create();
		this.profiles.createNameText();
		this.skirmish = new MenuSkirmish(this);
		this.skirmish.create();
		this.loadingScreen = new MenuLoadingScreen(this);
		this.loadingScreen.create();
		this.loadingScreen.setWaitForTap(this.menuScreen.isWaitForTap());
		this.loadingScreen.setReforgedLoadingScreens(this.menuScreen.isReforgedLoadingScreens());
		this.loadingScreen.setReforgedPortrait(this.menuScreen.getReforgedPortrait());

		this.dialogHolder = new SimpleFrame("MenuDialogHolder", this.rootFrame);
		this.dialogHolder.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0, 0));
		this.rootFrame.add(this.dialogHolder);
		this.savedGames = new SavedGameDialog(this.rootFrame, this.uiViewport, this.dialogHolder, this.dialogHolder,
				new SavedGameDialog.Host() {
					@Override
					public void loadGame(final String slotName) {
						if (!startSavedGame(slotName)) {
							showMapLoadError();
						}
					}

					@Override
					public void saveGame(final String slotName) {
					}

					@Override
					public SavedGame.Loadability loadability(final FileHandle saveFile) {
						return SavedGame.loadability(saveFile);
					}

					@Override
					public void closed() {
						setFocusFrame(null);
					}

					@Override
					public void focusOn(final FocusableFrame frame) {
						setFocusFrame(frame);
					}
				});
		this.optionsDialog = new GameOptionsDialog(this.rootFrame, this.uiViewport, this.dialogHolder,
				this.dialogHolder, new GameOptionsDialog.Host() {
					@Override
					public void applied() {
						GameOptions.get().apply();
					}

					@Override
					public void closed() {
					}
				}, false, true);
		this.dialog = new MenuDialog(this.rootFrame, this.uiViewport);
		if (!this.menuModelsDeferred) {
			restoreMainMenuBackground();
			switchToMainMenuGlueScreenLoop();
		}
		setGlueLayersSequence("MainMenu Birth");
		this.rootFrame.positionBounds(this.rootFrame, this.uiViewport);
	}

	/** Loads the glue screens' models and their loop, which a start straight into a map left out. */
	void loadDeferredMenuModels() {
		if (this.menuModelsDeferred) {
			this.menuModelsDeferred = false;
			this.rootFrame.setSpriteFrameModel(this.glueSpriteLayerTopLeft,
					this.rootFrame.trySkinField("GlueSpriteLayerTopLeft"));
			this.rootFrame.setSpriteFrameModel(this.glueSpriteLayerTopRight,
					this.rootFrame.trySkinField("GlueSpriteLayerTopRight"));
		}
	}

	/** Hides the glue screens, their models and their loop while a map loads; the loading screen stays. */
	void hide() {
		this.mainMenuFrame.setVisible(false);
		this.singlePlayerMenu.setVisible(false);
		this.skirmish.hide();
		this.glueSpriteLayerTopLeft.setVisible(false);
		this.glueSpriteLayerTopRight.setVisible(false);
		setBackdropModel(null, null);
		switchGlueScreenLoop(null);
	}

	/** Brings back what a game or a start that failed took from the glue screens: the models and their loop. */
	void finishReturnFromGame() {
		this.glueSpriteLayerTopLeft.setVisible(true);
		this.glueSpriteLayerTopRight.setVisible(true);
		switchToMainMenuGlueScreenLoop();
	}

	/** A model frame of the glue screens at a corner of the screen, with the skin's model. */
	private SpriteFrame glueLayer(final String skinField, final FramePoint corner) {
		final SpriteFrame layer = new SpriteFrame(skinField, this.rootFrame, this.uiScene);
		if (!this.menuModelsDeferred) {
			this.rootFrame.setSpriteFrameModel(layer, this.rootFrame.trySkinField(skinField));
		}
		anchorGlueLayer(layer, corner);
		this.rootFrame.add(layer);
		return layer;
	}

	/** The button of that name runs the action when clicked. */
	private GlueTextButtonFrame onClick(final String buttonName, final Runnable action) {
		final GlueTextButtonFrame button = (GlueTextButtonFrame) this.rootFrame.getFrameByName(buttonName, 0);
		button.setOnClick(action);
		return button;
	}

	/** Plays the sequence on both glue models at the top of the screen. */
	void setGlueLayersSequence(final String sequence) {
		this.glueSpriteLayerTopLeft.setSequence(sequence);
		this.glueSpriteLayerTopRight.setSequence(sequence);
	}

	/** Places the frame at that point of the screen, as large as the design screen. */
	void anchorGlueLayer(final UIFrame frame, final FramePoint point) {
		final AbstractRenderableFrame layer = (AbstractRenderableFrame) frame;
		layer.addAnchor(new AnchorDefinition(point, 0, 0));
		layer.setWidth(GameUI.convertX(this.uiViewport, 0.8f));
		layer.setHeight(GameUI.convertY(this.uiViewport, 0.6f));
	}

	/** Stretches the frame over the whole width of the screen, whatever its shape. */
	void fillScreenWidth(final UIFrame frame) {
		final AbstractRenderableFrame layer = (AbstractRenderableFrame) frame;
		layer.clearFramePointAssignments();
		layer.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0, 0));
		layer.setWidth(this.uiViewport.getWorldWidth());
		layer.setHeight(this.uiViewport.getWorldHeight());
	}

	/** Shows a model backdrop over the screen at the given depth, in front of the glue models. */
	void placeBackdrop(final SpriteFrame backdrop, final float zDepth) {
		fillScreenWidth(backdrop);
		backdrop.setZDepth(zDepth);
	}

	/** The main menu's backdrop model behind the glue screens. */
	void restoreMainMenuBackground() {
		this.menuScreen.setModel(this.rootFrame.trySkinField("GlueSpriteLayerBackground", ZalsalixConstants.GAME_VERSION),
				null);
	}

	/** Loops the sound of that path behind the glue screens, in place of the one that played. */
	void switchGlueScreenLoop(final String soundPath) {
		if (this.glueScreenLoop != null) {
			this.glueScreenLoop.dispose();
			this.glueScreenLoop = null;
		}
		if ((soundPath != null) && this.dataSource.has(soundPath) && GameOptions.get().isMusic()) {
			this.glueScreenLoop = Gdx.audio.newMusic(new DataSourceFileHandle(this.dataSource, soundPath));
			this.glueScreenLoop.setLooping(true);
			this.glueScreenLoop.setVolume(GameOptions.get().getMusicVolume() / 100f);
			this.glueScreenLoop.play();
		}
	}

	void switchToMainMenuGlueScreenLoop() {
		switchGlueScreenLoop(this.rootFrame.trySkinField("GlueScreenLoop"));
	}

	/** Whether the single player screen's buttons take clicks, as while no transition plays. */
	void setSinglePlayerButtonsEnabled(final boolean enabled) {
		for (final GlueTextButtonFrame button : this.singlePlayerButtons) {
			button.setEnabled(enabled);
		}
	}

	/** Gives the keyboard to the frame, or to none for null. */
	void setFocusFrame(final FocusableFrame frame) {
		if (this.focusFrame != null) {
			this.focusFrame.onFocusLost();
		}
		this.focusFrame = frame;
		if (frame != null) {
			frame.onFocusGained();
		}
	}

	public MenuState getMenuState() {
		return this.menuState;
	}

	/**
	 * Shows the model behind the glue screens from its stand, in the fog given (none for null);
	 * null, or a model that the data lacks, shows none.
	 */
	public void setBackdropModel(final String path, final FogSettings fogSettings) {
		if (this.backdrop != null) {
			this.backdrop.detach();
			this.backdrop = null;
		}
		final MdxModel model = War3MapViewer.loadModelMdx(this.dataSource, this.viewer, path, PathSolver.DEFAULT,
				null);
		if (model != null) {
			this.backdrop = (MdxComplexInstance) model.addInstance(0);
			this.backdrop.setScene(this.backdropScene);
			SequenceUtils.randomStandSequence(this.backdrop);
		}
		final FogSettings fog = fogSettings == null ? new FogSettings() : fogSettings;
		final FogSettings target = this.backdropScene.fogSettings;
		target.style = fog.style;
		target.color = fog.color;
		target.density = fog.density;
		target.start = fog.start;
		target.end = fog.end;
	}

	/** Each step waits until the glue models have played their sequence, then goes on. */
	@Override
	public void update(final float deltaTime) {
		if (!this.glueSpriteLayerTopLeft.isSequenceEnded() || !this.glueSpriteLayerTopRight.isSequenceEnded()) {
			return;
		}
		switch (this.menuState) {
		case GOING_TO_MAIN_MENU:
			this.mainMenuFrame.setVisible(true);
			setGlueLayersSequence("MainMenu Birth");
			this.menuState = MenuState.MAIN_MENU;
			break;
		case GOING_TO_SINGLE_PLAYER:
			this.singlePlayerMenu.setVisible(true);
			setSinglePlayerButtonsEnabled(false);
			setGlueLayersSequence("SinglePlayer Birth");
			this.menuState = MenuState.SINGLE_PLAYER;
			break;
		case SINGLE_PLAYER:
			setSinglePlayerButtonsEnabled(true);
			break;
		default:
			if (!this.profiles.updateMenuState(this.menuState)) {
				this.skirmish.updateMenuState(this.menuState);
			}
		}
	}

	@Override
	public void render(final SpriteBatch batch, final GlyphLayout layout) {
		this.viewer.updateAndRender();
		this.uiViewport.apply();
		batch.setProjectionMatrix(this.uiViewport.getCamera().combined);
		batch.begin();
		if (!this.loadingScreen.render(batch, null, layout)) {
			this.rootFrame.render(batch, null, layout);
		}
		batch.end();
	}

	@Override
	public void gameClosed() {
	}

	/** Where the point of the screen lies on the design screen of the interface. */
	private Vector2 toInterface(final int screenX, final int screenY) {
		return this.uiViewport.unproject(new Vector2(screenX, screenY));
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final float worldScreenY, final int pointer) {
		final Vector2 at = toInterface(screenX, screenY);
		if (this.loadingScreen.continueAfterLoading()) {
			return true;
		}
		this.mouseDownFrame = this.rootFrame.touchDown(at.x, at.y, 0);
		if (this.mouseDownFrame instanceof ClickableFrame) {
			((ClickableFrame) this.mouseDownFrame).mouseDown(this.rootFrame, this.uiViewport);
		}
		if (this.mouseDownFrame instanceof FocusableFrame) {
			setFocusFrame((FocusableFrame) this.mouseDownFrame);
		}
		return this.mouseDownFrame != null;
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final float worldScreenY, final int pointer) {
		final Vector2 at = toInterface(screenX, screenY);
		final UIFrame upFrame = this.rootFrame.touchUp(at.x, at.y, 0);
		final UIFrame downFrame = this.mouseDownFrame;
		this.mouseDownFrame = null;
		if (downFrame instanceof ClickableFrame) {
			((ClickableFrame) downFrame).mouseUp(this.rootFrame, this.uiViewport);
			if (upFrame == downFrame) {
				((ClickableFrame) downFrame).onClick(0);
			}
		}
		return downFrame != null;
	}

	@Override
	public boolean touchDragged(final int screenX, final int screenY, final float worldScreenY, final int pointer) {
		return false;
	}

	@Override
	public boolean mouseMoved(final int screenX, final int screenY, final float worldScreenY) {
		return false;
	}

	@Override
	public void resize(final int width, final int height) {
		this.uiViewport.update(width, height, true);
		this.rootFrame.positionBounds(this.rootFrame, this.uiViewport);
	}

	/**
	 * The key goes to the frame with the focus, then to the open dialog, then to the visible
	 * buttons whose hotkey it is.
	 */
	@Override
	public boolean keyDown(final int keycode) {
		if (this.loadingScreen.continueAfterLoading()) {
			return true;
		}
		if ((this.focusFrame != null) && this.focusFrame.keyDown(keycode)) {
			return true;
		}
		if (this.savedGames.isShowing()) {
			return this.savedGames.keyDown(keycode);
		}
		if (this.optionsDialog.isShowing()) {
			return this.optionsDialog.keyDown(keycode);
		}
		return MenuHotkey.press(keycode, this.singlePlayerButtons);
	}

	/** A character goes to the frame with the focus. */
	public boolean keyTyped(final char character) {
		return (this.focusFrame != null) && this.focusFrame.keyTyped(character);
	}

	@Override
	public boolean keyUp(final int keycode) {
		return false;
	}

	@Override
	public boolean scrolled(final float amountX, final float amountY) {
		return false;
	}

	/** Lets go of the map that was about to start. */
	@Override
	public void dispose() {
		closeStartingMap();
		switchGlueScreenLoop(null);
		if (this.rootFrame != null) {
			this.rootFrame.dispose();
			this.viewer.dispose();
		}
	}
}
