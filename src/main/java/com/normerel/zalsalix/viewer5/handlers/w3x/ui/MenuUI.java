/*
 * Builds the menu's glue screens from the frame definitions in main(), then drives them every
 * frame. update() moves the MenuState machine on once both corner glue models have finished their
 * sequences. render() draws the model viewer, then either the loading screen or the frame tree.
 * Input is turned into interface coordinates and sent to the frame under the pointer or to the
 * frame with the focus. The start methods hand off to MenuMapStart, MenuCampaigns and
 * MenuSkirmish, which share this object's menuState, currentMapConfig and beginGameInformation.
 * main() must run before any other method, because it creates the viewport, the root frame and
 * every helper.
 */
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
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.Profiles;
import com.normerel.zalsalix.parsers.fdf.FontGeneratorHolder;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SpriteFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.DataSourceFileHandle;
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.FocusableFrame;

import java.io.File;
import java.io.IOException;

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
		/**
		 * The GOING_TO_ and LEAVING_ values are transitions. update() handles GOING_TO_MAP,
		 * GOING_TO_MAIN_MENU, GOING_TO_SINGLE_PLAYER and SINGLE_PLAYER itself. Every other value
		 * goes to the profiles, then the campaigns, then the skirmish screen.
		 */
		MAIN_MENU, GOING_TO_MAIN_MENU, GOING_TO_SINGLE_PLAYER, SINGLE_PLAYER, SINGLE_PLAYER_PROFILE,
		GOING_TO_CAMPAIGN, GOING_TO_CAMPAIGN_PART2, CAMPAIGN, LEAVING_CAMPAIGN, GOING_TO_MISSION_SELECT,
		MISSION_SELECT, SKIRMISH, GOING_TO_MAP, LOADING_MAP
	}

	/**
	 * The one data source for frame definitions, fonts, glue models, backdrops and loop sounds; it
	 * is also what lanDataSource() returns.
	 */
	final DataSource dataSource;
	final DataTable zalsalixIni;
	final ZalsalixGdxMenuScreen menuScreen;
	final ZalsalixGdxMultiScreenGame screenManager;
	/**
	 * Written by the click actions, by update() and by the helpers. restartRunningGame() sets it
	 * back to MAIN_MENU.
	 */
	MenuState menuState = MenuState.MAIN_MENU;
	/** The game data that maps are played on, when it is not the menu's own. */
	DataSource gameData;
	/**
	 * An ExtendViewport with a minimum world of 800 by 600. Every touch position is unprojected
	 * through it, and the backdrop frames are sized from its world size.
	 */
	Viewport uiViewport;
	GameUI rootFrame;
	/** The viewer of the glue screens' models, and the scene of the interface's model frames. */
	MdxViewer viewer;
	Scene uiScene;
	/** The scene of the model behind the glue screens, and that model's instance. */
	private Scene backdropScene;
	private MdxComplexInstance backdrop;
	/**
	 * Backed by the engine's preferences, so the current profile outlasts the session;
	 * getProfile() reads it.
	 */
	PlayerProfileManager profileManager;
	MenuProfiles profiles;
	MenuLoadingScreen loadingScreen;
	MenuSkirmish skirmish;
	MenuCampaigns campaigns;
	MenuMapStart mapStart;
	/** What the game that starts takes from the menu; null while none starts. */
	BeginGameInformation beginGameInformation;
	UIFrame mainMenuFrame;
	UIFrame singlePlayerMenu;
	SpriteFrame glueSpriteLayerTopLeft;
	SpriteFrame glueSpriteLayerTopRight;
	SpriteFrame cursorFrame;
	/**
	 * Kept so the single player buttons can be disabled during a transition, and so keyDown can
	 * pass hotkeys to them.
	 */
	private GlueTextButtonFrame[] singlePlayerButtons;
	MenuDialog dialog;
	/** Whether the glue screens' models wait, as for a start that goes straight into a map. */
	private boolean menuModelsDeferred;
	private SimpleFrame dialogHolder;
	private SavedGameDialog savedGames;
	private GameOptionsDialog optionsDialog;
	/**
	 * Gets keyDown and keyTyped before anything else. Change it only through setFocusFrame so that
	 * the lost and gained calls stay paired.
	 */
	private FocusableFrame focusFrame;
	/**
	 * The frame hit at touchDown, kept until touchUp to decide whether the press became a click.
	 */
	private UIFrame mouseDownFrame;
	/**
	 * At most one loop plays; switchGlueScreenLoop disposes the old one before it makes another.
	 */
	private Music glueScreenLoop;
	/** The configuration of the last map that was read; a map that fails leaves it in place. */
	War3MapConfig currentMapConfig;

	/**
	 * Only stores the collaborators; no frame, viewer or helper exists until main() runs.
	 */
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
	 * Reads the map into a new map configuration; a map that fails records its reason and issue
	 * and leaves the previous configuration.
	 */
	public boolean prepareMapConfigs(final String fileName) {
		return this.mapStart.prepareMapConfigs(fileName);
	}

	/**
	 * Starts a game on the given map, on the selected difficulty. {@code computerPlayers} lists
	 * extra computer players as comma-separated {@code playerIndex:raceKey} entries. Returns false
	 * when the map cannot be read.
	 */
	public boolean startMap(final String fileName, final String computerPlayers) {
		return this.mapStart.startMap(fileName, computerPlayers);
	}

	/**
	 * A custom map with the launcher's slots ({@link com.normerel.zalsalix.launcher.LauncherSlot}) and
	 * advanced options (their names, comma separated; null keeps the skirmish screen's); not a
	 * campaign game. The local player takes the first person's slot of the slots given.
	 */
	public boolean startSkirmish(final String mapFile, final String slots, final String options) {
		// Clears any campaign set by an earlier start before the map is read, so this start is a
		// plain custom game.
		this.mapStart.setCampaign(-1, false);
		if (!startMap(mapFile, null)) {
			return false;
		}
		// applySlots returns -1 when the slots hold no person; the local player index that
		// startMap set then stays.
		final int localPlayer = MenuSkirmish.applySlots(this.currentMapConfig, slots, ZalsalixConstants.RACE_MANAGER,
				getProfile());
		if (localPlayer != -1) {
			this.beginGameInformation.localPlayerIndex = localPlayer;
		}
		// Options are applied after the slots, to the configuration that startMap has just read.
		this.skirmish.applyOptions(this.currentMapConfig, options);
		return true;
	}

	/**
	 * A mission of the numbered campaign, on its classic or reforged map. A null difficulty keeps
	 * the current one. False when there is no such campaign or mission, or its map cannot be read.
	 */
	public boolean startCampaignMission(final int campaignNumber, final int mission, final CMapDifficulty difficulty,
			final boolean reforged) {
		return this.campaigns.startCampaignMission(campaignNumber, mission, difficulty, reforged);
	}

	/**
	 * A mission of a custom campaign file, by its index in the classic mission list. A campaign
	 * without variable difficulty always plays NORMAL.
	 */
	public boolean startCustomCampaignMission(final File file, final int mission, final CMapDifficulty difficulty) {
		return this.campaigns.startCustomCampaignMission(file, mission, difficulty);
	}

	/** Continues the profile's saved game of that name; false when it is not there. */
	public boolean startSavedGame(final String saveName) {
		return startSavedGame(CSaveStorage.savedGame(saveName));
	}

	/** Continues a saved game of the current profile; false when it cannot be read or started. */
	public boolean startSavedGame(final FileHandle savedGame) {
		return this.mapStart.startSavedGame(savedGame);
	}

	/**
	 * Plays a replay, hastened by the given number of ticks; a forced replay plays even when the
	 * data or the build differ from the recording's.
	 */
	public boolean startReplay(final FileHandle file, final int hastenTicks, final boolean force) {
		return this.mapStart.startReplay(file, hastenTicks, force);
	}

	/** Starts a game that arrived over the LAN on the agreed map. */
	public boolean startLan(final LanGameStart lan) {
		return this.mapStart.startLan(lan);
	}

	/**
	 * Tears down the game that is running or starting and starts again through the given start.
	 * False when there is no game to start over.
	 */
	public boolean restartRunningGame(final Runnable startAgain) {
		// Without a screen manager there can be no running map screen; only a start that is still
		// loading then counts.
		final com.normerel.zalsalix.ZalsalixGdxMapScreen running = this.screenManager == null ? null
				: this.screenManager.getRunningMapScreen();
		if ((running == null) && (this.beginGameInformation == null)) {
			return false;
		}
		// The menu screen is shown before the running map screen is disposed, so the screen in use
		// is never the disposed one.
		if (running != null) {
			this.screenManager.setScreen(this.menuScreen);
			running.dispose();
		}
		// Clearing the start makes isLoadingScreenShown false. The loading screen is dropped and
		// the state is reset, so startAgain begins from a fresh main menu.
		this.beginGameInformation = null;
		this.loadingScreen.abandon();
		this.menuState = MenuState.MAIN_MENU;
		startAgain.run();
		return true;
	}

	/**
	 * Shows that the map could not be started: a launcher start ends the game with the failure,
	 * else the menu shows it and goes back to the main menu.
	 */
	public void showMapLoadError() {
		// mapLoadFailed returns true when it has handled the failure itself; only otherwise does
		// the menu show it.
		if (!this.menuScreen.mapLoadFailed(this)) {
			this.mapStart.showMapLoadError();
		}
	}

	public String mapLoadFailureReason() {
		return this.mapStart.mapLoadFailureReason();
	}

	public MapIssue mapLoadFailureIssue() {
		return this.mapStart.mapLoadFailureIssue();
	}

	/** Whether a start is under way, so the loading screen is up. */
	public boolean isLoadingScreenShown() {
		return this.beginGameInformation != null;
	}

	public String getProfile() {
		return this.profileManager.getCurrentProfile();
	}

	/**
	 * Makes the glue screens from the game's frame definitions and the engine's, and shows the main
	 * menu. The profiles are the engine's, in its preferences.
	 */
	@Override
	public void main() {
		this.uiViewport = new ExtendViewport(800, 600);
		this.uiViewport.update(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), true);
		// The canvas size is read from the window on every call, so the viewer follows resizes
		// without being told.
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
			// Both definition lists go into one template environment, and the root frame is built
			// from it, so frames from either list can be created by name.
			GameUI.readTOCFile(this.dataSource, templates, FRAME_DEFINITIONS);
			GameUI.readTOCFile(this.dataSource, templates, MeleeUI.ENGINE_TOC);
		}
		catch (final IOException e) {
			// A definition list that cannot be read stops the menu from being built, with an
			// unchecked exception.
			throw new java.io.UncheckedIOException(e);
		}
		final String font = GameUI.trySkinField(skin.getSkin(), "MasterFont");
		// The skin's master font is used only when the data has that file; otherwise the GameUI
		// gets no font holder.
		this.rootFrame = new GameUI(this.dataSource, skin, this.uiViewport, templates, this.dataSource.has(font)
				? new FontGeneratorHolder(DataSourceFileHandle.ofResolved(this.dataSource, font))
				: null);
		this.rootFrame.setUiScene(this.uiScene);
		// Must be set before glueLayer is called, because glueLayer reads it to decide whether to
		// give the corner layers their models now.
		this.menuModelsDeferred = this.menuScreen.isLoadingScreenShown();
		this.glueSpriteLayerTopLeft = glueLayer("GlueSpriteLayerTopLeft", FramePoint.TOPLEFT);
		this.glueSpriteLayerTopRight = glueLayer("GlueSpriteLayerTopRight", FramePoint.TOPRIGHT);
		this.cursorFrame = new SpriteFrame("CursorFrame", this.rootFrame, this.uiScene);

		this.mainMenuFrame = this.rootFrame.createFrame("MainMenuFrame", this.rootFrame, 0, 0);
		// The main menu hides and plays its exit sequence; update() shows the single player menu
		// once that sequence has ended.
		onClick("SinglePlayerButton", () -> {
			this.mainMenuFrame.setVisible(false);
			setGlueLayersSequence("MainMenu Death");
			this.menuState = MenuState.GOING_TO_SINGLE_PLAYER;
		});
		onClick("OptionsButton", () -> this.optionsDialog.show());
		onClick("ExitButton", () -> Gdx.app.exit());

		this.singlePlayerMenu = this.rootFrame.createFrame("SinglePlayerMenu", this.rootFrame, 0, 0);
		this.singlePlayerMenu.setVisible(false);
		// The actions refer to campaigns, profiles and savedGames, which are created further down.
		// This works because the actions only run on a click, after main() has returned.
		this.singlePlayerButtons = new GlueTextButtonFrame[] {
				onClick("CampaignButton", () -> this.campaigns.open()),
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
		this.mapStart = new MenuMapStart(this);
		// Lets a start that fails inside MenuMapStart reach the menu screen, which may end a
		// launcher start.
		this.mapStart.setMapLoadFailureListener(map -> this.menuScreen.mapLoadFailed(this));
		this.campaigns = new MenuCampaigns(this);
		this.campaigns.setEdition(this.menuScreen.getCampaignEdition());
		this.campaigns.loadCatalog();
		this.campaigns.create();
		this.loadingScreen = new MenuLoadingScreen(this);
		this.loadingScreen.create();
		this.loadingScreen.setWaitForTap(this.menuScreen.isWaitForTap());
		this.loadingScreen.setReforgedLoadingScreens(this.menuScreen.isReforgedLoadingScreens());
		this.loadingScreen.setReforgedPortrait(this.menuScreen.getReforgedPortrait());

		// Centred on the screen; both the saved game dialog and the options dialog are placed in
		// it.
		this.dialogHolder = new SimpleFrame("MenuDialogHolder", this.rootFrame);
		this.dialogHolder.addAnchor(new AnchorDefinition(FramePoint.CENTER, 0, 0));
		this.rootFrame.add(this.dialogHolder);
		this.savedGames = new SavedGameDialog(this.rootFrame, this.uiViewport, this.dialogHolder, this.dialogHolder,
				new SavedGameDialog.Host() {
					@Override
					public void loadGame(final String slotName) {
						// A save that cannot be started takes the usual failure path: the launcher
						// ends, or the menu shows the error.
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
						// Applying the options writes the shared GameOptions settings; the menu
						// keeps no copy of them.
						GameOptions.get().apply();
					}

					@Override
					public void closed() {
					}
				}, false, true);
		this.dialog = new MenuDialog(this.rootFrame, this.uiViewport);
		// While the models are deferred, no backdrop or loop is started. loadDeferredMenuModels
		// and returnFromGame supply them later.
		if (!this.menuModelsDeferred) {
			restoreMainMenuBackground();
			switchToMainMenuGlueScreenLoop();
		}
		// Starts the entry sequence that update() waits on before it takes any step.
		setGlueLayersSequence("MainMenu Birth");
		// Lays out every frame added above; resize() repeats this whenever the window changes.
		this.rootFrame.positionBounds(this.rootFrame, this.uiViewport);
	}

	/** Loads the glue screens' models and their loop, which a start straight into a map left out. */
	void loadDeferredMenuModels() {
		// The flag is cleared first, so later calls do nothing. Only the corner models are set
		// here; the backdrop and the loop come from returnFromGame.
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
		// A null path leaves no backdrop, and a null sound only stops the current loop.
		setBackdropModel(null, null);
		switchGlueScreenLoop(null);
	}

	/**
	 * The glue screens come back after a game: the campaigns as the game left their progress, then
	 * the main menu with its models, backdrop and loop.
	 */
	public void returnFromGame() {
		// The corner models must exist before finishReturnFromGame makes the layers visible again.
		loadDeferredMenuModels();
		this.loadingScreen.hide();
		this.loadingScreen.releaseTextures();
		this.campaigns.hideScreens();
		this.campaigns.onReturnFromGame(false);
		finishReturnFromGame();
		restoreMainMenuBackground();
		// update() shows the main menu and plays its entry sequence once the current sequences
		// have ended.
		this.menuState = MenuState.GOING_TO_MAIN_MENU;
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
			// The frame is always created, anchored and added, so a deferred model can be put into
			// it later.
			this.rootFrame.setSpriteFrameModel(layer, this.rootFrame.trySkinField(skinField));
		}
		anchorGlueLayer(layer, corner);
		this.rootFrame.add(layer);
		return layer;
	}

	/** The button of that name runs the action when clicked. */
	private GlueTextButtonFrame onClick(final String buttonName, final Runnable action) {
		// The named frame must be a GlueTextButtonFrame, or the cast throws while the menu is
		// being built.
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
		// 0.8 by 0.6 in the interface's units are converted through the viewport, so the layer is
		// as large as the design screen, anchored at its corner.
		layer.setWidth(GameUI.convertX(this.uiViewport, 0.8f));
		layer.setHeight(GameUI.convertY(this.uiViewport, 0.6f));
	}

	/** Stretches the frame over the whole width of the screen, whatever its shape. */
	void fillScreenWidth(final UIFrame frame) {
		final AbstractRenderableFrame layer = (AbstractRenderableFrame) frame;
		// Earlier anchors are dropped so that only the centre anchor positions the frame. The size
		// is the viewport's world size, which ExtendViewport can widen: a 1920 by 1080 window
		// gives a world of about 1066.7 by 600.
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
		// The model path comes from the skin for the game's version, and the menu screen shows
		// that model.
		this.menuScreen.setModel(this.rootFrame.trySkinField("GlueSpriteLayerBackground", ZalsalixConstants.GAME_VERSION),
				null);
	}

	/** Loops the sound of that path behind the glue screens, in place of the one that played. */
	void switchGlueScreenLoop(final String soundPath) {
		// The old loop is always disposed, even when nothing replaces it, so a null path means
		// silence.
		if (this.glueScreenLoop != null) {
			this.glueScreenLoop.dispose();
			this.glueScreenLoop = null;
		}
		// A new loop starts only when the path is given, the data has the file, and music is on.
		// The volume scales from percent, so a setting of 75 plays at 0.75.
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
		// Set to false while the single player entry sequence plays; the next update() in
		// SINGLE_PLAYER sets it back to true.
		for (final GlueTextButtonFrame button : this.singlePlayerButtons) {
			button.setEnabled(enabled);
		}
	}

	/** Gives the keyboard to the frame, or to none for null. */
	void setFocusFrame(final FocusableFrame frame) {
		// The old frame is told first. Passing the frame that already has the focus makes it lose
		// the focus and then gain it again.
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
		// The previous instance is detached first, so at most one backdrop is in the scene.
		if (this.backdrop != null) {
			this.backdrop.detach();
			this.backdrop = null;
		}
		// When no model comes back, as for a null path, no instance is made and only the fog below
		// changes.
		final MdxModel model = War3MapViewer.loadModelMdx(this.dataSource, this.viewer, path, PathSolver.DEFAULT,
				null);
		if (model != null) {
			// The instance goes into the backdrop scene, not the interface scene, and plays one of
			// its stand sequences chosen at random.
			this.backdrop = (MdxComplexInstance) model.addInstance(0);
			this.backdrop.setScene(this.backdropScene);
			SequenceUtils.randomStandSequence(this.backdrop);
		}
		// The fields are copied into the scene's own fog object. A null argument gives the
		// defaults of a new FogSettings.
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
		// mapStart.update runs on every frame because the condition evaluates it first. When it
		// returns true, or while either corner model is still in its sequence, no step is taken.
		if (this.mapStart.update(deltaTime)
				|| !this.glueSpriteLayerTopLeft.isSequenceEnded() || !this.glueSpriteLayerTopRight.isSequenceEnded()) {
			return;
		}
		switch (this.menuState) {
		case GOING_TO_MAP:
			// A map start waits for the exit sequences; the state then moves to LOADING_MAP, and
			// no glue screen is shown again.
			this.menuState = MenuState.LOADING_MAP;
			break;
		case GOING_TO_MAIN_MENU:
			this.mainMenuFrame.setVisible(true);
			setGlueLayersSequence("MainMenu Birth");
			this.menuState = MenuState.MAIN_MENU;
			break;
		case GOING_TO_SINGLE_PLAYER:
			this.singlePlayerMenu.setVisible(true);
			// The buttons stay disabled until the entry sequence ends, so a click cannot start a
			// second transition halfway through.
			setSinglePlayerButtonsEnabled(false);
			setGlueLayersSequence("SinglePlayer Birth");
			this.menuState = MenuState.SINGLE_PLAYER;
			break;
		case SINGLE_PLAYER:
			setSinglePlayerButtonsEnabled(true);
			break;
		default:
			// Each helper returns true when the state is one of its own; the skirmish screen is
			// tried last, and its result is not checked.
			if (!this.profiles.updateMenuState(this.menuState) && !this.campaigns.updateMenuState(this.menuState)) {
				this.skirmish.updateMenuState(this.menuState);
			}
		}
	}

	@Override
	public void render(final SpriteBatch batch, final GlyphLayout layout) {
		// The 3D models are drawn first, and the 2D frames are then batched over them in interface
		// coordinates.
		this.viewer.updateAndRender();
		this.uiViewport.apply();
		batch.setProjectionMatrix(this.uiViewport.getCamera().combined);
		batch.begin();
		// While the loading screen draws itself, the glue frames are not drawn at all.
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
		// Unprojecting turns a window position, with y measured down from the top, into the
		// viewport's world coordinates.
		return this.uiViewport.unproject(new Vector2(screenX, screenY));
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final float worldScreenY, final int pointer) {
		final Vector2 at = toInterface(screenX, screenY);
		// While the loading screen waits, any touch only lets it continue and reaches no frame.
		if (this.loadingScreen.continueAfterLoading()) {
			return true;
		}
		// The frame hit is kept for touchUp, which compares it with the frame under the release.
		this.mouseDownFrame = this.rootFrame.touchDown(at.x, at.y, 0);
		if (this.mouseDownFrame instanceof ClickableFrame) {
			((ClickableFrame) this.mouseDownFrame).mouseDown(this.rootFrame, this.uiViewport);
		}
		if (this.mouseDownFrame instanceof FocusableFrame) {
			setFocusFrame((FocusableFrame) this.mouseDownFrame);
		}
		// True only when some frame was hit, so touches on empty screen are not consumed.
		return this.mouseDownFrame != null;
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final float worldScreenY, final int pointer) {
		final Vector2 at = toInterface(screenX, screenY);
		final UIFrame upFrame = this.rootFrame.touchUp(at.x, at.y, 0);
		final UIFrame downFrame = this.mouseDownFrame;
		// Cleared before dispatch, so a release with no matching press never clicks anything.
		this.mouseDownFrame = null;
		if (downFrame instanceof ClickableFrame) {
			((ClickableFrame) downFrame).mouseUp(this.rootFrame, this.uiViewport);
			// A click needs the press and the release on the same frame. Pressing a button and
			// releasing elsewhere calls mouseUp but not onClick.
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
		// The viewport is updated first, so the frames are positioned against the new world size.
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
		// When the focused frame does not take the key, the key moves on to the dialogs and
		// hotkeys below.
		if ((this.focusFrame != null) && this.focusFrame.keyDown(keycode)) {
			return true;
		}
		// An open dialog gets the key and its answer is final, so hotkeys never reach the single
		// player buttons while a dialog is open.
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
		// The loop is stopped first. The frames and the viewer exist only once main() has run,
		// which is why they are behind the null check.
		switchGlueScreenLoop(null);
		if (this.rootFrame != null) {
			this.rootFrame.dispose();
			this.viewer.dispose();
		}
	}
}
