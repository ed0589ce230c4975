package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.lan.LockstepTurnManager;
import com.normerel.zalsalix.networking.GameTurnManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayPlayback;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.GameDataConstants;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Resource;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxHandler;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.Terrain;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWeatherEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.WeatherType;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplaySession;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedInterfaceState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameStartTime;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.sound.KeyedSounds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The world of a map in play. So far it opens a map's files, which the launcher, the LAN code and
 * the menus do before a game, and hosts the simulation: its turn manager, what pauses it, the
 * fast-forward target and the end of the game.
 */
public class War3MapViewer {
	/** Who paused the game; the game runs while none of them holds it. */
	public enum PauseSource {
		/** A player's pause command. */
		PLAYER,
		/** The map's script. */
		SCRIPT,
		/** The local player's game menu. */
		MENU,
		/** The replay controls. */
		REPLAY
	}

	/** Told once a fast-forward has reached its target, or stopped short of it. */
	public interface FastForwardListener {
		void reached(int steps, long nanos);
	}

	/** The in-game interface, which keeps its part of the interface state in a save. */
	public interface InterfaceStateKeeper {
		SavedInterfaceState captureInterfaceState();

		void restoreInterfaceState(SavedInterfaceState state);
	}

	/**
	 * A destructable that the game created after the map was loaded, as a save records it: a load
	 * creates it again, and the saved objects find it under the handle id that it had.
	 */
	public static final class CreatedDestructable {
		public final int savedHandleId;
		public final int typeId;
		public final float x;
		public final float y;
		public final float z;
		/** In degrees. */
		public final float facing;
		public final float scale;
		public final int variation;

		public CreatedDestructable(final int savedHandleId, final int typeId, final float x, final float y,
				final float z, final float facing, final float scale, final int variation) {
			this.savedHandleId = savedHandleId;
			this.typeId = typeId;
			this.x = x;
			this.y = y;
			this.z = z;
			this.facing = facing;
			this.scale = scale;
			this.variation = variation;
		}

		/** Reads the fields in the order that write writes them. */
		public static CreatedDestructable read(final DataInputStream in) throws IOException {
			return new CreatedDestructable(in.readInt(), in.readInt(), in.readFloat(), in.readFloat(), in.readFloat(),
					in.readFloat(), in.readFloat(), in.readInt());
		}

		public void write(final DataOutputStream out) throws IOException {
			out.writeInt(this.savedHandleId);
			out.writeInt(this.typeId);
			out.writeFloat(this.x);
			out.writeFloat(this.y);
			out.writeFloat(this.z);
			out.writeFloat(this.facing);
			out.writeFloat(this.scale);
			out.writeInt(this.variation);
		}
	}

	public CSimulation simulation;
	/** Whether the local player watches as an observer, having left the game. */
	private boolean observerView;
	/** The lobby's setup of the map: its players, teams and flags. */
	private final War3MapConfig mapConfig;
	/** The map file, as the menus and the saves name it. */
	private String mapFileName;
	int localPlayerIndex;
	/** The campaign that the map belongs to, -1 for none, 1000 for a custom campaign. */
	private int campaign = -1;
	private boolean reforgedCampaignMaps;
	/** The script environment of the map's script, which a save looks into for its Lua state. */
	Jass2.CommonEnvironment scriptEnvironment;
	/** The scripts that the map's script started (its AIs), in their order; a load starts them again. */
	final List<SavedGame.AiEntry> loadedScripts = new ArrayList<>();
	/** The destructables created since the map was loaded, in their order. */
	final List<CreatedDestructable> createdDestructables = new ArrayList<>();
	InterfaceStateKeeper interfaceStateKeeper;
	/** The save to load once the map is loaded, and whether a script asked for it. */
	private FileHandle savedGameToLoad;
	private boolean savedGameLoadedByScript;
	/** How far the simulation may run; until a game's own manager is set, it does not run. */
	GameTurnManager gameTurnManager = GameTurnManager.PAUSED;
	/** What the script has set of the interface's state: selection, cursor, origin frames... */
	public final ScriptUiState scriptUiState = new ScriptUiState();
	private final Set<PauseSource> pauseSources = EnumSet.noneOf(PauseSource.class);
	boolean gameEnded;
	/** Game seconds per real second. */
	float timeScale = 1f;
	/** The game turn tick to run to without rendering, or -1 when not fast-forwarding. */
	int fastForwardTarget = -1;
	FastForwardListener fastForwardReached;
	int fastForwardSteps;
	long fastForwardNanos;
	private ReplaySession replaySession;
	private int gameSeed;
	private CGameStartTime gameStartTime;
	private boolean campaignGame;
	/** The ubersplats that scripts created, which a save keeps. */
	private final List<RenderUbersplat> scriptUbersplats = new ArrayList<>();
	/** The scene that shows the world's models; null until the world is shown. */
	public Scene worldScene;
	/** The ground that effects stand on; null until the map's terrain is loaded. */
	public Terrain terrain;
	/** The lightning types by name (Splats\LightningData.slk); null until loaded. */
	public DataTable lightningDataTable;
	/** The render peers of the simulation's units. */
	public final Map<CUnit, RenderUnit> unitToRenderPeer = new HashMap<>();
	/** The effects shown until they are done: spell effects, projectiles and attack art. */
	public final List<RenderEffect> projectiles = new ArrayList<>();
	/** The lightnings made and not yet removed. */
	private final List<RenderLightningEffect> lightnings = new ArrayList<>();
	/** The weather types by id (TerrainArt\Weather.slk). */
	public Map<War3ID, WeatherType> weatherTypes = new HashMap<>();
	/** The weather effects made and not yet removed. */
	private final List<RenderWeatherEffect> weatherEffects = new ArrayList<>();
	/** Reads the models that the viewer builds itself, such as the weather's. */
	private final MdxHandler builtModelHandler = new MdxHandler();
	/** The interface's sounds by label; null until loaded. */
	public KeyedSounds uiSounds;
	/** Where the interface's sounds play; null until the map screen gives it. */
	private AudioContext uiAudioContext;
	/** The map's files; null until a map is loaded. */
	public War3Map mapMpq;
	/**
	 * The sounds that scripts play from files, one per file name; null until the map screen's audio
	 * makes them.
	 */
	SharedFileSounds<Sound> fileSounds;

	public War3MapViewer() {
		this(null);
	}

	/**
	 * @param mapConfig the lobby's setup of the map, which the game's players follow
	 */
	public War3MapViewer(final War3MapConfig mapConfig) {
		this.mapConfig = mapConfig;
	}

	/**
	 * Opens a map of the data source, packed or unpacked, else a map file or folder on disk; a map
	 * found nowhere throws IllegalArgumentException.
	 */
	public static War3Map beginLoadingMap(final DataSource dataSource, final String mapFileName) throws IOException {
		return new War3Map(dataSource, mapFileName);
	}

	/**
	 * Whether the map is made for the high definition graphics alone, so that it is played with
	 * them whatever the preferences say.
	 */
	public static boolean isReforgedGraphicsMap(final War3MapW3i w3i) {
		final int modes = w3i.getSupportedModes();
		return ((modes & War3MapW3i.MODE_HIGH_DEFINITION) != 0) && ((modes & War3MapW3i.MODE_STANDARD) == 0);
	}

	public GameTurnManager getGameTurnManager() {
		return this.gameTurnManager;
	}

	public void setGameTurnManager(final GameTurnManager gameTurnManager) {
		this.gameTurnManager = gameTurnManager;
	}

	/** Whether the game shown is a replay played back. */
	public boolean isReplayPlayback() {
		return this.gameTurnManager instanceof ReplayPlayback;
	}

	/** Whether the game runs over the network, in lockstep with other players' games. */
	public boolean isNetworkGame() {
		return this.gameTurnManager instanceof LockstepTurnManager;
	}

	public boolean isGamePaused() {
		return !this.pauseSources.isEmpty();
	}

	public boolean isGamePaused(final PauseSource source) {
		return this.pauseSources.contains(source);
	}

	/** Each source pauses on its own; the game goes on once every source let go. */
	public void setGamePaused(final PauseSource source, final boolean paused) {
		if (paused) {
			this.pauseSources.add(source);
		}
		else {
			this.pauseSources.remove(source);
		}
	}

	public boolean isGameEnded() {
		return this.gameEnded;
	}

	/** Ends the game: the simulation runs no further step, and the replay session is told. */
	public void showGameEnd() {
		this.gameEnded = true;
		if (this.replaySession != null) {
			this.replaySession.gameEnded();
		}
	}

	public boolean isFastForwarding() {
		return this.fastForwardTarget >= 0;
	}

	/**
	 * Arms a fast-forward to the game turn tick: the steps run on later frames without rendering,
	 * and the listener, which may be null, gets the totals of this run only.
	 */
	public void fastForwardTo(final int targetSimulationFrame, final FastForwardListener fastForwardListener) {
		this.fastForwardTarget = targetSimulationFrame;
		this.fastForwardReached = fastForwardListener;
		this.fastForwardSteps = 0;
		this.fastForwardNanos = 0;
	}

	/** The replay being recorded or played with this game; it learns of the game's end. */
	public void setReplaySession(final ReplaySession replaySession) {
		this.replaySession = replaySession;
	}

	public float getTimeScale() {
		return this.timeScale;
	}

	public int getGameSeed() {
		return this.gameSeed;
	}

	/**
	 * The seed of the game's random numbers, the same on every player's machine; it seeds the
	 * simulation's random once the simulation exists.
	 */
	public void setGameSeed(final int gameSeed) {
		this.gameSeed = gameSeed;
		if (this.simulation != null) {
			this.simulation.setRandomSeed(gameSeed);
		}
	}

	/**
	 * The seed of a loaded save: the simulation's random goes on from its saved state, so only the
	 * seed that the game reports changes.
	 */
	public void setGameSeedForSavedGame(final int gameSeed) {
		this.gameSeed = gameSeed;
	}

	public CGameStartTime getGameStartTime() {
		return this.gameStartTime;
	}

	public void setGameStartTime(final CGameStartTime gameStartTime) {
		this.gameStartTime = gameStartTime;
	}

	public boolean isCampaignGame() {
		return this.campaignGame;
	}

	public void setCampaignGame(final boolean campaignGame) {
		this.campaignGame = campaignGame;
	}

	public War3MapConfig getMapConfig() {
		return this.mapConfig;
	}

	public String getMapFileName() {
		return this.mapFileName;
	}

	public void setMapFileName(final String mapFileName) {
		this.mapFileName = mapFileName;
	}

	public int getLocalPlayerIndex() {
		return this.localPlayerIndex;
	}

	/** The game's data settings, those its simulation was made with. */
	public GameDataConstants getGameData() {
		return this.simulation.getGameData();
	}

	/** The local player left the game and stays on as an observer: from now on it sees the whole map. */
	public void swapObserver() {
		this.observerView = true;
	}

	public boolean isObserverView() {
		return this.observerView;
	}

	/** Whether the game on this screen is seen as the player sees it: the local player's. */
	public boolean isViewedPlayer(final int playerIndex) {
		return playerIndex == this.localPlayerIndex;
	}

	public int getCampaign() {
		return this.campaign;
	}

	public boolean isReforgedCampaignMaps() {
		return this.reforgedCampaignMaps;
	}

	/** The campaign of the map and whether its maps are the remastered ones. */
	public void setCampaign(final int campaign, final boolean reforgedCampaignMaps) {
		this.campaign = campaign;
		this.reforgedCampaignMaps = reforgedCampaignMaps;
	}

	public Jass2.CommonEnvironment getScriptEnvironment() {
		return this.scriptEnvironment;
	}

	/** The save to load once the map is loaded; null for a new game. */
	public void setSavedGameToLoad(final FileHandle savedGame, final boolean byScript) {
		this.savedGameToLoad = savedGame;
		this.savedGameLoadedByScript = (savedGame != null) && byScript;
	}

	/** Whether the map's script loaded the save that this game comes from. */
	public boolean isSavedGameLoadedByScript() {
		return this.savedGameLoadedByScript;
	}

	public List<SavedGame.AiEntry> getLoadedScripts() {
		return this.loadedScripts;
	}

	public List<CreatedDestructable> getCreatedDestructables() {
		return this.createdDestructables;
	}

	/**
	 * Creates a destructable of a save again, through the render controller that records created
	 * destructables; the record of the save then stands in place of the new one, with its handle
	 * id.
	 */
	public CDestructable createDestructableForSavedGame(final CreatedDestructable createdDestructable) {
		final int recorded = this.createdDestructables.size();
		final CDestructable destructable = this.simulation.getSimulationRenderController().createDestructableZ(
				new War3ID(createdDestructable.typeId), createdDestructable.x, createdDestructable.y,
				createdDestructable.z, createdDestructable.facing, createdDestructable.scale,
				createdDestructable.variation);
		if (this.createdDestructables.size() > recorded) {
			this.createdDestructables.remove(this.createdDestructables.size() - 1);
		}
		this.createdDestructables.add(createdDestructable);
		return destructable;
	}

	public void setInterfaceStateKeeper(final InterfaceStateKeeper interfaceStateKeeper) {
		this.interfaceStateKeeper = interfaceStateKeeper;
	}

	/** The interface state that a save keeps; without an in-game interface it holds the defaults. */
	public SavedInterfaceState captureInterfaceState() {
		return (this.interfaceStateKeeper == null) ? new SavedInterfaceState()
				: this.interfaceStateKeeper.captureInterfaceState();
	}

	public void restoreInterfaceState(final SavedInterfaceState state) {
		if (this.interfaceStateKeeper != null) {
			this.interfaceStateKeeper.restoreInterfaceState(state);
		}
	}

	/**
	 * Before a save's objects replace the game's, the units that are shown lose their render peers,
	 * and the effects, lightnings, weather and script ubersplats leave the world;
	 * {@link #finishLoadingSavedGame} shows the loaded game.
	 */
	public void clearRenderPeersForSavedGame() {
		final SimulationRenderController renderController = this.simulation.getSimulationRenderController();
		if (renderController != null) {
			for (final CUnit unit : new ArrayList<>(this.simulation.getUnits())) {
				renderController.removeUnit(unit);
			}
		}
		this.unitToRenderPeer.clear();
		for (final RenderEffect effect : this.projectiles) {
			if (effect instanceof RenderSpellEffect) {
				((RenderSpellEffect) effect).removeWithoutDeath();
			}
		}
		this.projectiles.clear();
		for (final RenderLightningEffect lightning : this.lightnings) {
			lightning.remove();
		}
		this.lightnings.clear();
		for (final RenderWeatherEffect weather : this.weatherEffects) {
			weather.remove();
		}
		this.weatherEffects.clear();
		for (final RenderUbersplat ubersplat : this.scriptUbersplats) {
			ubersplat.destroy();
		}
		this.scriptUbersplats.clear();
	}

	/**
	 * Once a save's objects are read: the destructables of the new game that the loaded one no
	 * longer has leave the view.
	 */
	public void finishLoadingSavedGame(final Collection<CDestructable> placedDestructables) {
		final SimulationRenderController renderController = this.simulation.getSimulationRenderController();
		final Set<CDestructable> loaded = new HashSet<>(this.simulation.getDestructables());
		for (final CDestructable destructable : placedDestructables) {
			if ((renderController != null) && !loaded.contains(destructable)) {
				renderController.removeDestructable(destructable);
			}
		}
	}

	/**
	 * Gives the script sounds of a loaded save their voices again. The voices play through the
	 * map screen's audio, which this viewer does not have yet: until then the records stay silent.
	 */
	public void restoreSoundVoices(final List<SimSound> sounds) {
	}

	/**
	 * Shows a script's image as it is now (place, colour, shown or not). Images are drawn by the
	 * terrain renderer of the map screen, which this viewer does not have yet.
	 */
	public void updateImage(final CImage image) {
	}

	/**
	 * Shows a script's trackable (its model, which the mouse can hover and click). Models are drawn
	 * by the map screen, which this viewer does not have yet.
	 */
	public void showTrackable(final CTrackable trackable) {
	}

	/** Puts a script's ubersplat on the map, from its state, among the script ubersplats. */
	public RenderUbersplat createUbersplat(final SimulationRenderComponentUbersplat.State state) {
		final RenderUbersplat ubersplat = new RenderUbersplat(state);
		this.scriptUbersplats.add(ubersplat);
		return ubersplat;
	}

	public List<RenderUbersplat> getScriptUbersplats() {
		return this.scriptUbersplats;
	}

	public RenderUnit getRenderPeer(final CUnit unit) {
		return this.unitToRenderPeer.get(unit);
	}

	/** The render peer of the widget; only units have peers in the build so far. */
	public RenderWidget getRenderPeer(final CWidget widget) {
		return (widget instanceof CUnit) ? getRenderPeer((CUnit) widget) : null;
	}

	/**
	 * The model of the path (".mdl" paths read the ".mdx" file) loaded in the viewer, built at once
	 * when its file was being prepared; null for no path, a file the data lacks, or a model that does
	 * not load.
	 */
	public static MdxModel loadModelMdx(final DataSource dataSource, final ModelViewer viewer, final String path,
			final PathSolver pathSolver, final Object solverParams) {
		if ((path == null) || path.isEmpty()) {
			return null;
		}
		final String file = path.toLowerCase(Locale.ROOT).endsWith(".mdl")
				? path.substring(0, path.length() - 4) + ".mdx"
				: path;
		if (!dataSource.has(file)) {
			return null;
		}
		final Resource resource = viewer.load(file, pathSolver, solverParams);
		if (!(resource instanceof MdxModel)) {
			return null;
		}
		final MdxModel model = (MdxModel) resource;
		model.finishPending();
		return model.ok ? model : null;
	}

	/**
	 * The model of the path (".mdl" paths read the ".mdx" file), loaded in the world's viewer; null
	 * without a world scene or when the model does not load.
	 */
	public MdxModel loadModelMdx(final String path) {
		if (this.worldScene == null) {
			return null;
		}
		final String file = path.toLowerCase(Locale.ROOT).endsWith(".mdl")
				? path.substring(0, path.length() - 4) + ".mdx"
				: path;
		final Resource model = this.worldScene.viewer.load(file, PathSolver.DEFAULT, null);
		return ((model instanceof MdxModel) && model.ok) ? (MdxModel) model : null;
	}

	private float groundHeight(final float x, final float y) {
		return this.terrain == null ? 0 : this.terrain.getGroundHeight(x, y);
	}

	/**
	 * A special effect of the model on the ground at the point, facing yaw radians; it plays its
	 * birth, stand and death and leaves, unless it is held. Null when the model does not load.
	 */
	public RenderSpellEffect addSpecialEffect(final String path, final float x, final float y, final float yaw) {
		final MdxModel model = loadModelMdx(path);
		if (model == null) {
			return null;
		}
		final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance();
		instance.setLocation(x, y, groundHeight(x, y));
		instance.setScene(this.worldScene);
		final RenderSpellEffect effect = new RenderSpellEffect(instance, this, yaw,
				RenderSpellEffect.BIRTH_STAND_DEATH, SequenceUtils.EMPTY, path, null, null);
		this.projectiles.add(effect);
		return effect;
	}

	/** A special effect on the widget, at the attachment point words of the text ("hand left"). */
	public RenderSpellEffect addSpecialEffectTarget(final String path, final CWidget widget, final String attachment) {
		final String words = attachment == null ? "" : attachment.trim();
		return addSpecialEffectTarget(path, widget,
				words.isEmpty() ? Collections.emptyList() : Arrays.asList(words.split("[\\s,]+")));
	}

	/**
	 * A special effect that follows the widget, at its attachment point words; null when the model
	 * does not load or the widget is a unit that has no render peer.
	 */
	public RenderSpellEffect addSpecialEffectTarget(final String path, final CWidget widget,
			final List<String> attachPoints) {
		if ((widget instanceof CUnit) && (getRenderPeer((CUnit) widget) == null)) {
			return null;
		}
		final MdxModel model = loadModelMdx(path);
		if (model == null) {
			return null;
		}
		final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance();
		instance.setScene(this.worldScene);
		final RenderSpellEffect effect = new RenderSpellEffect(instance, this, 0, RenderSpellEffect.BIRTH_STAND_DEATH,
				SequenceUtils.EMPTY, path, widget, attachPoints);
		this.projectiles.add(effect);
		return effect;
	}

	public boolean hasLightningType(final String lightningName) {
		return (this.lightningDataTable != null) && (this.lightningDataTable.get(lightningName) != null);
	}

	/** The colour of the lightning type, its R, G, B and A from 0 to 255 made 0 to 1. */
	private float[] lightningColor(final String lightningName) {
		final Element row = this.lightningDataTable.get(lightningName);
		return new float[] { row.getFieldFloatValue("R") / 255f, row.getFieldFloatValue("G") / 255f,
				row.getFieldFloatValue("B") / 255f, row.getFieldFloatValue("A") / 255f };
	}

	/** A lightning between the points; nothing for a type the lightning table lacks. */
	public SimulationRenderComponentLightningMovable createLightning(final String lightningName, final float x1,
			final float y1, final float z1, final float x2, final float y2, final float z2,
			final boolean checkVisibility) {
		if (!hasLightningType(lightningName)) {
			return SimulationRenderComponentLightningMovable.DO_NOTHING;
		}
		final RenderLightningEffect lightning = new RenderLightningEffect(lightningName,
				lightningColor(lightningName), x1, y1, z1, x2, y2, z2, checkVisibility);
		this.lightnings.add(lightning);
		return lightning;
	}

	/** A lightning from the unit to the widget until it is removed. */
	public SimulationRenderComponentLightning createLightning(final String lightningName, final RenderUnit source,
			final RenderWidget target) {
		return createLightning(lightningName, source, target, null);
	}

	/**
	 * A lightning from the unit to the widget that lives the seconds given (until removed for null,
	 * 0 or less); nothing without both peers or for a type the lightning table lacks.
	 */
	public SimulationRenderComponentLightning createLightning(final String lightningName, final RenderUnit source,
			final RenderWidget target, final Float duration) {
		if ((source == null) || (target == null) || !hasLightningType(lightningName)) {
			return SimulationRenderComponentLightning.DO_NOTHING;
		}
		final RenderLightningEffect lightning = new RenderLightningEffect(lightningName,
				lightningColor(lightningName), source, target, duration == null ? 0 : duration);
		this.lightnings.add(lightning);
		return lightning;
	}

	/** The lightnings not yet removed; removed ones leave the list here. */
	public List<RenderLightningEffect> getLightnings() {
		this.lightnings.removeIf(RenderLightningEffect::isRemoved);
		return this.lightnings;
	}

	public boolean hasWeatherType(final War3ID weatherId) {
		return this.weatherTypes.containsKey(weatherId);
	}

	/**
	 * A weather effect of the type over the rectangle between the corners, disabled until a script
	 * enables it; nothing for an unknown type or without a world scene.
	 */
	public SimulationRenderComponentWeather createWeatherEffect(final War3ID weatherId, final float x1,
			final float y1, final float x2, final float y2) {
		final WeatherType type = this.weatherTypes.get(weatherId);
		if ((type == null) || (this.worldScene == null)) {
			return SimulationRenderComponentWeather.DO_NOTHING;
		}
		// Each effect drives the emitter of its own model.
		final MdxModel model = new MdxModel(this.builtModelHandler, this.worldScene.viewer, ".mdx", PathSolver.DEFAULT,
				"<weather:" + type.getKey() + ">");
		model.load(type.buildModel());
		model.ok = true;
		final RenderWeatherEffect weather = new RenderWeatherEffect(this, weatherId, type, model, x1, y1, x2, y2);
		this.weatherEffects.add(weather);
		return weather;
	}

	/** The weather effects not yet removed; removed ones leave the list here. */
	public List<RenderWeatherEffect> getWeatherEffects() {
		this.weatherEffects.removeIf(RenderWeatherEffect::isRemoved);
		return this.weatherEffects;
	}

	public KeyedSounds getUiSounds() {
		return this.uiSounds;
	}

	public AudioContext getUiAudioContext() {
		return this.uiAudioContext;
	}

	public void setUiAudioContext(final AudioContext uiAudioContext) {
		this.uiAudioContext = uiAudioContext;
	}

	/** The file that a script's sound was read from, or null when it is none of the file sounds. */
	public String getFileSoundName(final Sound sound) {
		return (this.fileSounds == null) ? null : this.fileSounds.fileNameOf(sound);
	}

	/** The sound of a file for a script sound of a loaded save; null without audio or file. */
	public Sound getRestoredFileSound(final String fileName) {
		return (this.fileSounds == null) ? null : this.fileSounds.acquire(fileName, 0);
	}
}
