package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.datasources.GpuMemory;
import com.normerel.zalsalix.datasources.GraphicsSet;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.lan.LanGameStart;
import com.normerel.zalsalix.lan.LockstepTurnManager;
import com.normerel.zalsalix.launcher.CustomCampaigns;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.MapIssueException;
import com.normerel.zalsalix.networking.GameTurnManager;
import com.normerel.zalsalix.networking.ZalsalixClient;
import com.normerel.zalsalix.networking.ZalsalixClientSendingOrderListener;
import com.normerel.zalsalix.networking.ZalsalixClientWriter;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.parsers.lua.LuaMapScript;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapObjectData;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.PerfStats;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.CampaignMaps;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.GameReplays;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayPlayback;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayRecording;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ChecksumSteps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfigStartLoc;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapPlacement;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandRecorder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListenerDelaying;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManagerEntry;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayException;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplayHeader;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.CurrentNetGameMapLookup;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.CurrentNetGameMapLookupFile;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.CurrentNetGameMapLookupPath;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;

/**
 * Prepares a map's configuration for {@link MenuUI} and runs the load-then-start
 * flow that turns a chosen map into a playing game. {@link #update(float)}
 * advances a load in progress frame by frame.
 */
final class MenuMapStart {
	/** When set, this system property decides whether a game counts as a campaign game. */
	static final String CAMPAIGN_GAME_PROPERTY = "zalsalix.campaignGame";

	private static final String MAP_LOAD_ERROR = "The map could not be started.";

	/**
	 * Share of the loading bar spent setting up the map screen once the map
	 * loader has finished.
	 */
	private static final float SETUP_BAR_SHARE = 0.1f;
	private final MenuUI menu;
	/**
	 * Null means no explicit setting, so isCampaignGame falls back to the system property and then
	 * the map name.
	 */
	private Boolean campaignGame;

	private ZalsalixGdxMapScreen startingScreen;
	private ZalsalixClient startingClient;
	/**
	 * -1 means no campaign.
	 */
	private int campaign = -1;
	private FileHandle pendingSavedGame;
	private boolean pendingSavedGameByScript;
	private boolean reforgedCampaign;
	private boolean loadedFixedPlayerSettings;
	private LoadingMap loadingMap;
	private String loadingMapFilename;
	private CReplayHeader loadingReplayHeader;
	private Random startLocationRandomOverride;
	private String reforgedGraphicsMap;
	private String mapLoadFailureReason;
	private MapIssue mapLoadFailureIssue = MapIssue.NONE;
	private Predicate<String> mapLoadFailureListener;
	private int mapLoadErrorCount;

	public MenuMapStart(final MenuUI menu) {
		this.menu = menu;
	}

	/**
	 * Applies the player slots a saved game recorded. Returns the saved local
	 * player's slot when it is a playing user slot, else {@code localPlayerIndex}.
	 */
	private int applySavedPlayerSlots(final War3MapConfig mapConfig, final int localPlayerIndex) {
		// If the header cannot be read, the slot is left as it was. An empty slot list leaves the
		// config untouched.
		final SavedGame.Header header;
		try {
			header = SavedGame.readHeader(pendingSavedGame);
		}
		catch (final IOException exception) {
			return localPlayerIndex;
		}
		if (!header.playerSlots.isEmpty()) {
			for (final SavedGame.PlayerSlot slot : header.playerSlots) {
				final int index = slot.index;
				// Slot indices outside 0 to MAX_PLAYERS - 1 are skipped.
				if ((index >= 0) && (index < ZalsalixConstants.MAX_PLAYERS)) {
					slot.applyTo(mapConfig.getPlayer(index));
				}
			}
			final int savedLocalPlayerIndex = header.localPlayerIndex;
			// The saved local slot is checked after the slots are applied, so it must now be a
			// playing user slot to be taken.
			if ((savedLocalPlayerIndex >= 0) && (savedLocalPlayerIndex < ZalsalixConstants.MAX_PLAYERS)
					&& (mapConfig.getPlayer(savedLocalPlayerIndex).getController() == CMapControl.USER)
					&& (mapConfig.getPlayer(savedLocalPlayerIndex).getSlotState() == CPlayerSlotState.PLAYING)) {
				return savedLocalPlayerIndex;
			}
		}
		return localPlayerIndex;
	}

	/**
	 * Restores the campaign context a saved game was made in: its campaign,
	 * whether it is a campaign game, its difficulty and whether the campaign uses
	 * reforged maps. Older saves lack some of these and are recognised by the map
	 * they play.
	 */
	private void continueSavedCampaign(final FileHandle savedGame, final boolean fromScript) {
		final SavedGame.Header header;
		try {
			header = SavedGame.readHeader(savedGame);
		}
		catch (final IOException exception) {
			return;
		}
		int campaignIndex = header.campaign;
		// Saves of format 9 or later store whether they are a campaign game. Older ones get it
		// from the campaign below.
		if (header.formatVersion >= 9) {
			campaignGame = header.campaignGame;
		}
		// Saves before format 7 store no usable campaign index, reforged flag or difficulty, so
		// the campaign is found from the map they play.
		if (header.formatVersion < 7) {
			campaignIndex = menu.campaigns.campaignOfMap(header.mapFile);
			// A save loaded by script whose map no campaign plays leaves the
			// campaign context alone.
			if ((campaignIndex < 0) && fromScript) {
				return;
			}
		}
		else {
			reforgedCampaign = header.reforgedCampaignMaps;
			if (header.difficulty != null) {
				menu.currentMapConfig.setGameDifficulty(header.difficulty);
			}
		}

		campaign = campaignIndex;
		if (header.formatVersion < 9) {
			// For formats before 9, a save counts as a campaign game when a campaign claims it or
			// when its header says it is one.
			campaignGame = (campaignIndex >= 0) || header.campaignGame;
		}
		menu.campaigns.setStartedCampaign(campaignIndex);
	}

	private String failureDialogText() {
		if (mapLoadFailureIssue != MapIssue.NONE) {
			return issueText(mapLoadFailureIssue);
		}
		if ((mapLoadFailureReason != null) && !mapLoadFailureReason.isEmpty()) {
			return mapLoadFailureReason;
		}
		return MAP_LOAD_ERROR;
	}

	private GraphicsSet gameGraphics(final String mapFileName) {
		return GraphicsSettings.gameGraphics(menu.zalsalixIni, isCampaignGame(mapFileName), reforgedCampaign,
				mapFileName.equals(reforgedGraphicsMap));
	}

	/**
	 * Whether the GPU reads ETC2 textures: it needs GL 3.0, and outside Android
	 * only counts when S3TC is not supported. Call after the GL context exists.
	 */
	private static boolean gpuReadsEtc2() {
		return Gdx.graphics.isGL30Available()
				&& ((Gdx.app.getType() == ApplicationType.Android)
						|| !Gdx.graphics.supportsExtension("GL_EXT_texture_compression_s3tc"));
	}

	private void internalStartMap(final String mapFileName, final int localPlayerIndex) {
		// This must run before the first gameGraphics call below, because it can set campaignGame
		// and reforgedCampaign, and gameGraphics reads both to choose the graphics set.
		if (pendingSavedGame != null) {
			continueSavedCampaign(pendingSavedGame, pendingSavedGameByScript);
		}
		menu.loadingScreen.beginLoading();

		final DataSource dataSource = GraphicsSettings.gameData(menu.gameData != null ? menu.gameData
				: ZalsalixGdxMapScreen.parseDataSources(menu.zalsalixIni), menu.zalsalixIni,
				gameGraphics(mapFileName));
		final War3MapViewer viewer = new War3MapViewer(dataSource, menu.screenManager, menu.currentMapConfig,
				GameTurnManager.PAUSED);
		viewer.setTextureSizeLimit(GraphicsSettings.textureSize(menu.zalsalixIni, gameGraphics(mapFileName),
				GpuMemory::desktopDefaultTextureSize, gpuReadsEtc2()));
		GraphicsSettings.MemoryTier memoryTier = GraphicsSettings.memoryTier();
		viewer.setTextureSkippedLevels(memoryTier.skippedLevels());
		viewer.setTextureBudget(memoryTier.textureBudget());
		logStartFacts(memoryTier, viewer, gameGraphics(mapFileName));
		viewer.setRenderScale(GraphicsSettings.renderScale(menu.zalsalixIni));
		int unitShadowMode = GameOptions.get().getUnitShadowMode();
		viewer.getDynamicShadowManager()
				.setModelShadows(unitShadowMode >= 0 ? unitShadowMode == 2
						: GraphicsSettings.modelUnitShadows(menu.zalsalixIni, gameGraphics(mapFileName),
								Gdx.app.getType() == ApplicationType.Android));
		viewer.getDynamicShadowManager().setSceneShadows(gameGraphics(mapFileName) != GraphicsSet.CLASSIC);
		viewer.setTextureCompression(
				GraphicsSettings.textureCompression(menu.zalsalixIni, gameGraphics(mapFileName),
						Gdx.app.getType() == ApplicationType.Android, gpuReadsEtc2()));
		// Block textures are used only off Android, with S3TC, and with either GL 3.0 or RGTC.
		viewer.setBlockTextures((Gdx.app.getType() != ApplicationType.Android)
				&& Gdx.graphics.supportsExtension("GL_EXT_texture_compression_s3tc")
				&& (Gdx.graphics.isGL30Available()
						|| Gdx.graphics.supportsExtension("GL_ARB_texture_compression_rgtc")));
		viewer.setCampaign(campaign, reforgedCampaign);
		viewer.setCampaignGame(isCampaignGame(mapFileName));
		// The pending save is copied to locals before setPendingLoad clears it. A later startMap
		// then does not apply this save's player slots again, and a later load does not restore
		// its campaign again.
		final FileHandle savedGame = pendingSavedGame;
		final boolean savedGameByScript = pendingSavedGameByScript;
		viewer.setSavedGameToLoad(savedGame, savedGameByScript);
		setPendingLoad(null, false);
		// This drops any header left from an earlier start, so startRecording can only pick up one
		// prepared for this map.
		loadingReplayHeader = null;
		final BeginGameInformation begin = menu.beginGameInformation;
		final CReplay replayToPlay = begin.replay;
		final LanGameStart lan = begin.lan;
		// A replay's seed and start time take priority over a LAN game's.
		if (replayToPlay != null) {
			viewer.setGameSeed(replayToPlay.getHeader().getSeed());
			viewer.setGameStartTime(replayToPlay.getHeader().getStartTime());
		}
		else if (lan != null) {
			// If the LAN seed is wider than int, the cast keeps only its low 32 bits.
			viewer.setGameSeed((int) lan.setup().seed);
			viewer.setGameStartTime(lan.startTime());
		}
		if ((replayToPlay == null) && (savedGame == null)) {
			// Replays and saved games are never recorded. A header that fails to build is logged,
			// and the game goes on unrecorded.
			final boolean recorded = GameReplays.isRecorded(isCampaignGame(mapFileName),
					menu.beginGameInformation.hostInetAddress != null);
			if (recorded) {
				try {
					loadingReplayHeader = (lan != null)
							? GameReplays.header(dataSource, mapFileName, viewer, menu.currentMapConfig,
									localPlayerIndex, lan.recordedAt(), lan.play().keyboardAndMouseSlots())
							: GameReplays.header(dataSource, mapFileName, viewer, menu.currentMapConfig,
									localPlayerIndex);
				}
				catch (final IOException | RuntimeException e) {
					Log.error("The game is not recorded: " + e);
				}
			}
		}
		viewer.worldScene.enableAudio();
		viewer.enableAudio();
		try {
			viewer.setMapFileName(mapFileName);
			final War3Map map = War3MapViewer.beginLoadingMap(dataSource, mapFileName);
			final War3MapW3i mapInfo = map.readMapInformation();
			final DataTable loadWorldEditData = viewer.loadWorldEditData(map);
			final WTS preloadWTS = viewer.preloadWTS(map);
			menu.loadingScreen.showMap(map, mapInfo, loadWorldEditData, preloadWTS, localPlayerIndex);
			// loadingMap is assigned only after the map has been read and shown. update treats a
			// non-null loadingMap as a load in progress.
			loadingMap = new LoadingMap(viewer, map, mapInfo);
		}
		catch (final IOException e) {
			// Wrapping the exception lets update's RuntimeException handler report it through
			// mapLoadFailed.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Whether the map being started counts as a campaign game: an explicit setting
	 * wins, then the {@code zalsalix.campaignGame} system property, then whether
	 * the map is one of the campaign maps.
	 */
	private boolean isCampaignGame(final String mapFileName) {
		if (campaignGame != null) {
			return campaignGame.booleanValue();
		}
		final String forcedCampaignGame = System.getProperty(CAMPAIGN_GAME_PROPERTY);
		if ((forcedCampaignGame != null) && !forcedCampaignGame.isEmpty()) {
			// Any non-empty value other than "true", in any case, makes the game a non-campaign
			// game.
			return Boolean.parseBoolean(forcedCampaignGame);
		}
		return CampaignMaps.isCampaignMap(mapFileName);
	}

	private String issueText(final MapIssue issue) {
		// Locale.ROOT keeps the key the same whatever the default locale is. The English text is
		// the fallback.
		return menu.rootFrame.smashString("SMASH_" + issue.message.toUpperCase(Locale.ROOT), issue.english);
	}

	private void loadAndCacheMapConfigs(final String fileName) throws IOException {
		final MapIssue unusable = MapIssue.ofName(fileName);
		if (unusable != MapIssue.NONE) {
			throw new MapIssueException(unusable, fileName);
		}
		final War3Map map;
		try {
			map = War3MapViewer.beginLoadingMap(menu.dataSource, fileName);
		}
		catch (final IllegalArgumentException notOnDisk) {
			throw new MapIssueException(MapIssue.MISSING, fileName);
		}
		final War3MapW3i w3i = map.readMapInformation();
		// This is kept per map. gameGraphics compares it with the file name being started, and it
		// is null for maps without reforged graphics.
		reforgedGraphicsMap = War3MapViewer.isReforgedGraphicsMap(w3i) ? fileName : null;
		requireJassScript(map, fileName);

		final WTS wts = Warcraft3MapObjectData.loadWTS(map);
		menu.rootFrame.setMapStrings(wts);
		final War3MapConfig newMapConfig = new War3MapConfig(ZalsalixConstants.MAX_PLAYERS);

		newMapConfig.applyPlayerLayout(w3i);
		newMapConfig.applyPlayerNames(w3i, menu.rootFrame::getTrigStr);
		newMapConfig.applyMapInformation(w3i);
		final Jass2.ConfigEnvironment configEnvironment = Jass2.loadConfig(map, menu.uiViewport, menu.uiScene,
				menu.rootFrame, newMapConfig, ZalsalixConstants.JASS_FILE_LIST);
		requireCompiledScript(configEnvironment.getScriptError());
		configEnvironment.config();

		// On a non-melee map this is 0, so the shuffle below moves no start location.
		final int observerSlot = prepareMeleeLobby(newMapConfig, w3i);
		shuffleStartLocations(newMapConfig, observerSlot,
				startLocationRandomOverride != null ? startLocationRandomOverride : startLocationRandom());

		// flag 32: fixed player settings
		loadedFixedPlayerSettings = w3i.hasFlag(32);
		// The new config replaces the current one only after every check above has passed. A map
		// that fails leaves the previous config in place.
		menu.currentMapConfig = newMapConfig;
	}

	/**
	 * One log line on every start: the memory tier, the device memory, the texture
	 * limits and budget, the GL renderer and version, and the process settings that
	 * shape a run.
	 */
	private void logStartFacts(final GraphicsSettings.MemoryTier memoryTier, final War3MapViewer viewer,
			final GraphicsSet set) {
		final IntBuffer gl = BufferUtils.newIntBuffer(16);
		Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, gl);
		final String forceHeadless = System.getProperty("zalsalix.simthread");
		Gdx.app.log("Zalsalix", "Game start: memory tier " + memoryTier + ", device RAM "
				+ GraphicsSettings.deviceMemoryMb()
				+ " MB, texture size limit " + viewer.getTextureSizeLimit() + " (GL max " + gl.get(0)
				+ "), levels skipped " + memoryTier.skippedLevels() + ", texture budget "
				+ (memoryTier.textureBudget() >> 20) + " MB, GL renderer " + Gdx.gl.glGetString(GL20.GL_RENDERER)
				+ ", GL version " + Gdx.gl.glGetString(GL20.GL_VERSION) + ", simulation thread "
				+ (forceHeadless == null ? "off" : forceHeadless) + ", data " + set.getIniName() + ", language "
				+ GameLanguage.effective(menu.zalsalixIni) + ", perf log " + (PerfStats.ENABLED ? "on" : "off"));
	}

	/**
	 * Logs why a map could not be loaded and, unless the failure listener handles
	 * it, shows the error.
	 *
	 * <p>
	 * An error can strike in the middle of the load, so whatever it left behind is
	 * disposed here.
	 */
	private void mapLoadFailed(final String mapFileName, final Exception error) {
		Log.error("Unable to load the map " + mapFileName + ":");
		Log.error(error);
		mapLoadFailureReason = GameResult.describeFailure(error);
		mapLoadFailureIssue = MapIssue.ofFailure(error);
		// A map screen whose setup failed goes, and its viewer with it.
		final ZalsalixGdxMapScreen failedScreen = startingScreen;
		startingScreen = null;
		startingClient = null;
		if (failedScreen != null) {
			loadingMap = null;
			try {
				failedScreen.dispose();
			}
			catch (final RuntimeException disposeFailure) {
				Log.error(disposeFailure);
			}
		}
		if (loadingMap != null) {
			try {
				loadingMap.viewer.dispose();
			}
			catch (final RuntimeException disposeFailure) {
				Log.error(disposeFailure);
			}
			loadingMap = null;
		}
		// Clearing beginGameInformation stops update from trying this load again on the next
		// frame.
		menu.beginGameInformation = null;
		loadingMapFilename = null;
		menu.loadingScreen.abandon();
		// A listener that returns true takes over the failure, and no dialog is shown. The reason
		// and issue are recorded first either way.
		if ((mapLoadFailureListener == null) || !mapLoadFailureListener.test(mapFileName)) {
			showMapLoadError();
		}
	}

	/**
	 * A slot to watch the game from among the first {@code MAX_PLAYERS - 4}:
	 * preferably one that is not playing and belongs to neither a user nor a
	 * computer, else any slot that is not playing; -1 when there is none.
	 */
	public static int observerSlot(final War3MapConfig mapConfig) {
		// Only the first MAX_PLAYERS - 4 slots are searched. The first pass prefers slots with
		// neither a user nor a computer controller.
		final int maxComputerPlayers = ZalsalixConstants.MAX_PLAYERS - 4;
		for (int i = 0; i < maxComputerPlayers; i++) {
			final CBasePlayer player = mapConfig.getPlayer(i);
			if ((player.getSlotState() != CPlayerSlotState.PLAYING) && (player.getController() != CMapControl.USER)
					&& (player.getController() != CMapControl.COMPUTER)) {
				return i;
			}
		}
		for (int i = 0; i < maxComputerPlayers; i++) {
			if (mapConfig.getPlayer(i).getSlotState() != CPlayerSlotState.PLAYING) {
				return i;
			}
		}
		return -1;
	}

	/** Restore the custom campaign a save came from and judge the map it plays in it. */
	private MapIssue playSavedCustomCampaign(final SavedGame.Header header) {
		// A save from outside any custom campaign stops whichever custom campaign is playing.
		if (header.customCampaign == null) {
			menu.campaigns.stopCustomCampaign();
			return MapIssue.ofRecordedMap(menu.dataSource, header.mapFile);
		}
		final File archive = CustomCampaigns.find(menu.zalsalixIni, header.customCampaign);
		if ((archive == null) || (menu.campaigns.playCustomCampaign(archive) == null)) {
			return MapIssue.MISSING;
		}
		// A map inside the campaign now playing is judged by its name only. Any other map is
		// judged as a recorded map in the data source.
		if (War3Campaign.playing().hasMap(header.mapFile)) {
			return MapIssue.ofName(header.mapFile);
		}
		return MapIssue.ofRecordedMap(menu.dataSource, header.mapFile);
	}

	/**
	 * On a melee map without fixed player settings, puts each of the map's players
	 * on a team of its own and lets the lobby pick the teams. Returns how many
	 * players were set up, or 0 for any other map.
	 */
	public static int prepareMeleeLobby(final War3MapConfig mapConfig, final War3MapW3i w3i) {
		// flag 4: melee map, flag 32: fixed player settings
		if (!w3i.hasFlag(4) || w3i.hasFlag(32)) {
			return 0;
		}
		// The count is capped at MAX_PLAYERS even if the map lists more players.
		final int playerCount = Math.min(ZalsalixConstants.MAX_PLAYERS, w3i.getPlayers().size());
		for (int i = 0; i < playerCount; i++) {
			mapConfig.getPlayer(i).setTeam(i);
		}
		mapConfig.setLobbyTeams(true);
		return playerCount;
	}

	/**
	 * Rethrows a map issue as it is and turns any other script compile error into
	 * one that says so.
	 */
	public static void requireCompiledScript(final Exception compileError) throws MapIssueException {
		if (compileError instanceof MapIssueException) {
			throw (MapIssueException) compileError;
		}
		// A null error means the script compiled, and the method returns.
		if (compileError != null) {
			throw new IllegalStateException(
					"The map's script does not compile: " + compileError.getMessage());
		}
	}

	/**
	 * Fails unless the map has a JASS script, or a Lua script while Lua is
	 * enabled.
	 */
	@SneakyThrows
	public static void requireJassScript(final War3Map map, final String mapFileName) {
		if (!map.hasJassScript() && !(LuaMapScript.isEnabled() && map.hasLuaScript())) {
			// A map with only a Lua script reports the LUA issue while Lua is disabled. A map with
			// neither script reports NO_SCRIPT.
			throw new MapIssueException(map.hasLuaScript() ? MapIssue.LUA : MapIssue.NO_SCRIPT, mapFileName);
		}
	}

	private void showStartingScreen() {
		final ZalsalixGdxMapScreen startingScreen = this.startingScreen;
		if (!startingScreen.isSetUp()) {
			// The map screen is set up a step per frame so that its progress
			// can drive the loading bar.
			startingScreen.setUpNext();
			if (!waitsForTap(menu.beginGameInformation)) {
				// This continues the bar after the loader's 90%. For example, a setup ratio of 0.5
				// shows 0.9 + 0.5 × 0.1 = 0.95.
				menu.loadingScreen.setLoadingProgress(0.9f + (startingScreen.getSetupRatio() * SETUP_BAR_SHARE));
			}
			return;
		}
		final ZalsalixClient startingClient = this.startingClient;
		// The fields are cleared before the screen switch, so update does not come back here. The
		// client thread starts only once the new screen is in place.
		this.startingScreen = null;
		this.startingClient = null;
		menu.screenManager.setScreen(startingScreen);
		loadingMap = null;
		menu.beginGameInformation = null;
		if (startingClient != null) {
			startingClient.startThread();
		}
	}

	/**
	 * Shuffles the start locations of the first {@code observerSlot} players
	 * unless placement is fixed.
	 */
	public static void shuffleStartLocations(final War3MapConfig mapConfig, final int observerSlot,
			final Random random) {
		if (mapConfig.getPlacement() == CMapPlacement.FIXED) {
			return;
		}
		final List<Integer> availableStartLocations = new ArrayList<>();
		for (int i = 0; i < observerSlot; i++) {
			availableStartLocations.add(mapConfig.getPlayer(i).getStartLocationIndex());
		}
		Collections.shuffle(availableStartLocations, random);
		// Without teams together, each of the first observerSlot players gets one of their own
		// locations back in random order, so no location is handed out twice.
		if (mapConfig.getPlacement() != CMapPlacement.TEAMS_TOGETHER) {
			for (int i = 0; i < observerSlot; i++) {
				mapConfig.getPlayer(i).setStartLocationIndex(availableStartLocations.get(i));
			}
			return;
		}
		// Teams together: the players of each team, in random order, take the
		// free locations nearest to the first free location at the team's turn.
		final LinkedHashMap<Integer, List<Integer>> teams = new LinkedHashMap<>();
		final List<Integer> order = new ArrayList<>();
		for (int i = 0; i < observerSlot; i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		for (final int playerIndex : order) {
			teams.computeIfAbsent(mapConfig.getPlayer(playerIndex).getTeam(), team -> new ArrayList<>())
					.add(playerIndex);
		}
		for (final List<Integer> members : teams.values()) {
			// Each player removes one of the observerSlot shuffled locations, so the list never
			// runs empty before the last player is placed.
			final War3MapConfigStartLoc anchor = mapConfig
					.getStartLoc(availableStartLocations.get(0));
			for (final int playerIndex : members) {
				int nearestIndex = 0;
				float nearestDistance = Float.MAX_VALUE;
				for (int i = 0; i < availableStartLocations.size(); i++) {
					final War3MapConfigStartLoc candidate = mapConfig
							.getStartLoc(availableStartLocations.get(i));
					final float dx = candidate.getX() - anchor.getX();
					final float dy = candidate.getY() - anchor.getY();
					final float distance = (dx * dx) + (dy * dy);
					if (distance < nearestDistance) {
						nearestDistance = distance;
						nearestIndex = i;
					}
				}
				mapConfig.getPlayer(playerIndex).setStartLocationIndex(availableStartLocations.remove(nearestIndex));
			}
		}
	}

	/** A random source for start locations; {@code zalsalix.seed} pins its seed. */
	private static Random startLocationRandom() {
		final Integer seed = Integer.getInteger("zalsalix.seed");
		// Integer.getInteger gives null when the property is missing or not a number, and an
		// unseeded Random is used then.
		return (seed != null) ? new Random(seed.intValue()) : new Random();
	}

	/**
	 * Consumes the replay header prepared at load time and starts recording to it.
	 * Returns the recording, or null when the game is not recorded.
	 */
	private ReplayRecording startRecording(final War3MapViewer warViewer, final ChecksumSteps steps) {
		final CReplayHeader header = loadingReplayHeader;
		// The header is consumed here so it starts at most one recording. A failure to start is
		// logged and the game runs unrecorded.
		loadingReplayHeader = null;
		if (header == null) {
			return null;
		}
		try {
			return GameReplays.startRecording(warViewer, header, steps);
		}
		catch (final IOException | RuntimeException e) {
			Log.error("The game is not recorded: " + e);
			return null;
		}
	}

	private boolean waitsForTap(final BeginGameInformation beginGameInformation) {
		// Only local games wait for a tap. Host, replay and LAN starts go straight on.
		return menu.loadingScreen.isWaitForTap() && (beginGameInformation.hostInetAddress == null)
				&& (beginGameInformation.replay == null) && (beginGameInformation.lan == null);
	}

	/** How many times the map load error was shown. */
	public int mapLoadErrorCount() {
		return mapLoadErrorCount;
	}

	public MapIssue mapLoadFailureIssue() {
		return mapLoadFailureIssue;
	}

	public String mapLoadFailureReason() {
		return mapLoadFailureReason;
	}

	public boolean prepareMapConfigs(final String fileName) {
		// Earlier failure details are cleared so a successful read reports none.
		mapLoadFailureReason = null;
		mapLoadFailureIssue = MapIssue.NONE;
		try {
			loadAndCacheMapConfigs(fileName);
			return true;
		}
		catch (final IOException | RuntimeException e) {
			Log.error("Unable to read the map " + fileName + ":");
			Log.error(e);
			mapLoadFailureReason = GameResult.describeFailure(e);
			mapLoadFailureIssue = MapIssue.ofFailure(e);
			return false;
		}
	}

	/** The campaign a game started from, or -1 for a game that is not one. */
	public void setCampaign(final int campaignIndex, final boolean reforged) {
		campaign = campaignIndex;
		campaignGame = Boolean.valueOf(campaignIndex >= 0);
		reforgedCampaign = reforged;
		menu.campaigns.setStartedCampaign(campaignIndex);
	}

	public void setMapLoadFailureListener(final Predicate<String> listener) {
		mapLoadFailureListener = listener;
	}

	public void setPendingLoad(final FileHandle savedGame, final boolean viaScript) {
		pendingSavedGame = savedGame;
		pendingSavedGameByScript = viaScript;
	}

	public void showMapLoadError() {
		menu.loadDeferredMenuModels();
		mapLoadErrorCount++;
		menu.finishReturnFromGame();
		menu.loadingScreen.abandon();
		menu.restoreMainMenuBackground();
		menu.campaigns.getFade().setVisible(false);
		menu.glueSpriteLayerTopLeft.setVisible(true);
		menu.glueSpriteLayerTopRight.setVisible(true);
		menu.setGlueLayersSequence("Death");
		menu.menuState = MenuUI.MenuState.GOING_TO_MAIN_MENU;
		menu.dialog.showError(failureDialogText(), null);
	}

	/**
	 * Start a game that arrived over the LAN. The local player takes the slot the
	 * LAN start assigns, or watches from a free slot when it has none. Returns
	 * false when no slot is left to watch from, or the map cannot be read.
	 */
	public boolean startLan(final LanGameStart lan) {
		final String mapFileName = lan.mapFile();
		// Every peer shuffles the start locations from the agreed seed, so
		// they all get the same ones.
		startLocationRandomOverride = new Random(lan.setup().seed);
		final boolean loaded;
		try {
			loaded = prepareMapConfigs(mapFileName);
		}
		finally {
			startLocationRandomOverride = null;
		}
		if (!loaded) {
			return false;
		}
		final War3MapConfig mapConfig = menu.currentMapConfig;
		// This runs after the map is read, so the campaign state of an earlier game is reset only
		// once the new map has been accepted.
		setCampaign(-1, false);

		menu.mainMenuFrame.setVisible(false);
		menu.campaigns.hideScreens();
		menu.campaigns.setMissionSelectMenuVisible(false);
		menu.skirmish.hide();
		menu.setGlueLayersSequence("Death");

		lan.applyTo(mapConfig, ZalsalixConstants.RACE_MANAGER);
		final BeginGameInformation beginGameInformation = new BeginGameInformation();
		menu.beginGameInformation = beginGameInformation;
		beginGameInformation.gameMapLookup = new CurrentNetGameMapLookupPath(mapFileName);
		beginGameInformation.lan = lan;
		menu.loadingScreen.setLanGame(lan);

		final int localSlot = lan.localSlot();
		// The watch slot is set even when the local player has a seat of its own.
		lan.setWatchSlot(observerSlot(mapConfig));
		final int viewerSlot;
		if (localSlot != -1) {
			viewerSlot = localSlot;
		}
		else {
			viewerSlot = observerSlot(mapConfig);
			if (viewerSlot == -1) {
				menu.beginGameInformation = null;
				Log.error("No slot is left to watch the game from: " + mapFileName);
				return false;
			}
		}
		beginGameInformation.localPlayerIndex = viewerSlot;
		menu.menuState = MenuUI.MenuState.GOING_TO_MAP;
		return true;
	}

	/**
	 * Start a game on the given map, on the previously selected difficulty.
	 * {@code computerPlayers} lists extra computer players as comma-separated
	 * {@code playerIndex:raceKey} entries; the local player takes the first user
	 * slot, or watches from a free slot. Returns false when the map cannot be read
	 * or no slot is left to watch from.
	 *
	 * <p>
	 * The load itself runs from {@link #update(float)}.
	 */
	public boolean startMap(final String fileName, final String computerPlayers) {
		final War3MapConfig previousConfig = menu.currentMapConfig;
		// The difficulty is captured before prepareMapConfigs replaces currentMapConfig. It is
		// NORMAL when no earlier config exists.
		final CMapDifficulty selectedDifficulty = (previousConfig == null) ? CMapDifficulty.NORMAL
				: previousConfig.getGameDifficulty();
		if (!prepareMapConfigs(fileName)) {
			return false;
		}
		final War3MapConfig mapConfig = menu.currentMapConfig;

		menu.mainMenuFrame.setVisible(false);
		mapConfig.setGameDifficulty(selectedDifficulty);
		menu.campaigns.hideScreens();
		menu.campaigns.setMissionSelectMenuVisible(false);
		menu.skirmish.hide();
		menu.setGlueLayersSequence("Death");

		final BeginGameInformation beginGameInformation = new BeginGameInformation();
		menu.beginGameInformation = beginGameInformation;
		beginGameInformation.gameMapLookup = new CurrentNetGameMapLookupPath(fileName);
		// The first user slot is the local player's; with fixed player
		// settings the other user slots stay empty.
		int humanSlot = -1;
		for (int playerIndex = 0; playerIndex < ZalsalixConstants.MAX_PLAYERS; playerIndex++) {
			final CBasePlayer player = mapConfig.getPlayer(playerIndex);
			if (player.getController() == CMapControl.USER) {
				// With fixed player settings, only the first user slot plays and later user slots
				// are emptied. Otherwise every user slot plays.
				if (loadedFixedPlayerSettings && (humanSlot != -1)) {
					player.setSlotState(CPlayerSlotState.EMPTY);
					continue;
				}
				player.setSlotState(CPlayerSlotState.PLAYING);
				if (humanSlot == -1) {
					humanSlot = playerIndex;
				}
			}
			else if (player.getController() == CMapControl.COMPUTER) {
				player.setSlotState(CPlayerSlotState.PLAYING);
				player.setAIDifficulty(AIDifficulty.NORMAL);
			}
		}
		if (computerPlayers != null) {
			// An entry like "3:human" makes slot 3 a playing NORMAL computer with that race
			// preference, and "5" alone leaves the race as it was. The index before the colon must
			// be an integer that getPlayer accepts.
			for (final String entry : computerPlayers.split(",")) {
				final String[] fields = entry.split(":");
				final CBasePlayer player = mapConfig.getPlayer(Integer.parseInt(fields[0].trim()));
				player.setController(CMapControl.COMPUTER);
				player.setSlotState(CPlayerSlotState.PLAYING);
				player.setAIDifficulty(AIDifficulty.NORMAL);
				if (fields.length > 1) {
					// The optional race key sets the computer's race preference.
					for (int i = 0; i < ZalsalixConstants.RACE_MANAGER.getEntryCount(); i++) {
						final CRaceManagerEntry race = ZalsalixConstants.RACE_MANAGER.get(i);
						if (race.getKey().equalsIgnoreCase(fields[1].trim())) {
							player.setRacePref(
									ZalsalixConstants.RACE_MANAGER.getRacePreferenceById(race.getRacePrefId()));
						}
					}
				}
				// A computer entry that takes the local player's slot moves the local player to
				// the first slot still controlled by a user.
				if (humanSlot == player.getId()) {
					humanSlot = -1;
				}
			}
			// This also runs when the map had no user slot at all. If no user slot remains, the
			// local player watches instead.
			if (humanSlot == -1) {
				for (int playerIndex = 0; playerIndex < ZalsalixConstants.MAX_PLAYERS; playerIndex++) {
					if (mapConfig.getPlayer(playerIndex).getController() == CMapControl.USER) {
						mapConfig.getPlayer(playerIndex).setSlotState(CPlayerSlotState.PLAYING);
						humanSlot = playerIndex;
						break;
					}
				}
			}
		}
		if (pendingSavedGame != null) {
			// The save's slots override both the map defaults and the computer entries above.
			humanSlot = applySavedPlayerSlots(mapConfig, humanSlot);
		}
		final int viewerSlot;
		if (humanSlot != -1) {
			// The profile name goes only to a seat the local player plays, never to a slot used
			// for watching.
			mapConfig.getPlayer(humanSlot).setName(menu.profileManager.getCurrentProfile());
			viewerSlot = humanSlot;
		}
		else {
			viewerSlot = observerSlot(mapConfig);
			if (viewerSlot == -1) {
				menu.beginGameInformation = null;
				Log.error("No slot is left to watch the game from: " + fileName);
				return false;
			}
		}
		beginGameInformation.localPlayerIndex = viewerSlot;
		menu.menuState = MenuUI.MenuState.GOING_TO_MAP;
		return true;
	}

	/**
	 * Start a game played back from a replay file, taking the map, the seats, the
	 * teams and the options from the recording itself.
	 *
	 * <p>
	 * The recording is checked first: an unsupported version, an unusable map or
	 * data it cannot be played on rejects it, the last unless forced.
	 *
	 * <p>
	 * Returns false when the file is rejected or the map the replay needs cannot be
	 * started.
	 */
	public boolean startReplay(final FileHandle file, final int hastenTicks, final boolean force) {
		mapLoadFailureReason = null;
		mapLoadFailureIssue = MapIssue.NONE;
		final CReplay replay;
		try {
			replay = GameReplays.load(file);
			if (!GameReplays.isSupported(replay.getHeader())) {
				throw new MapIssueException(MapIssue.REPLAY_VERSION,
						"v" + replay.getHeader().getEngineVersion());
			}
			final MapIssue archiveIssue = MapIssue.ofRecordedMap(menu.dataSource,
					replay.getHeader().getMapPath());
			if (archiveIssue != MapIssue.NONE) {
				throw new MapIssueException(archiveIssue, replay.getHeader().getMapPath());
			}
			// Judged against the data the game would run on.
			final DataSource digestSource = (menu.gameData != null) ? menu.gameData : menu.dataSource;
			final String behind = GameReplays.unplayableReason(replay, digestSource,
					menu.zalsalixIni);
			if (behind != null) {
				// Either the force argument or the zalsalix.replay.force system property lets an
				// unplayable replay run, but never an unsupported version or an unusable map.
				if (force || Boolean.getBoolean("zalsalix.replay.force")) {
					// Forced: played anyway, with the mismatch logged.
					Log.warn("Replay: played although " + behind);
				}
				else {
					throw new CReplayException(behind);
				}
			}
		}
		catch (final IOException e) {
			GameReplays.report("result=REJECTED reason=" + e.getMessage());
			mapLoadFailureReason = GameResult.describeFailure(e);
			mapLoadFailureIssue = MapIssue.ofFailure(e);
			return false;
		}
		final CReplayHeader header = replay.getHeader();
		final String warning = GameReplays.buildWarning(header);
		if (warning != null) {
			Log.warn("Replay: " + warning);
		}
		// The order matters here. setCampaign sets campaignGame to false, and the header's value
		// must then replace it.
		setCampaign(-1, false);
		campaignGame = header.isCampaignGame();
		if (!startMap(header.getMapPath(), null)) {
			return false;
		}
		final War3MapConfig mapConfig = menu.currentMapConfig;
		// The recording's seats, teams and options override what startMap chose, including the
		// local player index.
		header.applyTo(mapConfig, ZalsalixConstants.RACE_MANAGER);
		menu.beginGameInformation.localPlayerIndex = header.getLocalPlayerIndex();
		menu.beginGameInformation.replay = replay;
		menu.beginGameInformation.replayFile = file;
		menu.beginGameInformation.replayStartTick = hastenTicks;
		menu.beginGameInformation.replayForced = force;
		return true;
	}

	/**
	 * Continue from a savegame file: start its map like a fresh game, with the
	 * campaign of the save in place of the usual defaults. Returns false when the
	 * file cannot be read or its map cannot be started.
	 */
	public boolean startSavedGame(final FileHandle savedGame) {
		// Pending background save writes must be finished before the file is read.
		CSaveStorage.finishBackgroundWrites();
		try {
			final SavedGame.Header header = SavedGame.readHeader(savedGame);
			final MapIssue custom = playSavedCustomCampaign(header);
			if (custom != MapIssue.NONE) {
				mapLoadFailureReason = custom.english;
				mapLoadFailureIssue = custom;
				menu.singlePlayerMenu.setVisible(true);
				return false;
			}
			setPendingLoad(savedGame, false);
			reforgedCampaign = false;
			// Decided again from the save's header when the load begins.
			campaignGame = null;
			if (!startMap(header.mapFile, null)) {
				// The pending save is dropped on failure so it is not applied to the next map that
				// starts.
				setPendingLoad(null, false);
				return false;
			}
			menu.singlePlayerMenu.setVisible(false);
			return true;
		}
		catch (final IOException e) {
			Log.error(e);
			menu.singlePlayerMenu.setVisible(true);
			return false;
		}
	}

	public boolean update(final float deltaTime) {
		final BeginGameInformation beginGameInformation = menu.beginGameInformation;
		// The load only advances once menuState has moved on from GOING_TO_MAP. The method returns
		// true for every frame it handles and false when no load is pending.
		if ((beginGameInformation != null) && (menu.menuState != MenuUI.MenuState.GOING_TO_MAP)) {
			menu.campaigns.getFade().setVisible(false);
			PerfStats.loadingFrame();
			if (!beginGameInformation.loadingStarted) {
				final String fileName;
				final CurrentNetGameMapLookup gameMapLookup = beginGameInformation.gameMapLookup;
				if (gameMapLookup instanceof CurrentNetGameMapLookupFile) {
					final CurrentNetGameMapLookupFile fileLookup = (CurrentNetGameMapLookupFile) gameMapLookup;
					fileName = fileLookup.getFile().getAbsolutePath();
				}
				else if (gameMapLookup instanceof CurrentNetGameMapLookupPath) {
					fileName = ((CurrentNetGameMapLookupPath) gameMapLookup).getPath();
				}
				else {
					throw new IllegalStateException("Begin game information failed");
				}
				loadingMapFilename = fileName;
				try {
					internalStartMap(fileName, beginGameInformation.localPlayerIndex);
				}
				catch (final RuntimeException reported) {
					mapLoadFailed(fileName, reported);
					return true;
				}
				beginGameInformation.loadingStarted = true;
				return true;
			}
			if (loadingMap != null) {
				final MenuLoadingScreen loadingScreen = menu.loadingScreen;
				final int loadingPlayerIndex = beginGameInformation.localPlayerIndex;
				try {
					if (startingScreen != null) {
						showStartingScreen();
						return true;
					}
					if (loadingMap.activeMapLoader != null) {
						// Once the map is marked done, the loader is not run again. Frames spent
						// waiting for LAN peers or for a tap skip straight past it.
						if (!loadingScreen.isMapDone() && !loadingMap.activeMapLoader.processFor(33_000_000L)) {
							final float completionRatio = loadingMap.activeMapLoader.getCompletionRatio();
							loadingScreen.setLoadingProgress(
									waitsForTap(beginGameInformation) ? completionRatio : completionRatio * 0.9f);
							final LanGameStart lan = beginGameInformation.lan;
							if (lan != null) {
								lan.loadProgress(loadingMap.activeMapLoader.getCompletionRatio());
								loadingScreen.updateLanLoad();
							}
							return true;
						}
						loadingScreen.markMapDone();
						final LanGameStart lan = beginGameInformation.lan;
						if (lan != null) {
							lan.loaded();
							loadingScreen.updateLanLoad();
							if (!beginGameInformation.lan.isGo()) {
								loadingScreen.showWaitingForPlayers(deltaTime);
								return true;
							}
						}
						// Only local games wait for a tap.
						if (loadingScreen.holdsForTap() && waitsForTap(beginGameInformation)) {
							loadingScreen.showTapToContinue(deltaTime);
							return true;
						}
						loadingScreen.markMapStarted();
						ZalsalixClient zalsalixClient = null;
						final CPlayerUnitOrderListener orderListener;
						// Exactly one order path is chosen, in this priority: a host connection,
						// then a LAN game, then a replay, then a plain local game.
						if (beginGameInformation.hostInetAddress != null) {
							// This is a client connecting to a host:
							try {
								final InetAddress hostInetAddress = InetAddress
										.getByAddress(beginGameInformation.hostInetAddress);

								Log.warn("Connecting to address: " + hostInetAddress);
								zalsalixClient = new ZalsalixClient(hostInetAddress,
										beginGameInformation.hostUdpPort, loadingMap.viewer,
										beginGameInformation.sessionToken,
										beginGameInformation.serverSlotToMapSlot);
							}
							catch (final UnknownHostException e) {
								throw new RuntimeException(e);
							}
							catch (final IOException e) {
								throw new RuntimeException(e);
							}
							final ZalsalixClientWriter writer = zalsalixClient.getWriter();
							writer.joinGame();
							writer.send();
							orderListener = new ZalsalixClientSendingOrderListener(writer);
						}
						else if (beginGameInformation.lan != null) {
							final War3MapViewer warViewer = loadingMap.viewer;
							final LockstepTurnManager turnManager = beginGameInformation.lan
									.createTurnManager(warViewer);
							turnManager.setRecording(startRecording(warViewer, turnManager.checksumSteps()));
							warViewer.setGameTurnManager(turnManager);
							orderListener = beginGameInformation.lan.commandSender();
						}
						else if (beginGameInformation.replay != null) {
							// A replay being played back is not recorded again.
							final ReplayPlayback playback = new ReplayPlayback(beginGameInformation.replay,
									beginGameInformation.replayFile, loadingMap.viewer,
									beginGameInformation.replayStartTick);
							playback.setForced(beginGameInformation.replayForced);
							orderListener = playback.viewerCommands(loadingPlayerIndex);
							loadingMap.viewer.setGameTurnManager(playback);
						}
						else {
							final War3MapViewer warViewer = loadingMap.viewer;
							final CPlayerUnitOrderExecutor playerOrderExecutor = new CPlayerUnitOrderExecutor(
									loadingMap.viewer.simulation, loadingPlayerIndex);
							// In a local game, orders are held by the delaying listener and only
							// published when a turn completes, after the replay recording has
							// taken its step.
							final CPlayerUnitOrderListenerDelaying delayingListener = new CPlayerUnitOrderListenerDelaying(
									new CPlayerCommandRecorder(loadingMap.viewer.simulation, loadingPlayerIndex,
											playerOrderExecutor));
							final ReplayRecording replayRecording = startRecording(warViewer);
							warViewer.setGameTurnManager(new GameTurnManager() {

								@Override
								public void turnCompleted(final int turnNumber) {
									if (replayRecording != null) {
										replayRecording.afterStep();
									}
									delayingListener.publishDelayedActions();
								}

								@Override
								public void framesSkipped(final float skippedSeconds) {
								}

								@Override
								public int getLatestCompletedTurn() {
									// This is always Integer.MAX_VALUE, so no turn number is ever
									// past the latest completed one.
									return Integer.MAX_VALUE;
								}

								// While the game is paused, the commands given (to go on, a
								// script dialog's click) take effect at once.
								@Override
								public void whilePaused() {
									delayingListener.publishDelayedActions();
								}
							});
							orderListener = delayingListener;
						}
						startingScreen = new ZalsalixGdxMapScreen(loadingMap.viewer, menu.screenManager,
								menu.menuScreen, orderListener);
						// The client thread is not started yet. showStartingScreen starts it only
						// after the map screen has been set up and shown.
						startingClient = zalsalixClient;
						menu.hide();
						return true;
					}
					// This is reached on the frame after internalStartMap. The loader is created
					// here and is run a slice per frame from the next call onward.
					loadingMap.activeMapLoader = loadingMap.viewer.createMapLoader(loadingMap.map, loadingMap.mapInfo,
							loadingPlayerIndex);
					return true;
				}
				catch (final IOException | RuntimeException reported) {
					mapLoadFailed(loadingMapFilename, reported);
					return true;
				}
			}
		}
		return false;
	}

	/** {@link #startRecording}, with no checksum steps. */
	private ReplayRecording startRecording(final War3MapViewer warViewer) {
		return startRecording(warViewer, null);
	}

	/** Shows the map load error for the given reason and issue. */
	public void showMapLoadError(final String reason, final MapIssue issue) {
		mapLoadFailureReason = reason;
		mapLoadFailureIssue = issue;
		showMapLoadError();
	}

	public void showMapLoadError(final String reason) {
		showMapLoadError(reason, MapIssue.NONE);
	}

	public static void shuffleStartLocations(final War3MapConfig mapConfig, final int observerSlot) {
		shuffleStartLocations(mapConfig, observerSlot, startLocationRandom());
	}

	private static final class LoadingMap {
		private final War3MapViewer viewer;
		private final War3Map map;
		private final War3MapW3i mapInfo;
		/**
		 * Null until the frame after internalStartMap.
		 */
		private War3MapViewer.MapLoader activeMapLoader = null;

		public LoadingMap(final War3MapViewer viewer, final War3Map map, final War3MapW3i mapInfo) {
			this.viewer = viewer;
			this.map = map;
			this.mapInfo = mapInfo;
		}
	}
}
