package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.EffectAttachmentUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel.SplatMover;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderShadowType;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;
import com.normerel.zalsalix.parsers.fdf.FrameTemplatePrefetch;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FrameTemplateEnvironment;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MeleeUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability.AbilityDataUI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidgetFilterFunction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameExit;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.parsers.facefx.FaceFxLibrary;
import com.normerel.zalsalix.parsers.w3x.objectdata.Warcraft3MapRuntimeObjectData;
import com.normerel.zalsalix.parsers.w3x.w3e.War3MapW3e;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.custom.WTS;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.movie.Movie;
import com.normerel.zalsalix.movie.Movies;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayRecording;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ScriptMinimapIcon;
import com.normerel.zalsalix.util.WorldEditStrings;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.RenderScaler;
import com.normerel.zalsalix.viewer5.handlers.tga.TgaFile;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.FlyerHeightMap;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.lightning.LightningEffectModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderFogGhost;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemType;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderItemTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnitTypeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CTerrainData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDoodadTable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundMixer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.NoRenderController;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.AllyColorFilter;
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
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundFilename;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelInfo;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SoundLabelParams;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightningMovable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.sound.KeyedSounds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The world of a map in play: the viewer of its models, which loads a map's files into the
 * simulation and the render peers that show it ({@link #createMapLoader}), steps the game each
 * frame ({@link #update}) and hosts the simulation: its turn manager, what pauses it, the
 * fast-forward target and the end of the game.
 */
public class War3MapViewer extends ModelViewer implements MdxAssetLoader {
	/** The model that shows where an order went. */
	private static final String CONFIRMATION_MODEL = "UI\\Feedback\\Confirmation\\Confirmation.mdx";
	/** How long the circle of an order's target shows. */
	private static final float TARGET_FEEDBACK_SECONDS = 0.5f;
	/** The smallest radius that picks a widget, and the radius of a selection scale of 1. */
	private static final float MIN_PICK_RADIUS = 16;
	private static final float SELECTION_SCALE_RADIUS = 36;
	/** The id that the map's placed units file gives a start location. */
	public static final War3ID sloc = War3ID.fromString("sloc");
	/** Whether the game is shown at all; while it is not, presentation-only effects are dropped. */
	static final boolean NO_RENDER = false;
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
	/** The in-game interface's root frame; null before the interface is made. */
	GameUI gameUI;
	/** The icons, places, hotkeys and tips of what the command card shows; null before the interface is made. */
	public AbilityDataUI abilityDataUI;
	private final CGameExit gameExit = new CGameExit();
	/** Whether a script's dialog that shows pauses the game. */
	private BooleanSupplier scriptDialogPause = () -> false;
	private boolean initialCreepsTaken;
	/** The circles under the selected widgets, and under the one the pointer is over. */
	private final Map<RenderWidget, SelectionCircle> selectionCircles = new HashMap<>();
	private SelectionCircle mouseOverCircle;
	private float mouseOverHighlightSeconds;
	/** The circle that shows where an order went. */
	private MdxComplexInstance confirmationInstance;
	private final Ray pickRay = new Ray();
	private final Vector3 pickCenter = new Vector3();
	private final Vector3 pickHit = new Vector3();
	/** The models of the script's trackables near the camera. */
	private final MapTrackables trackables = new MapTrackables();
	private final Vector2 pickScreen = new Vector2();
	/** The game turn tick to run to without rendering, or -1 when not fast-forwarding. */
	int fastForwardTarget = -1;
	FastForwardListener fastForwardReached;
	int fastForwardSteps;
	long fastForwardNanos;
	private ReplaySession replaySession;
	private int gameSeed;
	/** When the game began, for its clock and its records: now (or as the properties choose) unless a replay or a LAN game says. */
	private CGameStartTime gameStartTime = CGameStartTime.chosen();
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
	/** The ability whose art shows a hero's new level. */
	public static final War3ID ABILITY_HERO_RAWCODE = War3ID.fromString("AHer");
	/** The ability whose art shows a hero revived. */
	public static final War3ID ABILITY_REVIVE_RAWCODE = War3ID.fromString("Arev");
	/** The scripts' images shown on the terrain. */
	private final Map<CImage, RenderImage> images = new HashMap<>();
	/** The floating texts of the world. */
	public final List<TextTag> textTags = new ArrayList<>();
	/** Where the neutral creeps stood when the game began, with their levels: x, y, level. */
	public final List<float[]> initialCreeps = new ArrayList<>();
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

	/** Finds the models and textures that the map names, the map's own before the game's. */
	public PathSolver mapPathSolver = PathSolver.DEFAULT;
	/** What the map's path solver is given: the map's tileset. */
	public Object solverParams;
	/** The information file of the map loaded last. */
	War3MapW3i lastLoadedMapInformation;
	/** The world editor's settings of the game's data, such as the tilesets' names. */
	DataTable worldEditData;
	/** The map's strings, read before the map is loaded for the loading screen. */
	WTS preloadedWTS;
	/** The map's object data over the game's tables. */
	public Warcraft3MapRuntimeObjectData allObjectData;
	DataTable unitAckSoundsTable;
	DataTable unitCombatSoundsTable;
	DataTable animSoundsTable;
	/** The interface's, ambience's, abilities' and ambient music's sounds by label. */
	DataTable uiSoundsTable;
	/** What the script's sounds have read of the sound tables and of their files, by label or file. */
	private final Map<String, SoundLabelParams> soundLabelParams = new HashMap<>();
	private final Map<String, SoundLabelInfo> soundLabelInfos = new HashMap<>();
	private final Map<String, UnitSound.ScriptFile> scriptSoundFiles = new HashMap<>();
	/** The script's file sounds that were killed, whose data goes once they are done. */
	private final List<CSoundFilename> killedFileSounds = new ArrayList<>();
	private final CSoundFilename.Owner fileSoundOwner = new CSoundFilename.Owner() {
		@Override
		public void watchKilled(final CSoundFilename sound) {
			War3MapViewer.this.killedFileSounds.add(sound);
		}

		@Override
		public void releaseSound(final Sound decoded) {
			decoded.dispose();
		}
	};
	/** Gives the script sounds of a loaded save their voices again; the sound natives set it. */
	private Consumer<List<SimSound>> soundVoiceRestorer;
	DataTable unitGlobalStrings;
	/** The misc data of the shown game (with the map's own misc file), and the simulation's. */
	public DataTable miscData;
	DataTable simulationMiscData;
	/** The [Misc] section of the misc data: the gameplay constants. */
	Element misc;
	/** The fog that the map and the misc data give the world; null for none. */
	FogSettings defaultFogSettings;
	/** The direction that the sun shines in, normalized. */
	Vector3 lightDirection;
	final List<SelectionCircleSize> selectionCircleSizes = new ArrayList<>();
	float selectionCircleScaleFactor;
	int imageWalkableZOffset;
	Color selectionCircleColorFriend;
	Color selectionCircleColorNeutral;
	Color selectionCircleColorEnemy;
	boolean doodadsAndDestructiblesLoaded;
	boolean unitsAndItemsLoaded;
	/** The lightning models by lightning type. */
	Map<String, LightningEffectModel> lightningTypeToModel;
	/** The interface sounds that a full preload fetches. */
	Collection<String> soundsToPreload;
	/** The unit types' render data, and the object data that it was made from. */
	RenderUnitTypeData renderUnitTypeData;
	Warcraft3MapRuntimeObjectData renderUnitTypeDataObjects;
	RenderItemTypeData renderItemTypeData;
	/** The render peers of the simulation's items and destructables. */
	public final Map<CItem, RenderItem> itemToRenderPeer = new HashMap<>();
	public final Map<CDestructable, RenderDestructable> destructableToRenderPeer = new HashMap<>();
	/** Every render peer in the world that stands for a widget. */
	public final Widgets widgets = new Widgets();
	/** The render peers of the units, in the order they were made. */
	public final List<RenderUnit> units = new ArrayList<>();
	/** The doodads and destructables placed on the ground, and the doodads alone. */
	final List<RenderDoodad> decals = new ArrayList<>();
	public final List<RenderDoodad> doodads = new ArrayList<>();
	/** Doodads made while loading whose models still come. */
	final List<RenderDoodad> pendingDoodads = new ArrayList<>();
	final List<TerrainDoodad> terrainDoodads = new ArrayList<>();
	/** Doodads are made lazily on maps with many of them. */
	boolean lazyDoodads;
	/** The destructables that units can walk on, such as bridges, by the ground they cover. */
	final WalkableObjects walkableObjectsTree = new WalkableObjects();
	/** The pathing images read, by their lower-case path. */
	final Map<String, ArgbImage> filePathToPathingMap = new HashMap<>();
	/** The start locations of the players, where the map's placed units file puts them. */
	Vector2[] startLocations = new Vector2[ZalsalixConstants.MAX_PLAYERS];
	/** The doodads' max pitch and roll, which the simulation's terrain reads. */
	public CDoodadTable doodadTable = CDoodadTable.empty();
	boolean doodadsReady;
	boolean unitsReady;
	/** Set once some of the world can be shown. */
	boolean anyReady;
	/** The unit types that the script makes, by when it made them. */
	MapTypeUsage typeUsage;
	/** Whether the map's script speaks lines (transmissions, cinematic scenes). */
	boolean scriptSpeaksLines;
	/** The unit indicators that flash, until they are done. */
	final List<UnitIndicator> unitIndicators = new ArrayList<>();
	/** Real seconds of game time not yet stepped. */
	float updateTime;
	/** Set while the world is hidden, as a cinematic that covers it plays: the game does not step. */
	boolean worldHidden;
	/** How many passes of the world a frame draws; lower values leave the last passes out. */
	int debugDepth = 10;
	/** The share of the screen's resolution that the world is drawn in. */
	float renderScale = 1;
	final RenderScaler renderScaler = new RenderScaler();
	/** The simulation's render controller, which drops what only shows while fast-forwarding. */
	NoRenderController renderController;
	/** The sky's scene and model instance, while the map has a sky. */
	Scene skyScene;
	MdxComplexInstance skyInstance;
	/** The day/night models, the sky model and the water colour that a script set; null for the map's. */
	String dayNightTerrainModel;
	String dayNightUnitModel;
	String skyModel;
	float[] waterColor;
	/** The model of the light that a script lights the portrait with; null for the interface's own. */
	String portraitLight;
	/** The view switches that the game options and scripts set. */
	public final ViewSettings viewSettings = new ViewSettings();
	boolean restartMissionDisabled;
	/** The minimap icon that the script set in place of the standard one; null for none. */
	String altMinimapIcon;
	/** The volume of the sound groups. */
	final CSoundMixer soundMixer = new CSoundMixer();
	/** The save and load that the game or the script asked for, made between two steps. */
	FileHandle pendingSave;
	Runnable afterPendingSave;
	FileHandle pendingLoad;
	boolean pendingLoadByScript;
	SaveGameListener saveGameListener;
	LoadGameListener loadGameListener;
	/** The vision that a replay shows: -2 the local player's, -1 the replay's players', else a player's. */
	int replayVisionPlayer = -2;
	boolean replayFogShown = true;
	CPlayerFogOfWar replayFogOfWar;
	final List<CPlayerFogOfWar> replayVisionSources = new ArrayList<>();
	/** The fog of an observer, who sees the whole map; null while the local player plays. */
	CPlayerFogOfWar observerFogOfWar;
	/** The corners that blight changed in one call, two offsets each. */
	int[] blightChangedCorners = new int[64];
	/** The standing blight sources that a call found, and how many. */
	float[] blightSources = new float[48];
	int blightSourceCount;
	/** The shadows that units' models cast. */
	final DynamicShadowManager dynamicShadowManager = new DynamicShadowManager();
	/** The still copies of units that the fog of war shows where the local player last saw them. */
	final List<RenderFogGhost> fogGhosts = new ArrayList<>();
	/** The world shows the instances where the viewed player sees. */
	final Predicate<ModelInstance> viewerFogFilter = instance -> ((instance instanceof MdxComplexInstance)
			&& ((MdxComplexInstance) instance).emittersSuppressed)
			|| MapViewerVision.isPointShownToViewer(this, instance.localLocation.x, instance.localLocation.y);
	/** The cinematic of a model that plays, or null. */
	ModelCinematic modelCinematic;
	/** Whether scripts may play the cinematics of models. */
	private boolean modelCinematicsEnabled = true;
	/** The icons that scripts put on the minimap. */
	private final List<ScriptMinimapIcon> scriptMinimapIcons = new ArrayList<>();
	/** The sounds that play in the world, heard from where the camera looks. */
	final StackedSounds stackedSounds = new StackedSounds();
	final Vector3 stackedSoundsForward = new Vector3();
	/** Makes the models of the unit types that the game's units are about to make. */
	private final MapViewerTypePrewarm typePrewarm = new MapViewerTypePrewarm();
	/** How ally colours are shown. */
	private AllyColorFilter allyColorFilter;
	/** The lip-sync data of the speaking models; null until asked for. */
	private FaceFxLibrary faceFxLibrary;
	private FrameTemplatePrefetch frameTemplatePrefetch;
	/** Whether model and texture loads during play wait for a later frame. */
	private boolean deferModelLoadsInGame;
	private boolean deferTextureLoads;
	private boolean deferModelTextures;
	private final MdxModel emptyModel = new MdxModel(new MdxHandler(), this, ".mdx", PathSolver.DEFAULT, "<empty>");

	public War3MapViewer() {
		this(null);
	}

	/**
	 * A world that shows nothing of its own: a simulation is handed to it.
	 *
	 * @param mapConfig the lobby's setup of the map, which the game's players follow
	 */
	public War3MapViewer(final War3MapConfig mapConfig) {
		this(null, null, mapConfig, GameTurnManager.PAUSED);
	}

	/**
	 * @param dataSource      the game's data, which a loaded map's files then stand before
	 * @param canvas          what the world is shown on
	 * @param mapConfig       the lobby's setup of the map, which the game's players follow
	 * @param gameTurnManager how far the simulation may run until a game's own manager is set
	 */
	public War3MapViewer(final DataSource dataSource, final CanvasProvider canvas, final War3MapConfig mapConfig,
			final GameTurnManager gameTurnManager) {
		super(dataSource, canvas);
		this.mapConfig = mapConfig;
		this.gameTurnManager = gameTurnManager;
		addHandler(new MdxHandler());
		if (canvas != null) {
			this.worldScene = addSimpleScene();
		}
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
		return !this.pauseSources.isEmpty() || this.scriptDialogPause.getAsBoolean();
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

	/** The script ended the game (EndGame): it ends here, whatever the interface shows next. */
	public void noteScriptEndGame() {
		if (!this.gameEnded) {
			showGameEnd();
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
		MapViewerUpdate.fastForwardTo(this, targetSimulationFrame, fastForwardListener);
	}

	/** The replay being recorded or played with this game; it learns of the game's end. */
	public void setReplaySession(final ReplaySession replaySession) {
		this.replaySession = replaySession;
	}

	/** The game is left: its replay session ends (a recording is kept), and the viewer's resources go. */
	@Override
	public void dispose() {
		if (this.replaySession != null) {
			this.replaySession.close();
		}
		super.dispose();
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
		if (this.simulation != null) {
			this.simulation.setMapFileName(mapFileName);
		}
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

	/**
	 * Whether the game on this screen is seen as the player sees it: the local player's, or in a
	 * replay the player (or each player) whose vision it shows.
	 */
	public boolean isViewedPlayer(final int playerIndex) {
		return MapViewerVision.isViewedPlayer(this, playerIndex);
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
		return MapViewerDoodads.createDestructableForSavedGame(this, createdDestructable);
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
	 * Before a save's objects replace the game's, the units, fog ghosts and items that are shown
	 * lose their render peers, and the effects, lightnings, weather and script ubersplats leave the
	 * world; {@link #finishLoadingSavedGame} shows the loaded game.
	 */
	public void clearRenderPeersForSavedGame() {
		MapViewerUnits.clearRenderPeersForSavedGame(this);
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
	 * longer has leave the view, and the loaded units and items are shown under its fog.
	 */
	public void finishLoadingSavedGame(final Collection<CDestructable> placedDestructables) {
		// A viewer that shows no world of its own has no render peers to build.
		if (this.worldScene != null) {
			MapViewerUnits.finishLoadingSavedGame(this, placedDestructables);
		}
	}

	/** Gives the script sounds of a loaded save their voices again, as the sound natives build them. */
	public void restoreSoundVoices(final List<SimSound> sounds) {
		if (this.soundVoiceRestorer != null) {
			this.soundVoiceRestorer.accept(sounds);
		}
	}

	public void setSoundVoiceRestorer(final Consumer<List<SimSound>> soundVoiceRestorer) {
		this.soundVoiceRestorer = soundVoiceRestorer;
	}

	/** The volume, pitch, channel and distances that the sound label's row of the sound tables gives. */
	public SoundLabelParams getSoundLabelParams(final String label) {
		return this.soundLabelParams.computeIfAbsent(label,
				key -> SoundLabelParams.of(this.uiSoundsTable == null ? null : this.uiSoundsTable.get(key)));
	}

	/** The label's parameters when they were read before, else null. */
	public SoundLabelParams cachedSoundLabelParams(final String label) {
		return this.soundLabelParams.get(label);
	}

	/** The lengths of the files that the sound label plays. */
	public SoundLabelInfo getSoundLabelInfo(final String label) {
		return this.soundLabelInfos.computeIfAbsent(label, key -> {
			final UnitSound sound = this.uiSounds == null ? null : this.uiSounds.getSound(key);
			final float[] durations = new float[sound == null ? 0 : sound.getSoundCount()];
			for (int i = 0; i < durations.length; i++) {
				durations[i] = sound.getDuration(i);
			}
			return new SoundLabelInfo(durations);
		});
	}

	public SoundLabelInfo cachedSoundLabelInfo(final String label) {
		return this.soundLabelInfos.get(label);
	}

	public UnitSound.ScriptFile cachedScriptSoundFile(final String file) {
		return this.scriptSoundFiles.get(file);
	}

	/** Where the script's file sounds give their data back once they are done with it. */
	public CSoundFilename.Owner getFileSoundOwner() {
		return this.fileSoundOwner;
	}

	/** Reads the data of a script's sound file and hands it on (null when it cannot be played). */
	public void getFileSoundLater(final String file, final Consumer<Sound> then) {
		final UnitSound.ScriptFile scriptFile = getScriptSoundFile(file);
		if (scriptFile.getSound() == null) {
			UnitSound.prefetchSound(this.dataSource, scriptFile);
		}
		then.accept(scriptFile.getSound());
	}

	/**
	 * The doodads of the type that a script names play the animation: those in the area, or, with
	 * none, those within the radius of the point (the nearest alone when asked).
	 */
	public void setDoodadAnimation(final String typeId, final Rectangle area, final float x, final float y,
			final float radius, final boolean nearestOnly, final String animation) {
		MapViewerDoodads.setDoodadAnimation(this, typeId, area, x, y, radius, nearestOnly, animation);
	}

	/** The script's doodads of the type (as {@link #setDoodadAnimation} finds them) take the player colour. */
	public void setDoodadColor(final String typeId, final Rectangle area, final float x, final float y,
			final float radius, final boolean nearestOnly, final int playerColor) {
		MapViewerDoodads.setDoodadColor(this, typeId, area, x, y, radius, nearestOnly, playerColor);
	}

	/** The game turn that the world shows. */
	public int getPresentedTick() {
		return this.simulation.getGameTurnTick();
	}

	/**
	 * Shows a script's image as it is now (place, colour, shown or not), as a splat of the terrain;
	 * a destroyed one leaves it.
	 */
	public void updateImage(final CImage image) {
		if ((this.terrain == null) || (this.worldScene == null)) {
			return;
		}
		if (!this.images.computeIfAbsent(image, key -> new RenderImage(this, key)).update()) {
			this.images.remove(image);
		}
	}

	/** Shows a script's trackable: its model, which the mouse can hover and click. */
	public void showTrackable(final CTrackable trackable) {
		this.trackables.add(trackable);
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

	public RenderDestructable getRenderPeer(final CDestructable destructable) {
		return this.destructableToRenderPeer.get(destructable);
	}

	public RenderUnit getRenderPeer(final CUnit unit) {
		return this.unitToRenderPeer.get(unit);
	}

	/** The render peer of the widget: units and destructables have peers. */
	public RenderWidget getRenderPeer(final CWidget widget) {
		if (widget instanceof CDestructable) {
			return getRenderPeer((CDestructable) widget);
		}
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
		return MapViewerEffects.createSpecialEffect(this, path, x, y, yaw, true);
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
		showLightning(lightning);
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
		showLightning(lightning);
		return lightning;
	}

	/** Keeps the lightning, shown in the world by a bolt of its type's model. */
	private void showLightning(final RenderLightningEffect lightning) {
		this.lightnings.add(lightning);
		final LightningEffectModel model = this.lightningTypeToModel == null ? null
				: this.lightningTypeToModel.get(lightning.getLightningId());
		if ((model != null) && (this.worldScene != null)) {
			final LightningEffectModel.Bolt bolt = (LightningEffectModel.Bolt) model.addInstance();
			bolt.effect = lightning;
			this.worldScene.addInstance(bolt);
			lightning.instance = bolt;
		}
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

	// ---------------- what the in-game interface asks of the world ----------------

	/** The interface's root frame, which the icons load their textures through. */
	public GameUI getGameUI() {
		return this.gameUI;
	}

	/** Takes the interface's root frame; the icons and tips of abilities and units come from there. */
	public void setGameUI(final GameUI gameUI) {
		this.gameUI = gameUI;
		this.abilityDataUI = new AbilityDataUI(this.dataSource, this.allObjectData.getUnits(),
				this.allObjectData.getAbilities(), this.allObjectData.getItems(), this.allObjectData.getUpgrades(),
				gameUI, false);
	}

	public AbilityDataUI getAbilityDataUI() {
		return this.abilityDataUI;
	}

	/** What the game does once it is left: the next level, a save to load, a replay to watch. */
	public CGameExit getGameExit() {
		return this.gameExit;
	}

	/** The map ends as a mission restarted: the same map is its next level. */
	public void setRestartAsNextLevel() {
		this.gameExit.setNextLevel(getMapFileName(), null);
	}

	public boolean isRestartMissionDisabled() {
		return this.restartMissionDisabled;
	}

	public void setRestartMissionDisabled(final boolean restartMissionDisabled) {
		this.restartMissionDisabled = restartMissionDisabled;
	}

	/**
	 * Asks for a save of the game to the file: it is written at the end of the step, and the save
	 * listener learns whether it was written.
	 */
	public void requestSaveGame(final FileHandle file) {
		MapViewerSaves.requestSaveGame(this, file);
	}

	/** Asks to leave the game for the save in the file, at the end of the step; the load listener decides. */
	public void requestLoadGame(final FileHandle file) {
		MapViewerSaves.requestLoadGame(this, file);
	}

	/** The same, asked by the map's script. */
	public void requestLoadGame(final FileHandle file, final boolean fromScript) {
		MapViewerSaves.requestLoadGame(this, file, fromScript);
	}

	/** Runs the task once the save that is asked for is written, or at once when none is. */
	public void runAfterPendingSave(final Runnable task) {
		MapViewerSaves.runAfterPendingSave(this, task);
	}

	/** Whether a script's dialog pauses the game while it shows. */
	public void setScriptDialogPause(final BooleanSupplier scriptDialogPause) {
		this.scriptDialogPause = scriptDialogPause;
	}

	/** The simulation runs on the thread that draws, so what reads it runs at once. */
	public void whileSimulationHeld(final Runnable task) {
		task.run();
	}

	public void tellSimulationToHold(final Runnable task) {
		task.run();
	}

	public boolean isSimulationThreaded() {
		return false;
	}

	/** The player whose vision the world shows. */
	public int getViewingPlayerIndex() {
		return MapViewerVision.getViewingPlayerIndex(this);
	}

	public boolean isShownToViewer(final CUnit unit) {
		return MapViewerVision.isShownToViewer(this, unit);
	}

	public boolean isMaskedAreasPartiallyVisible() {
		return MapViewerVision.isMaskedAreasPartiallyVisible(this);
	}

	/** Shows a replay in the vision of a player (or of all, -1), with or without the fog of war. */
	public void setReplayVision(final Integer playerId, final boolean fogOfWar) {
		MapViewerVision.setReplayVision(this, playerId, fogOfWar);
	}

	public int getReplayVisionPlayer() {
		return this.replayVisionPlayer;
	}

	/** Plays a replay back at that speed. */
	public void setReplaySpeed(final float speed) {
		this.timeScale = speed;
	}

	/** Whether the map is a melee map (its information's flag 4). */
	public boolean isMeleeMap() {
		return (this.lastLoadedMapInformation != null) && this.lastLoadedMapInformation.hasFlag(4);
	}

	/** Whether the map is shown with the graphics of the newer version of the game. */
	public boolean isReforgedGraphics() {
		return (this.lastLoadedMapInformation != null) && isReforgedGraphicsMap(this.lastLoadedMapInformation);
	}

	/** The render data (models, sounds) of a unit type. */
	public RenderUnitType getUnitTypeData(final War3ID typeId) {
		return this.renderUnitTypeData.get(typeId);
	}

	public float getSelectionCircleScaleFactor() {
		return this.selectionCircleScaleFactor;
	}

	/**
	 * The neutral hostile units of the map's start, as {x, y, level} rows, for the minimap's creep
	 * camps; given once, then none.
	 */
	public List<float[]> takeInitialCreeps() {
		final List<float[]> creeps = new ArrayList<>();
		if (this.initialCreepsTaken) {
			return creeps;
		}
		this.initialCreepsTaken = true;
		final int neutralHostile = getGameData().getMaxPlayers() - 4;
		for (final CUnit unit : this.simulation.getUnits()) {
			if ((unit.getPlayerIndex() == neutralHostile) && !unit.isDead() && !unit.isBuilding()) {
				creeps.add(new float[] { unit.getX(), unit.getY(), unit.getUnitType().getLevel() });
			}
		}
		return creeps;
	}

	/** The selection circles under the widgets given, which replace those of the last selection. */
	public void doSelectUnit(final List<? extends RenderWidget> widgets) {
		for (final RenderWidget widget : new ArrayList<>(this.selectionCircles.keySet())) {
			if (!widgets.contains(widget)) {
				doUnselectUnit(widget);
			}
		}
		for (final RenderWidget widget : widgets) {
			if (!this.selectionCircles.containsKey(widget)) {
				final SelectionCircle circle = selectionCircle(widget, false);
				if (circle != null) {
					this.selectionCircles.put(widget, circle);
				}
			}
		}
	}

	public void doUnselectUnit(final RenderWidget widget) {
		final SelectionCircle circle = this.selectionCircles.remove(widget);
		if (circle != null) {
			circle.mover.destroy(Gdx.gl30, this.terrain.centerOffset);
		}
	}

	/** The dotted circle under the widget that the pointer is over. */
	public void showUnitMouseOverHighlight(final RenderWidget widget) {
		clearUnitMouseOverHighlight();
		this.mouseOverCircle = selectionCircle(widget, true);
	}

	public void clearUnitMouseOverHighlight() {
		if (this.mouseOverCircle != null) {
			this.mouseOverCircle.mover.destroy(Gdx.gl30, this.terrain.centerOffset);
			this.mouseOverCircle = null;
		}
	}

	/** The target of an order flashes its circle. */
	public void showTargetFeedback(final RenderWidget target) {
		showUnitMouseOverHighlight(target);
		this.mouseOverHighlightSeconds = TARGET_FEEDBACK_SECONDS;
	}

	private SelectionCircle selectionCircle(final RenderWidget widget, final boolean dotted) {
		if ((this.terrain == null) || this.selectionCircleSizes.isEmpty()) {
			return null;
		}
		final float radius = pickRadius(widget);
		SelectionCircleSize size = this.selectionCircleSizes.get(this.selectionCircleSizes.size() - 1);
		for (final SelectionCircleSize candidate : this.selectionCircleSizes) {
			if (candidate.getSize() >= (radius * 2)) {
				size = candidate;
				break;
			}
		}
		final String texture = dotted ? size.getTextureDotted() : size.getTexture();
		final SplatModel.SplatMover mover = this.terrain.addUnitShadowSplat(texture, widget.getX() - radius,
				widget.getY() - radius, widget.getX() + radius, widget.getY() + radius, 1, 1, false);
		return new SelectionCircle(mover, widget);
	}

	/** The circles follow their widgets. */
	private void updateSelectionCircles(final float deltaTime) {
		for (final SelectionCircle circle : this.selectionCircles.values()) {
			circle.follow(this.terrain.centerOffset);
		}
		if (this.mouseOverCircle != null) {
			this.mouseOverCircle.follow(this.terrain.centerOffset);
			if (this.mouseOverHighlightSeconds > 0) {
				this.mouseOverHighlightSeconds -= deltaTime;
				if (this.mouseOverHighlightSeconds <= 0) {
					clearUnitMouseOverHighlight();
				}
			}
		}
	}

	/** The green (or red) circle where an order was given, played once. */
	public void showConfirmation(final Vector3 location, final float red, final float green, final float blue) {
		if (this.worldScene == null) {
			return;
		}
		if (this.confirmationInstance == null) {
			final MdxModel model = loadModelMdx(CONFIRMATION_MODEL);
			if (model == null) {
				return;
			}
			this.confirmationInstance = (MdxComplexInstance) model.addInstance();
			this.confirmationInstance.setScene(this.worldScene);
		}
		this.confirmationInstance.setLocation(location.x, location.y, location.z);
		this.confirmationInstance.setVertexColor(red, green, blue, 1);
		this.confirmationInstance.setSequence(0);
		this.confirmationInstance.show();
	}

	public void showConfirmation(final RenderWidget target, final float red, final float green, final float blue) {
		showConfirmation(new Vector3(target.getX(), target.getY(), target.getZ()), red, green, blue);
	}

	/** The point of the ground under a point of the screen (x from the left, y from the bottom). */
	public void getClickLocation(final Vector3 out, final int screenX, final int screenY, final boolean onWater,
			final boolean clampToMap) {
		if (this.worldScene == null) {
			out.set(0, 0, 0);
			return;
		}
		final Ray ray = this.worldScene.camera.screenToWorldRay(this.pickRay, screenX, screenY);
		float height = 0;
		for (int i = 0; i < 8; i++) {
			groundPoint(ray, height, out);
			height = this.terrain == null ? 0 : this.terrain.getGroundHeight(out.x, out.y);
		}
		out.z = height;
		if (clampToMap && (this.terrain != null)) {
			final Rectangle area = this.terrain.getPlayableMapArea();
			out.x = Math.max(area.x, Math.min(area.x + area.width, out.x));
			out.y = Math.max(area.y, Math.min(area.y + area.height, out.y));
		}
	}

	/** The point at the height under a point of the screen (x from the left, y from the bottom). */
	public void getClickLocationOnZPlane(final Vector3 out, final int screenX, final int screenY, final float z) {
		if (this.worldScene == null) {
			out.set(0, 0, z);
			return;
		}
		groundPoint(this.worldScene.camera.screenToWorldRay(this.pickRay, screenX, screenY), z, out);
	}

	private static void groundPoint(final Ray ray, final float height, final Vector3 out) {
		final float t = Math.abs(ray.direction.z) < 1e-6f ? 0 : (height - ray.origin.z) / ray.direction.z;
		out.set(ray.direction).scl(t).add(ray.origin);
		out.z = height;
	}

	/**
	 * The nearest widget that the ray under a point of the screen (x from the left, y from the
	 * bottom) meets, of those the filter takes and the local player sees; null for none.
	 */
	public RenderWidget rayPickUnit(final float screenX, final float screenY, final CWidgetFilterFunction filter) {
		if (this.worldScene == null) {
			return null;
		}
		final Ray ray = this.worldScene.camera.screenToWorldRay(this.pickRay, screenX, screenY);
		RenderWidget nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (final RenderWidget widget : this.widgets) {
			final CWidget simulationWidget = widget.getSimulationWidget();
			if ((simulationWidget == null) || !isPickable(widget) || !filter.call(simulationWidget)) {
				continue;
			}
			final float radius = pickRadius(widget);
			this.pickCenter.set(widget.getX(), widget.getY(), widget.getZ() + radius);
			if (Intersector.intersectRaySphere(ray, this.pickCenter, radius, this.pickHit)) {
				final float distance = this.pickHit.dst2(ray.origin);
				if (distance < nearestDistance) {
					nearestDistance = distance;
					nearest = widget;
				}
			}
		}
		return nearest;
	}

	/** The unit nearest a point of the screen within the distance in pixels, of those the filter takes. */
	public RenderWidget pickNearestUnit(final float screenX, final float screenY, final float tolerancePx,
			final CWidgetFilterFunction filter) {
		return pickNearest(screenX, screenY, tolerancePx, filter, RenderUnit.class);
	}

	/** The destructable (a tree) nearest a point of the screen within the distance in pixels. */
	public RenderWidget pickNearestTree(final float screenX, final float screenY, final float tolerancePx,
			final CWidgetFilterFunction filter) {
		return pickNearest(screenX, screenY, tolerancePx, filter, RenderDestructable.class);
	}

	private RenderWidget pickNearest(final float screenX, final float screenY, final float tolerancePx,
			final CWidgetFilterFunction filter, final Class<? extends RenderWidget> kind) {
		if (this.worldScene == null) {
			return null;
		}
		RenderWidget nearest = null;
		float nearestDistance = tolerancePx * tolerancePx;
		for (final RenderWidget widget : this.widgets) {
			final CWidget simulationWidget = widget.getSimulationWidget();
			if (!kind.isInstance(widget) || (simulationWidget == null) || !isPickable(widget)
					|| !filter.call(simulationWidget)) {
				continue;
			}
			this.pickCenter.set(widget.getX(), widget.getY(), widget.getZ());
			this.worldScene.camera.worldToScreen(this.pickScreen, this.pickCenter);
			final float distance = this.pickScreen.dst2(screenX, screenY);
			if (distance <= nearestDistance) {
				nearestDistance = distance;
				nearest = widget;
			}
		}
		return nearest;
	}

	/** The script's trackable under a point of the screen (x from the left, y from the bottom), or null. */
	public CTrackable rayPickTrackable(final float screenX, final float screenY) {
		if (this.worldScene == null) {
			return null;
		}
		return this.trackables.pick(this.worldScene.camera.screenToWorldRay(this.pickRay, screenX, screenY),
				this.pickHit, this.worldScene.camera);
	}

	/** Runs the task on each unit in the rectangle that the local player sees. */
	public void enumPresentedUnitsInRect(final Rectangle rect, final Consumer<RenderUnit> task) {
		for (final RenderUnit unit : new ArrayList<>(this.units)) {
			if (rect.contains(unit.getX(), unit.getY()) && isPickable(unit)) {
				task.accept(unit);
			}
		}
	}

	/** A widget that the local player sees, alive or dead, and not hidden. */
	private boolean isPickable(final RenderWidget widget) {
		if (widget instanceof RenderUnit) {
			final CUnit unit = ((RenderUnit) widget).getSimulationUnit();
			return (unit != null) && !unit.isHidden() && !unit.isRemovedFromGame()
					&& unit.isVisible(this.simulation, getViewingPlayerIndex());
		}
		return true;
	}

	/** The radius around a widget that picks it: its collision, at least as much as its circle shows. */
	private float pickRadius(final RenderWidget widget) {
		if (widget instanceof RenderUnit) {
			final RenderUnit unit = (RenderUnit) widget;
			final float collision = unit.getSimulationUnit() == null ? 0
					: unit.getSimulationUnit().getUnitType().getCollisionSize();
			return Math.max(MIN_PICK_RADIUS, Math.max(collision, unit.selectionScale * SELECTION_SCALE_RADIUS));
		}
		if (widget instanceof RenderDestructable) {
			return Math.max(MIN_PICK_RADIUS, ((RenderDestructable) widget).selectionScale * SELECTION_SCALE_RADIUS);
		}
		return MIN_PICK_RADIUS;
	}

	/** A selection circle and the widget it stands under. */
	private static final class SelectionCircle {
		private final SplatModel.SplatMover mover;
		private final RenderWidget widget;
		private float x;
		private float y;

		private SelectionCircle(final SplatModel.SplatMover mover, final RenderWidget widget) {
			this.mover = mover;
			this.widget = widget;
			this.x = widget.getX();
			this.y = widget.getY();
		}

		private void follow(final float[] centerOffset) {
			final float dx = this.widget.getX() - this.x;
			final float dy = this.widget.getY() - this.y;
			if ((dx != 0) || (dy != 0)) {
				this.mover.move(dx, dy, centerOffset);
				this.x += dx;
				this.y += dy;
			}
		}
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

	/** A model path as the MDX file that holds it: ".mdl" paths read the ".mdx" file. */
	public static String mdx(final String path) {
		return path.toLowerCase(Locale.ROOT).endsWith(".mdl") ? path.substring(0, path.length() - 4) + ".mdx" : path;
	}

	/** The ".mdl" name of an MDX path, as older data names some models. */
	public static String mdl(final String path) {
		return path.toLowerCase(Locale.ROOT).endsWith(".mdx") ? path.substring(0, path.length() - 4) + ".mdl" : path;
	}

	/** A colour of the row's field, its four values (alpha, red, green, blue, as the tables give them) 0 to 255. */
	public static Color parseColor(final Element row, final String field) {
		return new Color(row.getFieldFloatValue(field, 1) / 255f, row.getFieldFloatValue(field, 2) / 255f,
				row.getFieldFloatValue(field, 3) / 255f, row.getFieldFloatValue(field, 0) / 255f);
	}

	/** The world editor's settings of the game's data, as the map reads them. */
	public DataTable loadWorldEditData(final War3Map map) {
		return MapViewerLoading.loadWorldEditData(this, map);
	}

	/** The map's strings, for the loading screen; null when they cannot be read. */
	public WTS preloadWTS(final War3Map map) {
		return MapViewerLoading.preloadWTS(this, map);
	}

	/**
	 * The loader of the map for the local player: run a slice per frame through
	 * {@link MapLoader#processFor}, it reads the map's files into the simulation, the render peers
	 * and the map's script.
	 */
	public MapLoader createMapLoader(final War3Map map, final War3MapW3i w3i, final int localPlayerIndex) {
		this.localPlayerIndex = localPlayerIndex;
		return new MapLoader(map, w3i);
	}

	@Override
	public MdxModel emptyModel() {
		return this.emptyModel;
	}

	/** The model of the path, whose instances wait for it while it loads; null for no path. */
	public MdxModel loadWaitingModelMdx(final String path) {
		if ((path == null) || path.isEmpty() || MapViewerEffects.isNoModelPath(path)) {
			return null;
		}
		return (MdxModel) load(mdx(path), this.mapPathSolver, this.solverParams);
	}

	@Override
	public ArgbImage loadPathingTexture(final String pathingPath) {
		if ((pathingPath == null) || pathingPath.isEmpty() || "_".equals(pathingPath)) {
			return null;
		}
		final String key = pathingPath.toLowerCase(Locale.ROOT);
		if (!this.filePathToPathingMap.containsKey(key)) {
			ArgbImage image = null;
			if (this.dataSource.has(pathingPath)) {
				try (InputStream stream = this.dataSource.getResourceAsStream(pathingPath)) {
					image = TgaFile.readTGAPixels(pathingPath, stream);
				}
				catch (final IOException | RuntimeException e) {
					Log.error("Unreadable pathing texture " + pathingPath + ": " + e);
				}
			}
			this.filePathToPathingMap.put(key, image);
		}
		return this.filePathToPathingMap.get(key);
	}

	/** The image of the ground that a living destructable of the row blocks; null for none. */
	public ArgbImage getDestructablePathingPixelMap(final GameObject row) {
		return loadPathingTexture(row.readSLKTag("pathTex"));
	}

	/** The image of the ground that a dead destructable of the row blocks; null for none. */
	public ArgbImage getDestructablePathingDeathPixelMap(final GameObject row) {
		return loadPathingTexture(row.readSLKTag("pathTexDeath"));
	}

	@Override
	public boolean setDeferModelLoadsInGame(final boolean defer) {
		final boolean previous = this.deferModelLoadsInGame;
		this.deferModelLoadsInGame = defer;
		return previous;
	}

	/** Whether textures load on the workers and finish in later frames; returns the setting before. */
	public boolean setDeferTextureLoads(final boolean defer) {
		final boolean previous = this.deferTextureLoads;
		this.deferTextureLoads = defer;
		return previous;
	}

	/** Whether the textures of models load on the workers once the game runs. */
	public void setDeferModelTextures(final boolean defer) {
		this.deferModelTextures = defer;
	}

	public boolean isDeferModelLoadsInGame() {
		return this.deferModelLoadsInGame;
	}

	public boolean isDeferTextureLoads() {
		return this.deferTextureLoads || (this.deferModelTextures && this.unitsReady);
	}

	/** Whether the map is played with the remastered data's interface (game version 2 on), whose shadows are fainter. */
	public boolean isPackageInterface() {
		return getGameData().getGameVersion() > 1;
	}

	/** Whether the game runs some steps at once before it is shown, as a start does. */
	public boolean playsOpeningSteps() {
		return this.savedGameToLoad == null;
	}

	/** The walkers whose pathing is made ahead, whose parts the opening steps make. */
	public void deferPathingParts(final List<CUnitType> walkers) {
		this.simulation.deferPathingParts(walkers);
	}

	/**
	 * The height that a unit at the point stands at on the walkable destructables, such as
	 * bridges; the ground's height where there are none.
	 */
	public float getWalkableRenderHeight(final float x, final float y) {
		final float ground = groundHeight(x, y);
		return Math.max(ground, this.walkableObjectsTree.heightAt(x, y, ground));
	}

	/** The fog of war that the local view shows. */
	public CPlayerFogOfWar getFogOfWar() {
		if (this.observerFogOfWar != null) {
			return this.observerFogOfWar;
		}
		if ((this.replayVisionPlayer == -1) && (this.replayFogOfWar != null)) {
			return this.replayFogOfWar;
		}
		return this.simulation.getPlayer(MapViewerVision.getViewingPlayerIndex(this)).getFogOfWar();
	}

	/** Whether the player's vision counts in a replay's vision: a slot that plays. */
	public boolean isReplayVisionPlayer(final CPlayer player) {
		return (player.getSlotState() == CPlayerSlotState.PLAYING)
				&& (player.getId() < (getGameData().getMaxPlayers() - 4));
	}

	/** The shade of the terrain for the fog state. */
	public byte getFogShade(final byte fogOfWarState) {
		return MapViewerVision.getFogShade(this, fogOfWarState);
	}

	/** Whether a sound at the point is heard in the vision the viewer shows. */
	public boolean isSoundHeardAt(final float x, final float y) {
		return MapViewerVision.isSoundHeardAt(this, x, y);
	}

	/** Makes the fog of the shown vision settle at once, rather than fade in. */
	public void settleFogShading() {
		if (this.terrain != null) {
			this.terrain.settleFogShading();
		}
	}

	public AllyColorFilter getAllyColorFilter() {
		if (this.allyColorFilter == null) {
			this.allyColorFilter = new AllyColorFilter(null);
		}
		return this.allyColorFilter;
	}

	public DynamicShadowManager getDynamicShadowManager() {
		return this.dynamicShadowManager;
	}

	public void setRenderScale(final float renderScale) {
		this.renderScale = renderScale;
	}

	public Warcraft3MapRuntimeObjectData getAllObjectData() {
		return this.allObjectData;
	}

	public StackedSounds getStackedSounds() {
		return this.stackedSounds;
	}

	public CSoundMixer getSoundMixer() {
		return this.soundMixer;
	}

	/** The lip-sync library of the map's and the game's data, read when first asked for. */
	public FaceFxLibrary faceFxLibrary() {
		if (this.faceFxLibrary == null) {
			this.faceFxLibrary = new FaceFxLibrary(this.dataSource);
		}
		return this.faceFxLibrary;
	}

	/** Starts reading the frame templates of the in-game interface ahead, on a thread of their own. */
	public void prefetchFrameTemplates() {
		this.frameTemplatePrefetch = FrameTemplatePrefetch.start(this.dataSource, MeleeUI.GAME_TOC, MeleeUI.ENGINE_TOC);
	}

	/** The frame templates read ahead, once read; null when none were started or they could not be read. */
	public FrameTemplateEnvironment awaitFrameTemplates() {
		return this.frameTemplatePrefetch == null ? null : this.frameTemplatePrefetch.await();
	}

	/** The sound of a label of the interface's sound tables. */
	public UnitSound getSoundLabel(final String label) {
		return this.uiSounds.getSound(label);
	}

	/** The file of a sound that a script names: the map's own, else the game's. */
	public UnitSound.ScriptFile getScriptSoundFile(final String file) {
		return this.scriptSoundFiles.computeIfAbsent(file, key -> new UnitSound.ScriptFile(this.dataSource, key));
	}

	/** The unit indicator of the widget flashes its colour for a while. */
	public void addIndicator(final CWidget widget, final int red, final int green, final int blue,
			final int strength) {
		MapViewerUpdate.addIndicator(this, widget, red, green, blue, strength);
	}

	/**
	 * The viewer's part of a frame: steps the simulation as far as the time and the turns allow
	 * (or toward a fast-forward's target), then moves the render peers and the instances of the
	 * world.
	 */
	public void update() {
		startFrame();
		if (this.simulation == null) {
			return;
		}
		if (isFastForwarding()) {
			MapViewerUpdate.fastForwardSteps(this);
		}
		else {
			MapViewerUpdate.stepSimulationWithoutRender(this);
		}
		final float delta = Gdx.graphics.getDeltaTime();
		for (final RenderUnit unit : this.units) {
			unit.updateAnimations(this);
		}
		for (final RenderWidget widget : this.widgets) {
			if (widget instanceof RenderDestructable) {
				((RenderDestructable) widget).updateAnimations();
			}
		}
		if (this.worldScene != null) {
			for (final ModelInstance instance : new ArrayList<>(this.worldScene.instances)) {
				if (instance instanceof MdxComplexInstance) {
					((MdxComplexInstance) instance).update(delta);
				}
			}
			MapViewerUpdate.updateStackedSounds(this);
		}
		// The effects and lightnings play, and leave the world once done.
		this.projectiles.removeIf(effect -> effect.updateAnimations(this, delta));
		this.trackables.update(this, delta);
		this.lightnings.removeIf(lightning -> lightning.updateAnimations(this, delta));
		MapViewerVision.updateFogGhosts(this);
		MapViewerUpdate.updateUnitIndicators(this, delta);
		this.killedFileSounds.removeIf(sound -> sound.releaseIfDone(this.simulation.getGameTurnTick()));
		this.textTags.removeIf(tag -> tag.update(delta));
		// A movie that a script asked for plays over the game, which waits meanwhile.
		final String cinematic = this.simulation.pollQueuedCinematic();
		final Movie movie = cinematic == null ? null : Movies.find(this.dataSource, cinematic, Gdx.graphics.getWidth());
		if (movie != null) {
			Movies.play(Collections.singletonList(movie), () -> {
			});
		}
		if (this.terrain != null) {
			updateSelectionCircles(delta);
		}
		this.typePrewarm.update(this);
	}

	/** Runs up to that many steps of the game at once, as far as the turns allow; how many ran. */
	public int playOpeningSteps(final int steps) {
		return MapViewerUpdate.playOpeningSteps(this, steps);
	}

	/** Draws the world of the frame. */
	public void render() {
		MapViewerUpdate.render(this);
	}

	/** The models of the day and night lights of the terrain and of the units, as a script set them. */
	public void setDayNightModels(final String terrainModel, final String unitModel) {
		this.dayNightTerrainModel = terrainModel;
		this.dayNightUnitModel = unitModel;
	}

	/**
	 * The sky around the world: a scene of its own, which follows the world's camera, with the
	 * model's instance; an empty path takes the sky away.
	 */
	public void setSkyModel(final String skyModel) {
		this.skyModel = skyModel;
		if (this.skyInstance != null) {
			this.skyInstance.detach();
			this.skyInstance = null;
		}
		final MdxModel model = (skyModel == null) || skyModel.isEmpty() ? null : loadModelMdx(skyModel);
		if (model != null) {
			if (this.skyScene == null) {
				this.skyScene = addSimpleScene();
			}
			this.skyInstance = (MdxComplexInstance) model.addInstance();
			this.skyInstance.setScene(this.skyScene);
		}
	}

	/** The world's fog goes back to the one that the map and the misc data give it. */
	public void resetTerrainFog() {
		MapViewerVision.resetTerrainFog(this);
	}

		/** The colour of the water as a script set it: red, green, blue and alpha from 0 to 1. */
	public void setWaterBaseColor(final float[] waterColor) {
		this.waterColor = waterColor;
	}

	/** A script lights the portrait with the light of another model. */
	public void setPortraitLight(final String portraitLight) {
		this.portraitLight = portraitLight;
	}

	/**
	 * Shows the unit with the model of another unit type, its skin, as a change of type shows it;
	 * the simulation keeps its type. A unit not shown, or a type without render data, stays as it is.
	 */
	public void setUnitSkin(final CUnit unit, final War3ID skinId) {
		final SimulationRenderController renderController = this.simulation.getSimulationRenderController();
		if ((renderController != null) && (getRenderPeer(unit) != null) && (getUnitTypeData(skinId) != null)) {
			renderController.unitUpdatedType(unit, skinId, false);
		}
	}

	/** Shows the item with the model of another item type, its skin. */
	public void setItemSkin(final CItem item, final War3ID skinId) {
		final RenderItem renderPeer = getRenderPeer(item);
		final RenderItemType skin = this.renderItemTypeData == null ? null : this.renderItemTypeData.get(skinId);
		if ((renderPeer != null) && (skin != null)) {
			renderPeer.updateItemModel(this, skin);
		}
	}

	/** The render peer of the item, or null. */
	public RenderItem getRenderPeer(final CItem item) {
		return this.itemToRenderPeer.get(item);
	}

	/** The lightning types of the ability (its LightningEffect field), in order. */
	public List<String> getLightningEffectList(final War3ID abilityId) {
		final GameObject row = this.allObjectData.getAbilities().get(abilityId.asStringValue());
		return row == null ? Collections.emptyList() : row.getFieldAsList("LightningEffect");
	}

	/** The lightning type at the index of the list; the last one past its end, null for none. */
	public static String lightningAt(final List<String> lightnings, final int index) {
		return lightnings.isEmpty() ? null : lightnings.get(Math.max(0, Math.min(index, lightnings.size() - 1)));
	}

	public float snapRunTimeDestructableX(final GameObject row, final float x, final float face) {
		return MapViewerDoodads.snapRunTimeDestructableX(this, row, x, face);
	}

	public float snapRunTimeDestructableY(final GameObject row, final float y, final float face) {
		return MapViewerDoodads.snapRunTimeDestructableY(this, row, y, face);
	}

	public RenderDestructable createNewDestructable(final War3ID typeId, final GameObject row, final int variation,
			final float[] location, final float facing, final short life, final float[] scale) {
		return MapViewerDoodads.createNewDestructable(this, typeId, row, variation, location, facing, life, scale);
	}

	/** A unit or item that the game makes at the point for the player, facing as given in radians. */
	public CWidget createNewUnit(final Warcraft3MapRuntimeObjectData objectData, final War3ID typeId, final float x,
			final float y, final int player, final int teamColor, final float facing) {
		return MapViewerUnits.createNewUnit(this, objectData, typeId, x, y, player, teamColor, facing);
	}

	/**
	 * The height that the widget stands on at the point: for a flyer the heights that flyers keep,
	 * else walkable scenery, or else the ground.
	 */
	public float getFlyHeightBase(final CWidget widget, final float x, final float y) {
		final FlyerHeightMap flyerHeights = this.terrain == null ? null : this.terrain.getFlyerHeights();
		if ((flyerHeights != null) && (widget instanceof CUnit)
				&& (((CUnit) widget).getMovementType() == PathingGrid.MovementType.FLY)) {
			return flyerHeights.getHeight(x, y);
		}
		return getWalkableRenderHeight(x, y);
	}

	/** A neutral creep that stood at the point when the game began. */
	public void addInitialCreep(final float x, final float y, final int level) {
		this.initialCreeps.add(new float[] { x, y, level });
	}

	/** A model that plays once at the unit's origin. */
	public void spawnFxOnOrigin(final RenderUnit unit, final String path) {
		final RenderSpellEffect effect = addSpecialEffectTarget(path, unit.getSimulationUnit(), "origin");
		if (effect != null) {
			effect.setKillWhenDone(true);
		}
	}

	/** The blob shadow of a unit of the type at the point, or none with model shadows. */
	public SplatMover createUnitShadow(final RenderShadowType shadowType, final float x, final float y) {
		return MapViewerUnits.createUnitShadow(this, shadowType, x, y);
	}

	/** The blob shadow of a type at the point, or null for a type without one. */
	public SplatMover createBlobShadow(final RenderShadowType shadowType, final float x, final float y) {
		return MapViewerUnits.createBlobShadow(this, shadowType, x, y);
	}

	/** The destructable's peer leaves the world with its shadow. */
	public void releaseDestructable(final RenderDestructable destructable) {
		if (destructable.getShadow() != null) {
			destructable.getShadow().remove();
		}
		this.widgets.remove(destructable);
	}

	/** Blights or clears the ground within the radius of the point. */
	public void setBlight(final float x, final float y, final float radius, final boolean blighted) {
		MapViewerBlight.setBlight(this, x, y, radius, blighted);
	}

	/**
	 * Blights or clears the corners within the radius (or the square of it) of the point, with the
	 * pathing cells of their tiles; clearing spares the ground of the blight sources that stand.
	 */
	public void setBlight(final float x, final float y, final float radius, final boolean square,
			final boolean blighted) {
		MapViewerBlight.setBlight(this, x, y, radius, square, blighted);
	}

	/**
	 * The art of the kind of the ability at the index (the last one past the end); an art
	 * of no model where there is none.
	 */
	public EffectAttachmentUI getEffectAttachmentUI(final War3ID alias, final CEffectType type, final int index) {
		final GameObject row = this.allObjectData.getAbilities().get(alias.asStringValue());
		final String kind;
		switch (type) {
		case TARGET:
			kind = "Target";
			break;
		case CASTER:
			kind = "Caster";
			break;
		case SPECIAL:
			kind = "Special";
			break;
		case AREA_EFFECT:
			kind = "Areaeffect";
			break;
		case MISSILE:
			kind = "Missile";
			break;
		default:
			kind = "Effect";
		}
		final List<String> models = row == null ? Collections.emptyList() : row.getFieldAsList(kind + "art");
		if (models.isEmpty()) {
			return new EffectAttachmentUI("", Collections.emptyList());
		}
		return new EffectAttachmentUI(models.get(Math.max(0, Math.min(index, models.size() - 1))),
				row.getFieldAsList(kind + "attach"));
	}

	/** Every art of the kind of the ability on the unit, each at its attachment point. */
	public List<RenderSpellEffect> spawnSpellEffectOnUnitEx(final CUnit unit, final War3ID alias,
			final CEffectType type) {
		final List<RenderSpellEffect> effects = new ArrayList<>();
		final GameObject row = this.allObjectData.getAbilities().get(alias.asStringValue());
		final int count = row == null ? 1 : Math.max(1, row.getFieldAsList(type == CEffectType.TARGET ? "Targetart"
				: type == CEffectType.CASTER ? "Casterart" : "Effectart").size());
		for (int i = 0; i < count; i++) {
			final RenderSpellEffect effect = spawnSpellEffectOnUnitEx(unit, alias, type, i);
			if (effect != null) {
				effects.add(effect);
			}
		}
		return effects;
	}

	/** The art of the kind at the index on the widget, at its attachment point; null for none. */
	public RenderSpellEffect spawnSpellEffectOnUnitEx(final CWidget unit, final War3ID alias, final CEffectType type,
			final int index) {
		final EffectAttachmentUI art = getEffectAttachmentUI(alias, type, index);
		if (art.getModelPath().isEmpty()) {
			return null;
		}
		final List<String> points = art.getAttachmentPoint();
		return addSpecialEffectTarget(art.getModelPath(), unit,
				points.isEmpty() ? "origin" : points.get(Math.min(index, points.size() - 1)));
	}

	/** The same, at the attachment point named. */
	public RenderSpellEffect spawnSpellEffectOnUnitEx(final CWidget widget, final War3ID alias, final CEffectType type,
			final int index, final String attachmentPoint) {
		final EffectAttachmentUI art = getEffectAttachmentUI(alias, type, index);
		return art.getModelPath().isEmpty() ? null : addSpecialEffectTarget(art.getModelPath(), widget, attachmentPoint);
	}

	/** Whether the ability's data has art of the kind at the index. */
	public boolean hasSpellEffectArt(final War3ID alias, final CEffectType type, final int index) {
		return !getEffectAttachmentUI(alias, type, index).getModelPath().isEmpty();
	}

	/** The art of the kind at the index at the point; null for none. */
	public RenderSpellEffect spawnSpellEffectEx(final float x, final float y, final float z, final War3ID alias,
			final CEffectType type, final int index) {
		final EffectAttachmentUI art = getEffectAttachmentUI(alias, type, index);
		if (art.getModelPath().isEmpty()) {
			return null;
		}
		final RenderSpellEffect effect = addSpecialEffect(art.getModelPath(), x, y, 0);
		if (effect != null) {
			effect.setHeight(z);
		}
		return effect;
	}

	/** The team color of the unit's missiles: its owner's color. */
	public int getMissileTeamColor(final CUnit unit) {
		return this.simulation.getPlayer(unit.getPlayerIndex()).getColor();
	}

	/** How the texts of the key (Gold, Lumber, Bounty...) float, from the misc data. */
	public TextTagConfig getTextTagConfig(final String key) {
		return MapViewerLoading.parseTextTagConfig(this.miscData.get("Misc"), key);
	}

	/** Ends the cinematic of a model that played; its model leaves the world. */
	public void endModelCinematic() {
		if (this.modelCinematic != null) {
			this.modelCinematic.dispose();
		}
		this.modelCinematic = null;
	}

	/**
	 * Plays the cinematic of the model of the path over the game, where the camera looks at the
	 * ground; a model that does not load plays none.
	 */
	public void playModelCinematic(final String path) {
		startModelCinematic(ModelCinematic.play(this, path, false, 0, 0, 0, 0));
	}

	/** Plays the cinematic of the model in the game's world, at the point, turned by the facing in degrees. */
	public void playModelCinematicAtPosition(final String path, final float x, final float y, final float z,
			final float facing) {
		startModelCinematic(ModelCinematic.play(this, path, true, x, y, z, facing));
	}

	private void startModelCinematic(final ModelCinematic cinematic) {
		if (this.modelCinematicsEnabled) {
			endModelCinematic();
			this.modelCinematic = cinematic;
		}
	}

	/** Whether the model of the path loads, ready for its cinematic. */
	public boolean preloadModelCinematic(final String path) {
		return ModelCinematic.load(this, path) != null;
	}

	/** The shots of the cinematic that plays, 0 without one. */
	public int getModelCinematicShotCount() {
		return this.modelCinematic == null ? 0 : this.modelCinematic.getTimeline().getShotCount();
	}

	/** The shot of the cinematic that plays, -1 without one. */
	public int getModelCinematicCurrentShot() {
		return this.modelCinematic == null ? -1
				: this.modelCinematic.getTimeline().getCurrentShot(this.simulation.getGameTurnTick());
	}

	public float getModelCinematicRemainingTime() {
		return this.modelCinematic == null ? 0
				: this.modelCinematic.getTimeline().getRemainingSeconds(this.simulation.getGameTurnTick());
	}

	public void setModelCinematicsEnabled(final boolean modelCinematicsEnabled) {
		this.modelCinematicsEnabled = modelCinematicsEnabled;
	}

	/**
	 * A value of this machine alone (such as its camera) that a script reads: a replay records it
	 * and plays it back, so that the script reads the same when the replay runs.
	 */
	public float replayedLocalValue(final float value) {
		return this.replaySession == null ? value : this.replaySession.localValue(value);
	}

	/** A script asked whether the game is played alone (reloading the game caches): the log tells. */
	public void noteSoloProbe() {
		Log.info("The map script probes for a game played alone");
	}

	/** The replay of the game being recorded is not kept. */
	public void doNotSaveReplay() {
		if (this.replaySession instanceof ReplayRecording) {
			((ReplayRecording) this.replaySession).doNotSave();
		}
	}

	/** Whether the splat data has the ubersplat type that a script names. */
	public boolean hasSimulationUberSplat(final String name) {
		return (this.terrain != null) && (this.terrain.getUberSplatType(name) != null);
	}

	/** The icons that scripts put on the minimap. */
	public List<ScriptMinimapIcon> getScriptMinimapIcons() {
		return this.scriptMinimapIcons;
	}

	/** The minimap icon of the units that a script has use the alternate icon; null for none. */
	public String getAltMinimapIcon() {
		return this.altMinimapIcon;
	}

	public void setAltMinimapIcon(final String altMinimapIcon) {
		this.altMinimapIcon = altMinimapIcon;
	}

	public void setSaveGameListener(final SaveGameListener saveGameListener) {
		this.saveGameListener = saveGameListener;
	}

	public void setLoadGameListener(final LoadGameListener loadGameListener) {
		this.loadGameListener = loadGameListener;
	}

	/** Told when a save that the game asked for is written, or failed. */
	public interface SaveGameListener {
		void saveFinished(FileHandle savedGameFile, boolean saved);
	}

	/** Told when the game or its script asks to load a save. */
	public interface LoadGameListener {
		void loadRequested(FileHandle savedGameFile, boolean loadedByScript);
	}

	/** A size of the selection circles, with its textures. */
	public static final class SelectionCircleSize {
		private final float size;
		private final String texture;
		private final String textureDotted;

		public SelectionCircleSize(final float size, final String texture, final String textureDotted) {
			this.size = size;
			this.texture = texture;
			this.textureDotted = textureDotted;
		}

		public float getSize() {
			return this.size;
		}

		public String getTexture() {
			return this.texture;
		}

		public String getTextureDotted() {
			return this.textureDotted;
		}
	}

	/** A unit that flashes a colour for a while, as a script or a ping shows it. */
	static final class UnitIndicator {
		RenderUnit unit;
		float[] color;
		float strength;
		float elapsed;
	}

	/** The render peers of widgets in the world. */
	public final class Widgets extends ArrayList<RenderWidget> {
		private static final long serialVersionUID = 1L;

		/** The destructables show their simulation's state again, as after a load. */
		public void wakeAllDestructables() {
			for (final RenderWidget widget : this) {
				if (widget instanceof RenderDestructable) {
					((RenderDestructable) widget).wake(War3MapViewer.this);
				}
			}
		}
	}

	/** The destructables that units walk on, by the rectangle of ground they cover. */
	static final class WalkableObjects {
		private final List<MdxComplexInstance> instances = new ArrayList<>();
		private final List<Rectangle> bounds = new ArrayList<>();

		void add(final MdxComplexInstance instance, final Rectangle rectangle) {
			this.instances.add(instance);
			this.bounds.add(rectangle);
		}

		void remove(final MdxComplexInstance instance, final Rectangle rectangle) {
			for (int i = 0; i < this.instances.size(); i++) {
				if ((this.instances.get(i) == instance) && this.bounds.get(i).equals(rectangle)) {
					this.instances.remove(i);
					this.bounds.remove(i);
					return;
				}
			}
		}

		/**
		 * The top of the highest walkable object over the point: its place's height and its
		 * model's top; {@code none} where there is no object.
		 */
		float heightAt(final float x, final float y, final float none) {
			float height = none;
			for (int i = 0; i < this.instances.size(); i++) {
				if (this.bounds.get(i).contains(x, y)) {
					final MdxComplexInstance instance = this.instances.get(i);
					height = Math.max(height, instance.localLocation.z
							+ (instance.model.bounds.getEstimatedMaxZ() * instance.localScale.z));
				}
			}
			return height;
		}
	}

	/** A step of a map's load, run by the {@link MapLoader}. */
	public interface LoadMapTask {
		void run() throws IOException;
	}

	/**
	 * Loads a map a slice at a time: its tasks run in their order until a slice's time is spent,
	 * and the tasks queue those that follow them. The first task reads the map's tables, terrain and
	 * pathing, makes the simulation of the lobby's players and queues the doodads and
	 * destructables, the placed units and items, the models and sounds ahead of play, and the
	 * map's script, whose main function runs last.
	 */
	public final class MapLoader {
		private final Deque<Entry> tasks = new ArrayDeque<>();
		/** The weight of all the work queued so far, and of the work done. */
		private double totalWeight;
		private double doneWeight;
		private float completionRatio;
		/** The weight of the task that runs; a task put back for later keeps it. */
		private double runningWeight;
		private long deadline;

		private MapLoader(final War3Map map, final War3MapW3i w3i) {
			addLoadTask(() -> load(w3i, map), 4.0);
		}

		/**
		 * Runs tasks for about the time given; true once every task has run. A task that fails
		 * throws, which fails the load.
		 */
		public boolean processFor(final long nanos) throws IOException {
			this.deadline = System.nanoTime() + nanos;
			// The models and textures that the workers prepared are built between the slices.
			startFrame();
			while (!this.tasks.isEmpty()) {
				final Entry entry = this.tasks.pollFirst();
				this.runningWeight = entry.weight;
				entry.task.run();
				this.doneWeight += this.runningWeight;
				if (System.nanoTime() >= this.deadline) {
					break;
				}
			}
			return this.tasks.isEmpty();
		}

		/** How much of the load is done, from 0 to 1; it never goes back. */
		public float getCompletionRatio() {
			if (this.totalWeight > 0) {
				this.completionRatio = Math.max(this.completionRatio,
						(float) Math.min(1, this.doneWeight / this.totalWeight));
			}
			return this.tasks.isEmpty() ? 1 : this.completionRatio;
		}

		public void addLoadTask(final LoadMapTask task) {
			addLoadTask(task, 1.0);
		}

		/** Queues the task after the others; its weight is its share of the loading bar. */
		public void addLoadTask(final LoadMapTask task, final double weight) {
			this.tasks.addLast(new Entry(task, weight));
			this.totalWeight += weight;
		}

		/** Queues the task to run before the others. */
		public void addNextTask(final LoadMapTask task) {
			addNextTask(task, 1);
		}

		public void addNextTask(final LoadMapTask task, final double weight) {
			this.tasks.addFirst(new Entry(task, weight));
			this.totalWeight += weight;
		}

		/** The task that runs now goes back behind the others, to be tried again later. */
		public void retryLater(final LoadMapTask task) {
			this.tasks.addLast(new Entry(task, this.runningWeight));
			this.runningWeight = 0;
		}

		/** A task that loads models: the models it starts are built before the next task runs. */
		public LoadMapTask modelTask(final LoadMapTask task) {
			return () -> {
				task.run();
				finishPendingModels();
			};
		}

		/** A task that waits until the models that the workers prepare are built. */
		public LoadMapTask settled(final LoadMapTask task) {
			return new LoadMapTask() {
				@Override
				public void run() throws IOException {
					if (hasPendingModels()) {
						retryLater(this);
					}
					else {
						task.run();
					}
				}
			};
		}

		public <T> void addSlices(final Collection<T> items, final Consumer<T> each, final LoadMapTask after)
				throws IOException {
			addSlices(items, each, () -> true, after, 0);
		}

		/**
		 * Handles the items one after another, next after the task that runs, as many as each
		 * slice's time allows, while {@code keepGoing} holds; then runs {@code after}, whose own work
		 * weighs {@code afterWeight}.
		 */
		public <T> void addSlices(final Collection<T> items, final Consumer<T> each, final BooleanSupplier keepGoing,
				final LoadMapTask after, final int afterWeight) throws IOException {
			final Iterator<T> iterator = new ArrayList<>(items).iterator();
			this.totalWeight += items.size() + afterWeight;
			final LoadMapTask slice = new LoadMapTask() {
				@Override
				public void run() throws IOException {
					while (iterator.hasNext() && keepGoing.getAsBoolean()) {
						each.accept(iterator.next());
						MapLoader.this.doneWeight++;
						if (iterator.hasNext() && (System.nanoTime() >= MapLoader.this.deadline)) {
							MapLoader.this.tasks.addFirst(new Entry(this, 0));
							return;
						}
					}
					MapLoader.this.doneWeight += afterWeight;
					after.run();
				}
			};
			this.tasks.addFirst(new Entry(slice, 0));
		}

		/**
		 * The first task: the map's files and the game's tables, the terrain and its pathing, and
		 * the simulation of the lobby's players; then it queues the rest of the load.
		 */
		private void load(final War3MapW3i w3i, final War3Map map) throws IOException {
			final War3MapViewer viewer = War3MapViewer.this;
			viewer.mapMpq = map;
			viewer.dataSource = map;
			viewer.lastLoadedMapInformation = w3i;
			viewer.solverParams = w3i.getTileset();
			final WorldEditStrings worldEditStrings = new WorldEditStrings(map);
			MapViewerLoading.loadSLKs(viewer, worldEditStrings);
			final War3MapW3e environment = new War3MapW3e(need(map, "war3map.w3e"));
			final CTerrainData terrainData = CTerrainData.load(environment, w3i.getTileset(), map, worldEditStrings);
			final PathingGrid pathingGrid = new PathingGrid(need(map, "war3map.wpm"), environment.getCenterOffset());
			viewer.terrain = new Terrain(terrainData, pathingGrid, environment.getCenterOffset(),
					environment.getCorners(), map, worldEditStrings);
			if (viewer.worldScene != null) {
				viewer.terrain.setScene(viewer.worldScene, environment.getGroundTiles(), environment.getCliffTiles());
			}
			viewer.allObjectData = new Warcraft3MapRuntimeObjectData(map);
			// A world that shows the game hears of what the simulation makes and does.
			if (viewer.worldScene != null) {
				viewer.renderController = new NoRenderController(new War3MapRenderController(viewer));
				viewer.renderController.setPresenting(!NO_RENDER);
			}
			viewer.simulation = new CSimulation(viewer.mapConfig, viewer.allObjectData.getUnits(),
					viewer.allObjectData.getAbilities(), viewer.allObjectData.getItems(),
					viewer.allObjectData.getDestructibles(), viewer.allObjectData.getUpgrades(), viewer.misc,
					pathingGrid, terrainData, viewer.renderController);
			viewer.simulation.getUnitData().setAssetLoader(viewer);
			viewer.simulation.getDestructableData().setAssetLoader(viewer);
			viewer.simulation.setMapFileName(viewer.mapFileName);
			viewer.simulation.setRandomSeed(viewer.gameSeed);
			if (viewer.worldScene != null) {
				MapViewerVision.applyMapTerrainFog(viewer, w3i);
			}
			MapViewerLoading.loadSounds(viewer);
			MapViewerPrewarm.queue(viewer, w3i, this);
			if (map.has("war3map.doo")) {
				addLoadTask(() -> MapViewerDoodads.queueDoodadsAndDestructibles(viewer, viewer.allObjectData, w3i,
						this), 4.0);
			}
			addLoadTask(() -> MapViewerUnits.loadUnitsAndItems(viewer, viewer.allObjectData, w3i), 4.0);
			addLoadTask(() -> MapViewerLoading.preloadSoundsAtStart(viewer, Collections.emptyList()));
		}
	}

	/**
	 * Runs the map's script, in the game's script environment with the in-game interface that its
	 * natives show the game through: its main function makes the game's start, or a save to load
	 * goes on where it was (its scripts' state, the AI scripts it ran and the game come back from
	 * the file). The map screen runs it once the interface is made.
	 */
	public void startScript(final ZalsalixUI ui, final Viewport uiViewport, final Scene uiScene) throws IOException {
		this.scriptEnvironment = Jass2.loadCommon(this.dataSource, uiViewport, uiScene, this, ui,
				ZalsalixConstants.JASS_FILE_LIST);
		if (this.savedGameToLoad != null) {
			SavedGame.load(this, this.savedGameToLoad,
					entry -> Jass2.doAIScript(this.dataSource, uiViewport, uiScene, this,
							this.simulation.getPlayer(entry.playerIndex), entry.scriptFile, ui,
							ZalsalixConstants.JASS_FILE_LIST, null, this.simulation, entry.mainFunction, true));
			return;
		}
		this.scriptEnvironment.main();
	}

	private static ByteBuffer need(final War3Map map, final String file) throws IOException {
		final ByteBuffer data = map.read(file);
		if (data == null) {
			throw new IOException("The map has no " + file);
		}
		return data;
	}

	/** A task of the loader and its share of the loading bar. */
	private static final class Entry {
		private final LoadMapTask task;
		private final double weight;

		private Entry(final LoadMapTask task, final double weight) {
			this.task = task;
			this.weight = weight;
		}
	}
}
