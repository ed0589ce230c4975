/*
 * Holds one running game and moves it on one step at a time. The constructor turns the raw object
 * tables into typed data and builds one player per config slot, with the race the slot prefers and
 * its start location. When there is a pathing grid, it also gives each player a pathfinding
 * processor over one shared search graph and a fog of war, which a repeating timer refreshes.
 * update() is the only thing that advances time, in a fixed order: clock, path searches, units,
 * range events, missiles, timers, after-step actions, selections, script threads, AI, then handle
 * release and checksum. Objects enter and leave through the create and remove methods, which keep
 * the lists, world collision, regions, heroes and food in step. Every visual effect goes through
 * the render controller, which is null in a game that is not shown.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CFrameEventHandler;
import com.normerel.zalsalix.viewer5.handlers.w3x.TextTag;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.trigger.RemovableTriggerEvent;
import com.normerel.interpreter.ast.scope.variableevent.VariableEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CGameState;
import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.parsers.jass.triggers.UnitGroup;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.GameDataConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CVersion;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellItems;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.item.shop.CAbilitySellUnits;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CMultiboard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityCollisionProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CCollisionProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfigStartLoc;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CAbilityData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CDestructableData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CItemData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUpgradeData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.pathing.CPathfindingProcessor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegion;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.region.CRegionManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CFogModifier;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandHost;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandLog;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManagerEntry;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.quest.CQuestLog;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerFacing;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerFlyHeight;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimerSleepAction;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.ResourceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.TextTagConfigType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderController;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitInRangeEvent;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.CommandErrorListener;

/**
 * The game: its rules and object data, its players, and the units and items on the map.
 */
public class CSimulation implements CSightWorld {
	/** The map's configuration: its players and the game's options. */
	private final War3MapConfig config;
	/** The data settings the game was started with: game version, race manager, player count... */
	private final GameDataConstants gameData = GameDataConstants.current();
	/**
	 * Null until setMapFileName is called; while it is null, getMapGameVersion takes the game
	 * data's version instead of asking about a file name.
	 */
	private String mapFileName;
	/**
	 * Built from the unit and ability tables; the constructor then hands it the upgrade data, so
	 * units it creates can receive their player's upgrades.
	 */
	private final CUnitData unitData;
	/**
	 * Ability data; missileSpeed and missileHoming read its editor rows by the ability id's string
	 * form.
	 */
	private final CAbilityData abilityData;
	/**
	 * Item data; createItem asks it to make items and gets null for an unknown type.
	 */
	private final CItemData itemData;
	/**
	 * Destructable data; internalCreateDestructable looks up types in it and gets null for an
	 * unknown one.
	 */
	private final CDestructableData destructableData;
	/**
	 * Upgrade (research) data, handed to unitData in the constructor right after both are built.
	 */
	private final CUpgradeData upgradeData;
	/**
	 * Read once, in the constructor, from the [Misc] section it is given.
	 */
	private final CGameplayConstants gameplayConstants;
	/**
	 * Null in a game without a map; then there is no fog of war and no pathfinding processor, and
	 * reachability checks always answer true.
	 */
	private final PathingGrid pathingGrid;
	/**
	 * Spatial index of units, items and destructables; every create and remove method below
	 * changes it together with the matching list, so the two must stay in step.
	 */
	private final CWorldCollision worldCollision = new CWorldCollision();
	/**
	 * Units made are checked against its regions, removed units leave their regions through it,
	 * and update() sends its late unit events after the after-step actions.
	 */
	private final CRegionManager regionManager = new CRegionManager();
	/**
	 * Every unit in the game, in the order it was made; update() walks a copy each step, so units
	 * added or removed during the step do not upset the walk.
	 */
	private final List<CUnit> units = new ArrayList<>();
	/**
	 * Items on the ground or held; removeItem takes an item out together with its collision entry.
	 */
	private final List<CItem> items = new ArrayList<>();
	/** The destructables of the map and those that scripts created, until they are removed. */
	private final List<CDestructable> destructables = new ArrayList<>();
	/**
	 * The default tint that getUnitVertexColor gives out; it only ever hands out a clone, so the
	 * shared array keeps its values.
	 */
	private static final float[] WHITE = { 1, 1, 1, 1 };
	/** The images that scripts created and not yet destroyed. */
	private final List<CImage> scriptImages = new ArrayList<>();
	/** The trackables (clickable models) that scripts created. */
	private final List<CTrackable> trackables = new ArrayList<>();
	/** The multiboard that the game shows, and whether the script hides them all. */
	private CMultiboard shownMultiboard;
	/**
	 * While set, getShownMultiboard answers null but shownMultiboard is kept, so clearing the flag
	 * shows the same board again.
	 */
	private boolean multiboardsSuppressed;
	/** The type slots that the script gave every shop, -1 for no limit. */
	private int allItemTypeSlots = -1;
	/**
	 * The same for unit types; a shop stock made later takes whichever value is current when it is
	 * made.
	 */
	private int allUnitTypeSlots = -1;
	/**
	 * One executor per player index, made on first request by getDefaultPlayerUnitOrderExecutor
	 * and reused afterwards.
	 */
	private final Map<Integer, CPlayerUnitOrderExecutor> defaultPlayerUnitOrderExecutors = new HashMap<>();
	/** The deformations of the terrain that scripts and spells started. */
	private final CTerrainDeformations terrainDeformations = new CTerrainDeformations();
	/** The terrain types that scripts painted. */
	private final CTerrainTypeChanges terrainTypeChanges = new CTerrainTypeChanges();
	/** The quests and defeat conditions that scripts create. */
	private final CQuestLog questLog = new CQuestLog();
	/** The script's events of units coming near a unit, checked after the units' step. */
	private final List<CUnitInRangeEvent> unitInRangeEvents = new ArrayList<>();
	/** The movies that scripts asked to play (PlayCinematic), which the game shows in turn. */
	private final List<String> queuedCinematics = new ArrayList<>();
	/** Where the players' events of the script's frames go: the frame natives. */
	@SavedTransient
	private CFrameEventHandler frameEventHandler;
	/** The search storage that the players' pathfinding shares; null for a game without a map. */
	private CPathfindingProcessor.SharedGraph pathfindingGraph;
	/** The game events (game loaded, saved...) that triggers registered. */
	private final List<CGlobalEvent> gameEvents = new ArrayList<>();
	/** The triggers that wait for the time of day to reach a limit. */
	private final List<TimeOfDayEventRegistration> timeOfDayEvents = new ArrayList<>();
	/** The file name, without folder and extension, of the save that the game was loaded from. */
	private String saveBasicFilename = "";
	/** Whether the player loaded a saved game during this game. */
	private boolean saveLoaded;
	/** Missiles in flight. */
	private final List<CEffect> projectiles = new ArrayList<>();
	/** What waits for the end of the current step, in the order it was asked for. */
	private final List<Runnable> afterStep = new ArrayList<>();
	/** How many units were made so far: each unit's place in the order of making. */
	private int unitCreationCount;
	/** Shows the players why their commands failed; the interface sets it. */
	private CommandErrorListener commandErrorListener = CommandErrorListener.DO_NOTHING;
	/**
	 * Gives handle ids to units, items, destructables and the shop abilities made here; its
	 * endStep at the end of update() is the point where ids freed during the step are given back.
	 */
	private final HandleIdAllocator handleIdAllocator = new HandleIdAllocator();
	/** The game's one source of chance, so that every player's game draws the same numbers. */
	private Random seededRandom = new Random(0);
	/**
	 * The source of chance of the combat rolls, drawn from the seeded random when first asked for;
	 * null until then.
	 */
	private Random combatRandom;
	/** The steps run so far; one step is {@link CTimer#STEP_TIME} seconds of game time. */
	private int gameTurnTick;
	/** How many units were made before the first step. */
	private int startUnitCount;
	/**
	 * 1 normally; toggleCheatBuildSpeed flips it between 1 and CHEAT_BUILD_SPEED, so it never
	 * takes a third value.
	 */
	private float cheatBuildSpeed = 1f;
	/** How many times faster buildings go up while the build speed cheat is on. */
	private static final float CHEAT_BUILD_SPEED = 10f;
	/** Set by the map reveal cheat: every player sees the whole map. */
	private boolean cheatRevealMap;
	/** Set once a cheat was accepted in the game. */
	private boolean cheatUsed;
	/** Started timers, by the step they fire on; timers due on the same step keep their order. */
	private final List<CTimer> activeTimers = new ArrayList<>();
	/** Timers started since the last step, which join the active ones on the next step. */
	private final List<CTimer> addedTimers = new ArrayList<>();
	/** The timed turn that each turning unit is in; a newer turn of a unit replaces the older. */
	private final Map<CUnit, CTimerFacing> facingTurns = new HashMap<>();
	/** The timed change of height that each rising or sinking unit is in. */
	private final Map<CUnit, CTimerFlyHeight> flyHeightChanges = new HashMap<>();
	/** The scope of the map's script, whose threads run once each step; null without a script. */
	private GlobalScope globalScope;
	/** The game's start time; a game whose start was not set keeps the fixed one of old replays. */
	private CGameStartTime startTime = CGameStartTime.BEFORE_KEPT;
	/** The player commands applied so far, each with the step it was applied on. */
	private final CPlayerCommandLog playerCommandLog = new CPlayerCommandLog();
	/** Takes the commands that the game hands to its host: chat, dialog clicks, signals, pauses. */
	private CPlayerCommandHost playerCommandHost = CPlayerCommandHost.NONE;
	/**
	 * One player per config slot, added in slot order, so a player's place in this list is its
	 * player index, and getPlayer(i) is slot i.
	 */
	private final List<CPlayer> players = new ArrayList<>();
	/**
	 * Null in a game without a map; the terrain queries then answer 0 or false, and
	 * getPlayableMapArea an empty rectangle.
	 */
	private final CTerrainData terrainData;
	/**
	 * Null in a game that is not shown; most visual calls check it first, then do nothing or
	 * return null.
	 */
	private final SimulationRenderController simulationRenderController;
	/**
	 * Kept for the whole game and handed out through getHarmfulAreas; the simulation itself does
	 * not change it.
	 */
	private final CHarmfulAreas harmfulAreas = new CHarmfulAreas();
	/** The hours at which day and night begin. */
	private static final float DAWN = 6;
	/**
	 * With DAWN, isNight is true below hour 6 or from hour 18 on, so day is the twelve hours from
	 * 6 up to but not including 18.
	 */
	private static final float DUSK = 18;
	/** A whole day of 24 hours passes in 8 minutes of game time. */
	private static final float HOURS_PER_STEP = (24f / 480f) * CTimer.STEP_TIME;
	/** The hour of the day, from 0 to 24; a game begins at dawn. */
	private float gameTimeOfDay = DAWN;
	/** How fast the clock runs, as the script set it: 1 for the game's pace. */
	private float timeOfDayScale = 1;
	/**
	 * The time of day that the script set in place of the clock's for what it reads, which goes on
	 * at its own scale of the clock's pace; null while the script set none.
	 */
	private Float falseTimeOfDay;
	/**
	 * The pace of the false time as a factor of HOURS_PER_STEP; 0 holds it still, and it is only
	 * read while falseTimeOfDay is set.
	 */
	private float falseTimeOfDayScale;
	/** The game states that the script reads and sets: players disconnected, divine intervention. */
	private int disconnectedGameState;
	/**
	 * Stored only for the script to read back through its getter and setter.
	 */
	private int divineInterventionGameState;
	/** While set, the hour of the day stands still. */
	private boolean timeOfDaySuspended;
	/** Set while a script's target order is checked and given. */
	private boolean scriptTargetOrder;
	/** Whether the order being checked now is an attack, or a point order, that a script gives. */
	private boolean scriptOrder;
	/**
	 * Like scriptOrder, callers set it around a check and clear it again; the simulation only
	 * stores it.
	 */
	private boolean scriptPointOrder;
	/** Whether what no unit of a player sees is fogged, and ground never seen masked; scripts switch them. */
	private boolean fogEnabled = true;
	private boolean fogMaskEnabled = true;
	/**
	 * Counts the changes to what blocks sight, so that the units' kept sight scans are made anew;
	 * the map's cliff levels, the one blocker so far, stay as they are during a game.
	 */
	private int visionBlockerVersion;
	/** Each player's queue of path searches, by player index; none without a pathing grid. */
	private final CPathfindingProcessor[] pathfindingProcessors;

	/**
	 * A game whose player slots are all as a new map config leaves them.
	 *
	 * @param miscData the [Misc] section of the misc data, which holds the gameplay constants
	 */
	public CSimulation(final ObjectData unitData, final ObjectData abilityData, final ObjectData itemData,
			final GameObject miscData) {
		// Hands on a fresh config of MAX_PLAYERS slots, so every player is made from default slot
		// settings.
		this(new War3MapConfig(ZalsalixConstants.MAX_PLAYERS), unitData, abilityData, itemData, miscData);
	}

	/**
	 * @param config   the map config, one player of the game for each of its slots
	 * @param miscData the [Misc] section of the misc data, which holds the gameplay constants
	 */
	public CSimulation(final War3MapConfig config, final ObjectData unitData, final ObjectData abilityData,
			final ObjectData itemData, final GameObject miscData) {
		// No pathing grid: no fog of war and no pathfinding processors are made, and
		// updateFogOfWar returns at once.
		this(config, unitData, abilityData, itemData, miscData, null);
	}

	/**
	 * @param pathingGrid the map's pathing, which bars the units' way; null for a game without a map
	 */
	public CSimulation(final War3MapConfig config, final ObjectData unitData, final ObjectData abilityData,
			final ObjectData itemData, final GameObject miscData, final PathingGrid pathingGrid) {
		// Without terrain or a render controller the game runs unseen: visual calls are skipped
		// and terrain queries answer 0 or false.
		this(config, unitData, abilityData, itemData, miscData, pathingGrid, null, null);
	}

	/**
	 * @param terrainData        the map's terrain, which scripts deform and repaint; null for a game
	 *                           without a map
	 * @param renderController   what shows the game; it is told of the terrain's changes
	 */
	public CSimulation(final War3MapConfig config, final ObjectData unitData, final ObjectData abilityData,
			final ObjectData itemData, final GameObject miscData, final PathingGrid pathingGrid,
			final CTerrainData terrainData, final SimulationRenderController renderController) {
		// The caller gives no destructable or upgrade tables, so new DataTable objects are passed
		// in their place.
		this(config, unitData, abilityData, itemData, new DataTable(null), new DataTable(null), miscData,
				pathingGrid, terrainData, renderController);
	}

	/**
	 * @param destructableData the destructable table
	 * @param upgradeData      the upgrade (research) table
	 */
	public CSimulation(final War3MapConfig config, final ObjectData unitData, final ObjectData abilityData,
			final ObjectData itemData, final ObjectData destructableData, final ObjectData upgradeData,
			final GameObject miscData, final PathingGrid pathingGrid, final CTerrainData terrainData,
			final SimulationRenderController renderController) {
		this.config = config;
		this.terrainData = terrainData;
		this.simulationRenderController = renderController;
		this.unitData = new CUnitData(unitData, abilityData);
		this.abilityData = new CAbilityData(abilityData);
		this.itemData = new CItemData(itemData);
		this.destructableData = new CDestructableData(destructableData);
		this.upgradeData = new CUpgradeData(upgradeData);
		// This must come after the upgrade data is built, because createUnitSimple has unitData
		// apply the player's upgrades to each new unit.
		this.unitData.setUpgradeData(this.upgradeData);
		this.gameplayConstants = new CGameplayConstants(miscData);
		this.pathingGrid = pathingGrid;
		// Sized by the config's slot count; entries stay null without a pathing grid, and update()
		// skips null entries.
		this.pathfindingProcessors = new CPathfindingProcessor[config.getMaxPlayers()];
		if (pathingGrid != null) {
			// The players' searches share one search graph, which one search uses at a time.
			this.pathfindingGraph = new CPathfindingProcessor.SharedGraph();
			for (int i = 0; i < this.pathfindingProcessors.length; i++) {
				this.pathfindingProcessors[i] = new CPathfindingProcessor(pathingGrid, this.worldCollision,
						this.pathfindingGraph);
			}
		}
		// Each slot's start location comes from its start location index; when findStartLoc finds
		// none, the player starts at 0, 0 (a new float[2]).
		for (int i = 0; i < config.getMaxPlayers(); i++) {
			final CBasePlayer configPlayer = config.getPlayer(i);
			final War3MapConfigStartLoc startLoc = config.findStartLoc(configPlayer.getStartLocationIndex());
			final float[] startLocation = startLoc == null ? new float[2]
					: new float[] { startLoc.getX(), startLoc.getY() };
			// The race is the first race the slot prefers, or null when it prefers none, as
			// chosenRace returns.
			this.players.add(new CPlayer(chosenRace(ZalsalixConstants.RACE_MANAGER, configPlayer), startLocation,
					configPlayer));
		}
		// Fog exists only on a map with pathing, since each player's fog is built from the grid;
		// only then is the repeating fog timer started.
		if (pathingGrid != null) {
			for (final CPlayer player : this.players) {
				player.setFogOfWar(new CPlayerFogOfWar(pathingGrid));
			}
			// Starting the timer only places it in addedTimers, so the first timed fog update
			// comes on a later step; unitsLoaded fills the fog before that.
			new FogUpdateTimer().start(this);
		}
	}

	/**
	 * Brings what each player sees up to date: the cells that were visible turn fogged, then each
	 * living unit on the map shows what it sees (by day or by night, as far as the ground lets it),
	 * and what its detectors find, to its owner and to the players its owner shares its vision with;
	 * then the players' running fog modifiers show what they show, and the players who see a unit
	 * have seen it.
	 */
	public void updateFogOfWar() {
		// Without pathing no player has a fog of war object, so there is nothing to bring up to
		// date.
		if (this.pathingGrid == null) {
			return;
		}
		for (final CPlayer player : this.players) {
			// Cells seen on the last update go back to fogged first, so units that moved away or
			// died stop revealing them; the passes below reveal what is seen now.
			player.getFogOfWar().fogVisibleCells();
		}
		// Each unit reveals first for its owner, then for every other player that its owner shares
		// vision with by alliance, or that the script has the unit share vision with.
		for (final CUnit unit : this.units) {
			CUnitVisibility.updateFogOfWar(unit, this);
			final CPlayer owner = this.players.get(unit.getPlayerIndex());
			for (int i = 0; i < this.players.size(); i++) {
				// The owner is skipped here because updateFogOfWar has already revealed for it.
				if ((i != unit.getPlayerIndex())
						&& (owner.hasAlliance(i, CAllianceType.SHARED_VISION) || unit.isVisionSharedWith(i))) {
					CUnitVisibility.updateFogOfWarShared(unit, this, this.players.get(i).getFogOfWar());
				}
			}
		}
		// For fog modifiers, the map's value marks one shared with allies; either that value or
		// the modifier's own shared-vision flag spreads it to players the holder has a
		// shared-vision alliance with.
		for (final CPlayer holder : this.players) {
			for (final Map.Entry<CFogModifier, Boolean> modifier : holder.getFogModifiers().entrySet()) {
				// A disabled modifier reveals nothing this update but stays registered with its
				// holder.
				if (!modifier.getKey().isEnabled()) {
					continue;
				}
				for (int i = 0; i < this.players.size(); i++) {
					// The holder always receives its own modifier's effect, whatever its alliances
					// are.
					if ((i == holder.getId()) || ((modifier.getValue() || modifier.getKey().isSharedVision())
							&& holder.hasAlliance(i, CAllianceType.SHARED_VISION))) {
						modifier.getKey().update(this, this.pathingGrid, this.players.get(i).getFogOfWar());
					}
				}
			}
		}
		// The players who see a unit now have seen it; those who detect it now are told.
		for (final CUnit unit : this.units) {
			// These run last, so they read each player's fog as fully revealed for this update.
			CUnitVisibility.updateSeenBy(unit, this, this.players.size());
			CUnitVisibility.updateDetections(unit, this, this.players.size());
		}
	}

	/** The timer that brings the players' fog of war up to date, four times a second. */
	public static final class FogUpdateTimer extends CTimer {
		/**
		 * 0.25 seconds of game time gives four updates a second; the timer repeats, so after each
		 * firing update() puts it back in line.
		 */
		private static final float FOG_UPDATE_TIME = 0.25f;

		public FogUpdateTimer() {
			setTimeoutTime(FOG_UPDATE_TIME);
			setRepeats(true);
		}

		@Override
		public void onFire(final CSimulation simulation) {
			simulation.updateFogOfWar();
		}
	}

	/**
	 * The first race, in the race manager's order, whose preference the slot has set; null when it
	 * asks for none of them, as for a random race.
	 */
	private static CRace chosenRace(final CRaceManager raceManager, final CBasePlayer configPlayer) {
		// The preferences are bit flags, and each entry's race pref id is tested as a mask, so
		// when several bits are set the race manager's order decides. Example: with the bits of
		// entries 1 and 3 set, entry 1's race is returned.
		final int preferences = configPlayer.getRacePreferences().getBitFlags();
		for (int i = 0; i < raceManager.getEntryCount(); i++) {
			final CRaceManagerEntry entry = raceManager.get(i);
			if ((preferences & entry.getRacePrefId()) != 0) {
				return entry.getRace();
			}
		}
		return null;
	}

	public CTerrainData getTerrainData() {
		return this.terrainData;
	}

	public SimulationRenderController getSimulationRenderController() {
		return this.simulationRenderController;
	}

	/** Shows the effect art of the ability on the unit once; nothing in a game that is not shown. */
	public void createTemporarySpellEffectOnUnit(final CUnit unit, final War3ID alias, final CEffectType effectType) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.spawnTemporarySpellEffectOnUnit(unit, alias, effectType);
		}
	}

	/**
	 * Shows the effect art of the ability on the unit until the returned model is removed; null in
	 * a game that is not shown.
	 */
	public SimulationRenderComponentModel createPersistentSpellEffectOnUnit(final CUnit unit, final War3ID alias,
			final CEffectType effectType) {
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.spawnPersistentSpellEffectOnUnit(unit, alias, effectType);
	}

	/**
	 * Shows the variant of the effect art of the ability on the unit until the returned model is
	 * removed; a model that shows nothing in a game that is not shown.
	 */
	public SimulationRenderComponentModel createPersistentSpellEffectOnUnit(final CUnit unit, final War3ID alias,
			final CEffectType effectType, final int variant) {
		// Unlike the overload without a variant, an unshown game gets DO_NOTHING here, so callers
		// of this one need no null check.
		return this.simulationRenderController == null ? SimulationRenderComponentModel.DO_NOTHING
				: this.simulationRenderController.spawnPersistentSpellEffectOnUnit(unit, alias, effectType, variant);
	}

	/**
	 * Shows the effect art of the ability at the point until the returned model is removed; null in
	 * a game that is not shown.
	 */
	public SimulationRenderComponentModel spawnSpellEffectOnPoint(final float x, final float y, final float z,
			final War3ID alias, final CEffectType effectType, final int variant) {
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.spawnSpellEffectOnPoint(x, y, z, alias, effectType, variant);
	}

	/**
	 * Plays the ability's looping sound on the unit until the returned sound is removed; null in a
	 * game that is not shown.
	 */
	public SimulationRenderComponent unitLoopSoundEffectEvent(final CUnit unit, final War3ID alias) {
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.loopAbilitySoundEffect(unit, alias);
	}

	/** Plays the ability's sound on the unit once. */
	public void unitSoundEffectEvent(final CUnit unit, final War3ID alias) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.spawnAbilitySoundEffect(unit, alias);
		}
	}

	/** Stops the ability's sound on the unit. */
	public void unitStopSoundEffectEvent(final CUnit unit, final War3ID alias) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.stopAbilitySoundEffect(unit, alias);
		}
	}

	/**
	 * Shows the lightning of the name between the units, for the duration in seconds; null in a
	 * game that is not shown.
	 */
	public SimulationRenderComponentLightning createLightning(final CUnit source, final String lightningName,
			final CUnit target, final Float duration) {
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.createLightning(this, lightningName, source, target, duration);
	}

	/** Shows the lightning of the id between the units until it is removed. */
	public SimulationRenderComponentLightning createLightning(final CUnit source, final War3ID lightningId,
			final CUnit target) {
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.createLightning(this, lightningId.asStringValue(), source, target);
	}

	/**
	 * Shows the ability's lightning of the variant between the units, for the duration in seconds
	 * (below 0: until it is removed); null in a game that is not shown.
	 */
	public SimulationRenderComponentLightning createAbilityLightning(final CUnit source, final War3ID alias,
			final int variantIndex, final CUnit target, final float duration) {
		// The controller takes null, not a negative number, to mean no time limit; 0 or more
		// passes on as seconds.
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.createAbilityLightning(this, alias, source, target, variantIndex,
						duration < 0 ? null : Float.valueOf(duration));
	}

	/**
	 * Shows over the unit the gold or lumber that the player gains from it (nothing for other
	 * resources, or in a game that is not shown).
	 */
	public void unitGainResourceEvent(final CUnit unit, final int playerIndex, final ResourceType resourceType,
			final int amount) {
		if (this.simulationRenderController == null) {
			return;
		}
		if (resourceType == ResourceType.GOLD) {
			this.simulationRenderController.spawnTextTag(unit, TextTagConfigType.GOLD, amount);
		}
		else if (resourceType == ResourceType.LUMBER) {
			this.simulationRenderController.spawnTextTag(unit, TextTagConfigType.LUMBER, amount);
		}
	}

	/** Whether the order being checked now is an attack order that a script gives. */
	public boolean isScriptOrder() {
		return this.scriptOrder;
	}

	public int getVisionBlockerVersion() {
		return this.visionBlockerVersion;
	}

	@Override
	public boolean isFogEnabled() {
		return this.fogEnabled;
	}

	public void setFogEnabled(final boolean fogEnabled) {
		this.fogEnabled = fogEnabled;
	}

	@Override
	public boolean isFogMaskEnabled() {
		return this.fogMaskEnabled;
	}

	public void setFogMaskEnabled(final boolean fogMaskEnabled) {
		this.fogMaskEnabled = fogMaskEnabled;
	}

	/** The cliff level of the ground at the point; 0 for a game without terrain. */
	@Override
	public int getTerrainHeight(final float x, final float y) {
		return (this.terrainData == null) ? 0 : this.terrainData.getLayerHeight(x, y);
	}

	@Override
	public boolean isTerrainRomp(final float x, final float y) {
		// False without terrain; otherwise it is the terrain's ramp test at the point.
		return (this.terrainData != null) && this.terrainData.isRamp(x, y);
	}

	@Override
	public boolean isTerrainWater(final float x, final float y) {
		return (this.terrainData != null) && this.terrainData.isWater(x, y);
	}

	public boolean isScriptTargetOrder() {
		return this.scriptTargetOrder;
	}

	/**
	 * Callers set this around checking and giving a script's target order and clear it afterwards;
	 * nothing here resets it.
	 */
	public void setScriptTargetOrder(final boolean scriptTargetOrder) {
		this.scriptTargetOrder = scriptTargetOrder;
	}

	public void setScriptOrder(final boolean scriptOrder) {
		this.scriptOrder = scriptOrder;
	}

	public boolean isScriptPointOrder() {
		return this.scriptPointOrder;
	}

	public void setScriptPointOrder(final boolean scriptPointOrder) {
		this.scriptPointOrder = scriptPointOrder;
	}

	/** The areas of danger that units run out of (a storm of stars...). */
	public CHarmfulAreas getHarmfulAreas() {
		return this.harmfulAreas;
	}

	public CWorldCollision getWorldCollision() {
		return this.worldCollision;
	}

	public PathingGrid getPathingGrid() {
		return this.pathingGrid;
	}

	public CRegionManager getRegionManager() {
		return this.regionManager;
	}

	/** The unit was put at another place at once, not walked there: what shows it follows. */
	public void unitRepositioned(final CUnit unit) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.unitRepositioned(unit);
		}
	}

	/**
	 * Runs one step of the game: the step count goes up, each unit runs its behavior, missiles
	 * fly, the timers due on the step fire, the script's triggers and threads run, and the handle ids released
	 * during the step are given back.
	 */
	public void update() {
		// The tick goes up first, so timers whose fire tick is at or below it fire in this update,
		// and getGameTurnTick reads the current step throughout the update.
		this.gameTurnTick++;
		if (!this.timeOfDaySuspended) {
			// The script's time is read before the clock moves, so time-of-day events can see the
			// step's crossing.
			final float timeOfDayBefore = getScriptTimeOfDay();
			// Wraps at 24. Example: from 23.98, an advance of 0.05 hours gives 24.03 % 24, about
			// 0.03.
			this.gameTimeOfDay = (this.gameTimeOfDay + (HOURS_PER_STEP * this.timeOfDayScale)) % 24;
			// The false time moves at its own scale, not the clock's, and wraps in the same way.
			if (this.falseTimeOfDay != null) {
				this.falseTimeOfDay = (this.falseTimeOfDay + (HOURS_PER_STEP * this.falseTimeOfDayScale)) % 24;
			}
			// A copy is walked, so registrations added or removed while the events are checked do
			// not upset the loop.
			for (final TimeOfDayEventRegistration registration : new ArrayList<>(this.timeOfDayEvents)) {
				// Both times are script times, so while a false time is set the events follow it
				// and not the clock.
				registration.timeChanged(timeOfDayBefore, getScriptTimeOfDay());
			}
		}
		// The players' path searches run first, so that a move ordered between steps walks its
		// path on this step.
		for (final CPathfindingProcessor processor : this.pathfindingProcessors) {
			// Entries are null in a game without a pathing grid.
			if (processor != null) {
				processor.update(this);
			}
		}
		// A copy, as units may be created or removed by what the others do.
		for (final CUnit unit : new ArrayList<>(this.units)) {
			unit.update(this);
			unit.turnDrawnFacing();
		}
		// Range events run after every unit has moved, so they see this step's positions; the copy
		// lets an event remove itself.
		for (final CUnitInRangeEvent event : new ArrayList<>(this.unitInRangeEvents)) {
			event.update();
		}
		// Missiles fly on, those launched in this step too.
		for (final CEffect projectile : new ArrayList<>(this.projectiles)) {
			// update returns true once the missile is done; it is then taken from the live list,
			// not from the copy.
			if (projectile.update(this)) {
				this.projectiles.remove(projectile);
			}
		}
		// Timers started since the last pass, including those started by units and missiles in
		// this step, join the sorted line here; timers started while timers fire wait in
		// addedTimers for the next update.
		for (final CTimer timer : this.addedTimers) {
			queueTimer(timer);
		}
		this.addedTimers.clear();
		// The line is sorted by fire tick, so firing stops at the first timer that is not yet due.
		// Example: at tick 40, timers due at 38, 40 and 41 give two firings, and the third waits.
		while (!this.activeTimers.isEmpty() && (this.activeTimers.get(0).getEngineFireTick() <= this.gameTurnTick)) {
			// The timer is taken out before it fires, so one that stops or restarts itself in
			// onFire no longer finds itself in the active line.
			final CTimer timer = this.activeTimers.remove(0);
			timer.fire(this);
			// A repeating timer that is still running goes back in line, unless onFire started it
			// anew, which has queued it already.
			if (timer.isRunning() && !this.addedTimers.contains(timer)) {
				// It is put back through addedTimers, not straight into the line, so a repeating
				// timer fires at most once per update.
				this.addedTimers.add(timer);
			}
		}
		// What was asked to wait for the end of the step runs now, and what that asks for with it.
		for (int i = 0; i < this.afterStep.size(); i++) {
			this.afterStep.get(i).run();
		}
		this.afterStep.clear();
		this.regionManager.dispatchLateUnits();
		// Selections are cleaned only after every unit has acted, so a unit that died or hid this
		// step leaves the selections now and its deselection triggers fire.
		updateSelections();
		// Script threads run after the simulation's own work for the step, so they see its
		// finished results.
		if (this.globalScope != null) {
			this.globalScope.runThreads();
		}
		// The computer players' scripts and their AI controllers take their turn.
		for (final CPlayer player : this.players) {
			if (player.getAiScript() != null) {
				player.getAiScript().update();
			}
		}
		// Ids freed during the step are given back only here, so an id freed partway through a
		// step cannot go to another object in that same step.
		this.handleIdAllocator.endStep();
		if (MovementTrace.ENABLED) {
			MovementTrace.afterStep(this);
		}
		// The step's checksum goes to the zalsalix.checksum file, when one is named.
		SimulationChecksum.afterStep(this);
	}

	public int getGameTurnTick() {
		return this.gameTurnTick;
	}

	/** Runs the action once the current step is over, after the units, missiles and timers. */
	public void runAfterStep(final Runnable action) {
		// Actions run in the order they were added; one added during the after-step pass still
		// runs in that same pass, and one added outside update runs at the end of the next update.
		this.afterStep.add(action);
	}

	/**
	 * Whether the units of the player cast their spells by themselves, as the computer does: those
	 * of the creeps' player and of computer players.
	 */
	public boolean castsSpellsByItself(final int playerIndex) {
		return isNeutralAggressive(playerIndex) || (getPlayer(playerIndex).getController() == CMapControl.COMPUTER);
	}

	/** Whether the player's computer script runs as a campaign's (SetCampaignAI). */
	public boolean isCampaignAiPlayer(final int playerIndex) {
		final CPlayer player = getPlayer(playerIndex);
		return (player.getAiScript() != null) && player.getAiScript().getController().isCampaign();
	}

	/**
	 * The unit was attacked by the attacker: the triggers of the unit's owner for its units being
	 * attacked run, then the unit's own.
	 */
	public void unitAttackedEvent(final CUnit target, final CUnit attacker) {
		// The scope builder closes over the attacker, so each trigger's scope names both the
		// attacked unit and its attacker.
		CUnitEvents.firePlayerThenUnitEvents(target, this, JassGameEventsWar3.EVENT_UNIT_ATTACKED,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_ATTACKED, (eventType, trigger, unit) -> CommonTriggerExecutionScope
						.unitAttackedScope(eventType, trigger, unit, attacker));
	}

	/**
	 * The summoner brought up a unit (null: the summoner itself, as a mirror image's caster comes
	 * back among its images): its triggers and its player's run for it.
	 */
	public void unitSummoned(final CUnit summoner, final CUnit summoned) {
		final CUnit unit = (summoned == null) ? summoner : summoned;
		CUnitEvents.firePlayerThenUnitEvents(unit, this, JassGameEventsWar3.EVENT_UNIT_SUMMON,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_SUMMON);
	}

	public CommandErrorListener getCommandErrorListener() {
		return this.commandErrorListener;
	}

	public void setCommandErrorListener(final CommandErrorListener commandErrorListener) {
		this.commandErrorListener = commandErrorListener;
	}

	/** The unit began to turn into the type: what shows it plays its upgrade. */
	public void unitUpgradingEvent(final CUnit unit, final War3ID upgradeIdType) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.unitUpgradingEvent(unit, upgradeIdType);
		}
	}

	/** The unit's upgrade into the type was cancelled. */
	public void unitCancelUpgradingEvent(final CUnit unit, final War3ID upgradeIdType) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.unitCancelUpgradingEvent(unit, upgradeIdType);
		}
	}

	/** A script revived the hero: what shows it plays the revival, or skips its eye candy. */
	public void heroScriptReviveEvent(final CUnit hero, final boolean doEyecandy) {
		if (this.simulationRenderController != null) {
			// The controller's flag means the opposite of doEyecandy, so the value is negated
			// here.
			this.simulationRenderController.heroRevived(hero, !doEyecandy);
		}
	}

	/**
	 * A revived unit takes back what it held while it lay dead; here a dead unit keeps its handle
	 * and its place among the units, so nothing waits to be taken back.
	 */
	public void takeShadowPoolIds(final CUnit unit) {
	}

	/** The widget took damage: the sound of the weapon on the armor plays where it is shown. */
	public void unitDamageEvent(final CWidget target, final String weaponSoundType, final String armorType) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.spawnDamageSound(target, weaponSoundType, armorType);
		}
	}

	/** Whether it is day: from dawn to dusk. */
	public boolean isDay() {
		return !isNight();
	}

	/** Whether it is night: from dusk to dawn. */
	public boolean isNight() {
		// Example: hours 5.9 and 18.0 are night; 6.0 and 17.99 are day.
		return (this.gameTimeOfDay < DAWN) || (this.gameTimeOfDay >= DUSK);
	}

	/** The hour of the day, from 0 to 24. */
	public float getGameTimeOfDay() {
		return this.gameTimeOfDay;
	}

	public void setGameTimeOfDay(final float gameTimeOfDay) {
		// Stored as given; update() brings it into 0 to 24 with % 24 on the next step that
		// advances the clock.
		this.gameTimeOfDay = gameTimeOfDay;
	}

	/** The time of day that the script reads: a false one that it set, else the clock's. */
	public float getScriptTimeOfDay() {
		return this.falseTimeOfDay != null ? this.falseTimeOfDay : this.gameTimeOfDay;
	}

	/**
	 * Sets a false time of day, hour:minute, that the script reads from now on in place of the
	 * clock's, going on at the scale of the clock's pace (0 holds it still).
	 */
	public void addFalseTimeOfDay(final int hour, final int minute, final float scale) {
		// The hour plus the minutes as a fraction of an hour, wrapped twice so a negative sum also
		// lands in 0 to 24. Example: hour -1 and minute 30 give -0.5 % 24 = -0.5, then +24 = 23.5,
		// and 23.5 % 24 = 23.5.
		this.falseTimeOfDay = ((hour + (minute / 60f)) % 24 + 24) % 24;
		this.falseTimeOfDayScale = scale;
	}

	public float getTimeOfDayScale() {
		return this.timeOfDayScale;
	}

	public void setTimeOfDayScale(final float timeOfDayScale) {
		this.timeOfDayScale = timeOfDayScale;
	}

	public int getDisconnectedGameState() {
		return this.disconnectedGameState;
	}

	public void setDisconnectedGameState(final int disconnectedGameState) {
		this.disconnectedGameState = disconnectedGameState;
	}

	public int getDivineInterventionGameState() {
		return this.divineInterventionGameState;
	}

	public void setDivineInterventionGameState(final int divineInterventionGameState) {
		this.divineInterventionGameState = divineInterventionGameState;
	}

	public boolean isTimeOfDaySuspended() {
		return this.timeOfDaySuspended;
	}

	public void setTimeOfDaySuspended(final boolean timeOfDaySuspended) {
		this.timeOfDaySuspended = timeOfDaySuspended;
	}

	/** How many times faster than their build time buildings go up (1 but for a cheat). */
	public float getCheatBuildSpeed() {
		return this.cheatBuildSpeed;
	}

	/** Turns the build speed cheat on or off. */
	public void toggleCheatBuildSpeed() {
		// It is compared with exactly 1, since the only other value it ever takes is
		// CHEAT_BUILD_SPEED.
		this.cheatBuildSpeed = (this.cheatBuildSpeed == 1f) ? CHEAT_BUILD_SPEED : 1f;
	}

	/** Whether the map reveal cheat is on: then every player sees the whole map. */
	public boolean isCheatRevealMap() {
		return this.cheatRevealMap;
	}

	public void toggleCheatRevealMap() {
		this.cheatRevealMap = !this.cheatRevealMap;
	}

	public void markCheatUsed() {
		this.cheatUsed = true;
	}

	/** Puts the timer in line behind the active timers that fire on the same step or sooner. */
	private void queueTimer(final CTimer timer) {
		int index = this.activeTimers.size();
		// Walks back from the end past timers due later, so the new timer lands after every timer
		// due on the same tick or sooner. Example: fire ticks [3, 5, 5, 8] and a new 5 go in at
		// index 3, giving [3, 5, 5, 5, 8].
		while ((index > 0) && (this.activeTimers.get(index - 1).getEngineFireTick() > timer.getEngineFireTick())) {
			index--;
		}
		this.activeTimers.add(index, timer);
	}

	/** Called by a timer that starts; it fires from the next step on. */
	public void registerTimer(final CTimer timer) {
		// Only addedTimers is changed here; the next update() moves the timer into the sorted
		// activeTimers line.
		this.addedTimers.add(timer);
	}

	/** Called by a timer that stops or starts over. */
	public void unregisterTimer(final CTimer timer) {
		// Removed from both lists, because a timer is in one or the other depending on whether an
		// update has moved it into the line yet.
		this.activeTimers.remove(timer);
		this.addedTimers.remove(timer);
	}

	/** Stops the timers of the threads of a script that waits, as when a computer player stops. */
	public void unregisterSleepTimersOf(final GlobalScope globalScope) {
		// A copy of both lists is walked, because killing a timer may take it out of these lists.
		final List<CTimer> timers = new ArrayList<>(this.activeTimers);
		timers.addAll(this.addedTimers);
		for (final CTimer timer : timers) {
			if ((timer instanceof CTimerSleepAction) && ((CTimerSleepAction) timer).isOf(globalScope)) {
				timer.kill(this);
			}
		}
	}

	public List<CTimer> getActiveTimers() {
		return this.activeTimers;
	}

	public List<CTimer> getAddedTimers() {
		return this.addedTimers;
	}

	/**
	 * Turns the unit to the facing step by step over the duration in seconds (in one step when it
	 * is shorter); a turn the unit was still in stops.
	 */
	public void setUnitFacingTimed(final CUnit unit, final float facing, final float duration) {
		// The new turn takes the unit's place in the map before it starts; endFacingTurn removes
		// an entry only when its value matches, so an older turn that ends later leaves this one.
		final CTimerFacing turn = new CTimerFacing(unit, facing, duration);
		this.facingTurns.put(unit, turn);
		turn.start(this);
	}

	public CTimerFacing getFacingTurn(final CUnit unit) {
		return this.facingTurns.get(unit);
	}

	/** Called by a timed turn that ends; a newer turn of the unit stays. */
	public void endFacingTurn(final CTimerFacing turn) {
		// remove(key, value) removes only when the unit still maps to this turn; a newer turn put
		// in its place stays.
		this.facingTurns.remove(turn.getUnit(), turn);
	}

	/**
	 * Moves the unit to the height above the ground at the rate in height per second, or at once
	 * when the rate is not above zero; a change the unit was still in stops.
	 */
	public void setUnitFlyHeight(final CUnit unit, final float height, final float rate) {
		if (rate <= 0) {
			this.flyHeightChanges.remove(unit);
			unit.setFlyHeight(height);
			return;
		}
		final CTimerFlyHeight change = new CTimerFlyHeight(unit, height, rate);
		this.flyHeightChanges.put(unit, change);
		change.start(this);
	}

	public CTimerFlyHeight getFlyHeightChange(final CUnit unit) {
		return this.flyHeightChanges.get(unit);
	}

	/** Called by a change of height that ends; a newer change of the unit stays. */
	public void endFlyHeightChange(final CTimerFlyHeight change) {
		this.flyHeightChanges.remove(change.getUnit(), change);
	}

	public CPlayerCommandLog getPlayerCommandLog() {
		return this.playerCommandLog;
	}

	public CPlayerCommandHost getPlayerCommandHost() {
		return this.playerCommandHost;
	}

	/** Hands the game the host of its player commands, which the map screen shows them through. */
	public void setPlayerCommandHost(final CPlayerCommandHost playerCommandHost) {
		this.playerCommandHost = playerCommandHost;
	}

	public GameDataConstants getGameData() {
		return this.gameData;
	}

	/**
	 * The version of the game that the map plays as, an index of the script's versions (0 for the
	 * original game, 1 for the expansion): the game data's, or the original game's for a map of it.
	 */
	public int getMapGameVersion() {
		final int version = this.mapFileName == null ? this.gameData.getGameVersion()
				: this.gameData.mapGameVersion(this.mapFileName, 0, false);
		// Clamped to a valid CVersion index. Example: with two versions, a version of 5 becomes 1
		// and -1 becomes 0.
		return Math.max(0, Math.min(CVersion.VALUES.length - 1, version));
	}

	/** The map's file name, which says whether it is a map of the original game (a .w3m file). */
	public void setMapFileName(final String mapFileName) {
		this.mapFileName = mapFileName;
	}

	/** The game's start time in UTC seconds, as the script's clock reads it. */
	public long getStartTimeSeconds() {
		return this.startTime.getSeconds();
	}

	/** The offset of the game's start time zone from UTC, in seconds. */
	public int getStartTimeZoneOffset() {
		return this.startTime.getZoneOffsetSeconds();
	}

	/** Sets the start time that all players of the game agreed on. */
	public void setStartTime(final CGameStartTime startTime) {
		this.startTime = startTime;
	}

	public Random getSeededRandom() {
		return this.seededRandom;
	}

	public void setRandomSeed(final int seed) {
		// Reseeding clears combatRandom, so the next combat roll draws its seed from the new
		// seeded random, and the same seed gives the same sequence again.
		this.seededRandom = new Random(seed);
		this.combatRandom = null;
	}

	/** The source of chance of the combat rolls; the first call draws its seed from the seeded random. */
	public Random getCombatRandom() {
		if (this.combatRandom == null) {
			// Drawing the seed uses up one long from seededRandom, so the first combat roll shifts
			// every later seededRandom draw; all players' games must make that first call at the
			// same point.
			this.combatRandom = new Random(this.seededRandom.nextLong());
		}
		return this.combatRandom;
	}

	/** The combat random if a roll has made it, else null, so that reading it changes nothing. */
	public Random getCombatRandomIfMade() {
		return this.combatRandom;
	}

	public CPathfindingProcessor[] getPathfindingProcessors() {
		// Entries are null without a pathing grid.
		return this.pathfindingProcessors;
	}

	public HandleIdAllocator getHandleIdAllocator() {
		return this.handleIdAllocator;
	}

	public GlobalScope getGlobalScope() {
		// Null until setGlobalScope is called; until then update() runs no script threads.
		return this.globalScope;
	}

	/**
	 * Hands the simulation the scope that the map's script was loaded into, so that its threads
	 * and the triggers that the game queues run with the game's steps.
	 */
	public void setGlobalScope(final GlobalScope globalScope) {
		this.globalScope = globalScope;
	}

	public CUnitData getUnitData() {
		return this.unitData;
	}

	public CAbilityData getAbilityData() {
		return this.abilityData;
	}

	public CItemData getItemData() {
		return this.itemData;
	}

	public CDestructableData getDestructableData() {
		return this.destructableData;
	}

	public CUpgradeData getUpgradeData() {
		return this.upgradeData;
	}

	public CQuestLog getQuestLog() {
		return this.questLog;
	}

	/** The map's area in the world; empty in a game without a map. */
	public Rectangle getPlayableMapArea() {
		return this.terrainData == null ? new Rectangle() : this.terrainData.getPlayableMapArea();
	}

	/** The map's bounds of the camera's target: least x and y, greatest x and y. */
	public float[] getDefaultCameraBounds() {
		return this.config.getCameraBounds();
	}

	/** A text that a script floats in the world, empty and permanent at first; the render side shows it. */
	public TextTag createTextTag() {
		return this.simulationRenderController.createTextTag();
	}

	public void destroyTextTag(final TextTag textTag) {
		this.simulationRenderController.destroyTextTag(textTag);
	}

	/** A text over the unit in the style of the kind (gold, bounty, critical...). */
	public TextTag spawnTextTag(final CUnit unit, final TextTagConfigType type, final String text) {
		return this.simulationRenderController.spawnTextTag(unit, type, text);
	}

	/** The amount over the unit in the style of the kind; nothing in a game that is not shown. */
	public TextTag spawnTextTag(final CUnit unit, final TextTagConfigType type, final int amount) {
		return this.simulationRenderController == null ? null
				: this.simulationRenderController.spawnTextTag(unit, type, amount);
	}

	public CFrameEventHandler getFrameEventHandler() {
		return this.frameEventHandler;
	}

	public void setFrameEventHandler(final CFrameEventHandler frameEventHandler) {
		this.frameEventHandler = frameEventHandler;
	}

	/** A script asks for the movie of the name to play. */
	public void queueCinematic(final String movieName) {
		this.queuedCinematics.add(movieName);
	}

	/** The next movie that a script asked for, taken from the queue; null for none. */
	public String pollQueuedCinematic() {
		// First in, first out: movies are handed out in the order scripts queued them.
		return this.queuedCinematics.isEmpty() ? null : this.queuedCinematics.remove(0);
	}

	public void addUnitInRangeEvent(final CUnitInRangeEvent event) {
		this.unitInRangeEvents.add(event);
	}

	public void removeUnitInRangeEvent(final CUnitInRangeEvent event) {
		this.unitInRangeEvents.remove(event);
	}

	public CGameplayConstants getGameplayConstants() {
		return this.gameplayConstants;
	}

	public List<CPlayer> getPlayers() {
		return this.players;
	}

	/**
	 * An index outside 0 to the slot count minus one throws, as List.get does.
	 */
	public CPlayer getPlayer(final int index) {
		return this.players.get(index);
	}

	/** What shows the unit takes the player's colour. */
	public void changeUnitColor(final CUnit unit, final int playerIndex) {
		if (this.simulationRenderController != null) {
			this.simulationRenderController.changeUnitColor(unit, playerIndex);
		}
	}

	/**
	 * The player's own hero list, which createUnitSimple and removeUnit change in place.
	 */
	public List<CUnit> getPlayerHeroes(final int playerIndex) {
		return getPlayer(playerIndex).getHeroes();
	}

	/** The neutral players take the last four slots: aggressive, victim, extra and passive. */
	public boolean isNeutralPlayer(final int playerIndex) {
		// Example: were MAX_PLAYERS 28, indices 24 to 27 would be neutral, with 24 aggressive and
		// 27 passive.
		return playerIndex >= (ZalsalixConstants.MAX_PLAYERS - 4);
	}

	/** Whether the script has the unit share its vision with the player. */
	public boolean isUnitVisionShared(final CUnit unit, final CPlayer player) {
		return unit.isVisionSharedWith(player.getId());
	}

	/** The creeps' player, the first of the four neutral slots. */
	public boolean isNeutralAggressive(final int playerIndex) {
		return playerIndex == (ZalsalixConstants.MAX_PLAYERS - 4);
	}

	public boolean isNeutralPassive(final int playerIndex) {
		return playerIndex == (ZalsalixConstants.MAX_PLAYERS - 1);
	}

	public List<CUnit> getUnits() {
		// The live list, not a copy; a caller that changes the game while walking it should walk a
		// copy, as update does.
		return this.units;
	}

	/** The units in the game, with those made during the current step, which join the list at once. */
	public List<CUnit> getUnitsIncludingNew() {
		// The same list as getUnits, because createUnitSimple adds a unit to it at once.
		return this.units;
	}

	/** Whether the unit is on its way out of the game: removal takes it out at once. */
	public boolean isRemovalPending(final CUnit unit) {
		return unit.isRemovedFromGame();
	}

	/**
	 * Whether the unit could walk to within the tolerance of the point, the map's walls allowing;
	 * without a pathing grid it can.
	 */
	public boolean canWalkNear(final CUnit unit, final float x, final float y, final float tolerance) {
		if (this.pathingGrid == null) {
			return true;
		}
		// pathfindingGraph is set whenever pathingGrid is, in the constructor, so it is not null
		// here.
		return this.pathfindingGraph.canReach(this.pathingGrid, unit.getMovementType(),
				unit.getUnitType().getCollisionSize(), unit.getX(), unit.getY(), x, y, tolerance);
	}

	/** The unit of the handle id that is in the game, or null. */
	public CUnit getUnit(final int handleId) {
		// A linear walk over the units; removeUnit takes a unit out of the list, so a removed
		// unit's id finds nothing.
		for (final CUnit unit : this.units) {
			if (unit.getHandleId() == handleId) {
				return unit;
			}
		}
		return null;
	}

	/** The unit, item or destructable of the handle id that is in the game, or null. */
	public CWidget getWidget(final int handleId) {
		// Units are searched first, then items, then destructables; the first match wins.
		final CUnit unit = getUnit(handleId);
		if (unit != null) {
			return unit;
		}
		for (final CItem item : this.items) {
			if (item.getHandleId() == handleId) {
				return item;
			}
		}
		for (final CDestructable destructable : this.destructables) {
			if (destructable.getHandleId() == handleId) {
				return destructable;
			}
		}
		return null;
	}

	/** The ability of the handle id that a unit in the game holds, or null. */
	public CAbility getAbility(final int handleId) {
		// Only abilities of units still in the list are found, by a walk over every unit's
		// abilities.
		for (final CUnit unit : this.units) {
			for (final CAbility ability : unit.getAbilities()) {
				if (ability.getHandleId() == handleId) {
					return ability;
				}
			}
		}
		return null;
	}

	public List<CEffect> getProjectiles() {
		// The live list; update walks a copy of it each step and removes finished missiles from
		// this one.
		return this.projectiles;
	}

	public List<CItem> getItems() {
		return this.items;
	}

	public List<CDestructable> getDestructables() {
		return this.destructables;
	}

	/** A script's image comes into the game. */
	public void addImage(final CImage image) {
		this.scriptImages.add(image);
	}

	public void destroyImage(final CImage image) {
		this.scriptImages.remove(image);
	}

	/** A script's trackable comes into the game. */
	public void addTrackable(final CTrackable trackable) {
		this.trackables.add(trackable);
	}

	/** Whether the board is the one multiboard that the game shows. */
	public boolean isShownMultiboard(final CMultiboard multiboard) {
		// Compares identity and ignores suppression, unlike getShownMultiboard.
		return (this.shownMultiboard != null) && (this.shownMultiboard == multiboard);
	}

	/** The multiboard that the game shows, null for none or while the script suppresses them. */
	public CMultiboard getShownMultiboard() {
		return this.multiboardsSuppressed ? null : this.shownMultiboard;
	}

	public void setShownMultiboard(final CMultiboard shownMultiboard) {
		this.shownMultiboard = shownMultiboard;
	}

	/** Whether the script keeps every multiboard hidden for now. */
	public boolean isMultiboardsSuppressed() {
		return this.multiboardsSuppressed;
	}

	public void setMultiboardsSuppressed(final boolean multiboardsSuppressed) {
		this.multiboardsSuppressed = multiboardsSuppressed;
	}

	public List<CImage> getScriptImages() {
		return this.scriptImages;
	}

	public List<CTrackable> getTrackables() {
		return this.trackables;
	}

	public CTerrainDeformations getTerrainDeformations() {
		return this.terrainDeformations;
	}

	public CTerrainTypeChanges getTerrainTypeChanges() {
		return this.terrainTypeChanges;
	}

	/**
	 * Lets go of the pathfinding's search storage while no search runs, so that a save leaves it
	 * out; the next search builds it again.
	 */
	public void dropStalePathfindingNodes() {
		if (this.pathfindingGraph != null) {
			this.pathfindingGraph.dropStaleNodes();
		}
	}

	/** The name that the script gives the game's saves. */
	public String getSaveBasicFilename() {
		return this.saveBasicFilename;
	}

	public void setSaveBasicFilename(final String saveBasicFilename) {
		this.saveBasicFilename = saveBasicFilename;
	}

	/** Notes that the player loaded a saved game: the game's result counts it. */
	public void markSaveLoaded() {
		this.saveLoaded = true;
	}

	/** Registers a trigger's game event; it fires with each game event of its type. */
	public void addGameEvent(final CGlobalEvent event) {
		this.gameEvents.add(event);
	}

	public void removeGameEvent(final CGlobalEvent event) {
		this.gameEvents.remove(event);
	}

	/** Queues the event's trigger each time the script's time of day comes to meet its limit. */
	public RemovableTriggerEvent addTimeOfDayEvent(final GlobalScope globalScope, final VariableEvent event) {
		// The registration is also the removable event handed back; its remove() takes it out of
		// timeOfDayEvents.
		final TimeOfDayEventRegistration registration = new TimeOfDayEventRegistration(this, globalScope, event);
		this.timeOfDayEvents.add(registration);
		return registration;
	}

	/** A trigger's event of the time of day reaching a limit. */
	public static final class TimeOfDayEventRegistration extends RemovableTriggerEvent {
		private final CSimulation simulation;
		private final GlobalScope globalScope;
		private final VariableEvent event;

		private TimeOfDayEventRegistration(final CSimulation simulation, final GlobalScope globalScope,
				final VariableEvent event) {
			// Registered under the event's trigger, which timeChanged queues when the limit is
			// met.
			super(event.getTrigger());
			this.simulation = simulation;
			this.globalScope = globalScope;
			this.event = event;
		}

		private void timeChanged(final float before, final float now) {
			// Fires only on the step where the event starts to match: it matches now and did not
			// before. Example: for a limit met from hour 12 on, the step from 11.98 to 12.03
			// queues the trigger, and later steps do not.
			if (this.event.isMatching(now) && !this.event.isMatching(before)) {
				final CommonTriggerExecutionScope scope = CommonTriggerExecutionScope.stateLimitScope(
						JassGameEventsWar3.EVENT_GAME_STATE_LIMIT, getTrigger(), null, null, CGameState.TIME_OF_DAY);
				this.globalScope.queueTrigger(null, null, getTrigger(), scope, scope);
			}
		}

		@Override
		public void remove() {
			// Reaches the outer simulation's list directly, since the class is nested in it.
			this.simulation.timeOfDayEvents.remove(this);
		}
	}

	/** Fires the triggers registered for the game event, each in a scope of its own. */
	public void fireGameEvent(final JassGameEventsWar3 eventType) {
		// A trigger may remove its own event while it runs, so a copy is walked.
		for (final CGlobalEvent event : new ArrayList<>(this.gameEvents)) {
			// Events of other types are passed over; each match gets a fresh scope.
			if (event.getEventType() == eventType) {
				event.fire(null, new CommonTriggerExecutionScope(eventType, event.getTrigger()));
			}
		}
	}

	/**
	 * Launches the missile of an ability from x, y toward the target and shows its art. Without a
	 * speed or a homing flag the ability's data gives them (its missile speed and homing fields).
	 *
	 * @param angle the direction it leaves in, which the view turns its art to
	 */
	public CAbilityProjectile createProjectile(final CUnit source, final War3ID alias, final float x, final float y,
			final float angle, final Float speed, final Boolean homing, final AbilityTarget target,
			final CAbilityProjectileListener listener) {
		// A speed or homing given as null is read from the ability's row; a given value, even 0 or
		// false, is used as it is.
		final CAbilityProjectile projectile = new CAbilityProjectile(source, alias, x, y,
				speed != null ? speed : missileSpeed(alias), target, homing != null ? homing : missileHoming(alias),
				listener);
		launch(projectile, source, alias, target, listener);
		return projectile;
	}

	/**
	 * Launches a missile of an ability that hits the widgets on its way to the target point (see
	 * {@link CCollisionProjectile}).
	 */
	public CCollisionProjectile createCollisionProjectile(final CUnit source, final War3ID alias, final float x,
			final float y, final float angle, final Float speed, final Boolean homing, final AbilityTarget target,
			final int maxHits, final int hitsPerTarget, final float startingRadius, final float finalRadius,
			final float collisionInterval, final CAbilityCollisionProjectileListener listener,
			final boolean provideCounts) {
		final CCollisionProjectile projectile = new CCollisionProjectile(source, alias, x, y,
				speed != null ? speed : missileSpeed(alias), target, homing != null ? homing : missileHoming(alias),
				maxHits, hitsPerTarget, startingRadius, finalRadius, collisionInterval, listener, provideCounts);
		launch(projectile, source, alias, target, listener);
		return projectile;
	}

	private void launch(final CAbilityProjectile projectile, final CUnit source, final War3ID alias,
			final AbilityTarget target, final CAbilityProjectileListener listener) {
		// Added to the live list before onLaunch, so the listener already finds the missile in
		// getProjectiles.
		this.projectiles.add(projectile);
		if (this.simulationRenderController != null) {
			this.simulationRenderController.spawnProjectileArt(projectile, source, alias);
		}
		listener.onLaunch(this, projectile, target);
	}

	private float missileSpeed(final War3ID alias) {
		final GameObject row = this.abilityData.getEditorData(alias.asStringValue());
		// 0 when the ability has no editor row or no Missilespeed field.
		return row == null ? 0 : row.getFieldAsFloat("Missilespeed", 0);
	}

	private boolean missileHoming(final War3ID alias) {
		final GameObject row = this.abilityData.getEditorData(alias.asStringValue());
		// Any nonzero MissileHoming value counts as homing; a missing row means the missile does
		// not home.
		return (row != null) && (row.getFieldAsInteger("MissileHoming", 0) != 0);
	}

	/**
	 * A unit that a script makes: through what shows the game when there is one, so that it is
	 * shown too, else in the simulation alone.
	 */
	public CUnit createUnit(final War3ID typeId, final int playerIndex, final float x, final float y,
			final float facing) {
		if (this.simulationRenderController != null) {
			return this.simulationRenderController.createUnit(this, typeId, playerIndex, x, y, facing);
		}
		return createUnitSimple(typeId, playerIndex, x, y, facing);
	}

	/**
	 * Makes a unit of the type for the player and puts it in the game; null when the type is
	 * unknown.
	 */
	public CUnit createUnitSimple(final War3ID typeId, final int playerIndex, final float x, final float y,
			final float facing) {
		return createUnitSimple(typeId, playerIndex, x, y, facing, true);
	}

	/**
	 * Makes a unit as above; one that does not make its food yet (a structure that a worker starts)
	 * is not counted in its player's food cap.
	 */
	public CUnit createUnitSimple(final War3ID typeId, final int playerIndex, final float x, final float y,
			final float facing, final boolean makesFood) {
		// Unit data returns null for an unknown type; then nothing is registered and null is
		// returned.
		final CUnit unit = this.unitData.create(this, playerIndex, typeId, x, y, facing);
		if (unit != null) {
			// The handle id is given first, before lists, regions or triggers can look the unit
			// up.
			this.handleIdAllocator.assign(unit);
			// Pre-increment, so the first unit made gets creation order 1.
			unit.creationOrder = ++this.unitCreationCount;
			// gameTurnTick is 0 only before the first update, so this branch covers the units
			// placed while the map loads.
			if (this.gameTurnTick == 0) {
				// Made before the first step: it becomes the last start unit of its type, and the
				// start units of that type made before it follow it.
				final int startIndex = this.startUnitCount++;
				for (final CUnit other : this.units) {
					if (other.isMadeBeforeStart() && other.getTypeId().equals(typeId)) {
						other.setStartIndices(other.getStartCreationIndex(), startIndex);
					}
				}
				unit.setStartIndices(startIndex, startIndex);
			}
			// Joining the list at once puts a unit made during a step in units right away, though
			// that step's unit walk uses a copy taken before it.
			this.units.add(unit);
			this.worldCollision.addUnit(unit);
			// A unit made in a region enters it.
			CUnitPlacement.checkRegionEvents(unit, this.regionManager);
			if (unit.isHero()) {
				getPlayerHeroes(playerIndex).add(unit);
			}
			// The unit's food counts for its player.
			getPlayer(playerIndex).setUnitFoodUsed(unit, unit.getUnitType().getFoodUsed());
			// A unit that does not make food yet has 0 recorded as its food made, so it adds
			// nothing to its player's cap.
			getPlayer(playerIndex).setUnitFoodMade(unit, makesFood ? unit.getUnitType().getFoodMade() : 0);
			// It has the upgrades that its player researched for its type.
			this.unitData.applyPlayerUpgradesToUnit(this, playerIndex, unit.getUnitType(), unit);
			// It stands and takes on enemies that come near, until it is given an order.
			unit.performDefaultBehavior(this);
		}
		return unit;
	}

	/**
	 * Makes a unit that the map placed or the game showed: a unit of the type for the player,
	 * facing the degrees given. A building with a pathing image takes the cells of its image on the
	 * pathing grid, at its place snapped to the grid. A life of 0 or more is the share of the type's
	 * life in percent that the unit has, a mana of 0 or more its mana; -1 keeps the type's.
	 */
	public CUnit internalCreateUnit(final War3ID typeId, final int playerIndex, final float x, final float y,
			final float facing, final ArgbImage buildingPathingPixelMap, final int lifePercent, final int mana) {
		final CUnit unit = createUnitSimple(typeId, playerIndex, x, y, facing);
		if (unit == null) {
			return null;
		}
		// Pathing images are stamped only when a grid exists; without one the unit keeps the place
		// it was given.
		if ((buildingPathingPixelMap != null) && (this.pathingGrid != null)) {
			// regeneratePathingInstance may move the unit to its place snapped to the grid, so the
			// old position is kept to shift the collision index by the same amount.
			final float priorX = unit.getX();
			final float priorY = unit.getY();
			CUnitPlacement.regeneratePathingInstance(unit, this, buildingPathingPixelMap);
			this.worldCollision.translate(unit, unit.getX() - priorX, unit.getY() - priorY);
		}
		if (lifePercent >= 0) {
			// Example: a unit with 600 maximum life made at 50 percent gets 300 life.
			unit.setLife(this, (unit.getMaxLife() * lifePercent) / 100f);
		}
		if (mana >= 0) {
			unit.setMana(mana);
		}
		return unit;
	}

	/** Makes an item that the map placed or the game showed, on the ground at x, y. */
	public CItem internalCreateItem(final War3ID typeId, final float x, final float y) {
		return createItem(typeId, x, y);
	}

	/**
	 * Makes a destructable that the map placed or the game showed, with the pathing it takes while
	 * it lives and once it is dead (either may be null), at its type's full life.
	 */
	public CDestructable internalCreateDestructable(final War3ID typeId, final float x, final float y,
			final PathingGrid.RemovablePathingMapInstance pathing,
			final PathingGrid.RemovablePathingMapInstance deathPathing) {
		final CDestructableType type = this.destructableData.getUnitType(typeId);
		// An unknown type gives null here, and the destructable then starts at 0 life.
		final CDestructable destructable = new CDestructable(type, x, y, type == null ? 0 : type.getMaxLife(),
				pathing, deathPathing);
		// It gets its handle id, then joins the list and the collision index, as units and items
		// do.
		this.handleIdAllocator.assign(destructable);
		this.destructables.add(destructable);
		this.worldCollision.addDestructable(destructable);
		return destructable;
	}

	/**
	 * Makes a destructable of the type that the script asks for, facing the angle in degrees, at
	 * the scale and in the variation of its model: what shows the game makes it with its model and
	 * pathing; without one it is made in the simulation alone.
	 */
	public CDestructable createDestructable(final War3ID typeId, final float x, final float y, final float facing,
			final float scale, final int variation) {
		if (this.simulationRenderController != null) {
			return this.simulationRenderController.createDestructable(typeId, x, y, facing, scale, variation);
		}
		// Without a controller no pathing is taken: both pathing arguments are null.
		return internalCreateDestructable(typeId, x, y, null, null);
	}

	/** The same, at the height z. */
	public CDestructable createDestructableZ(final War3ID typeId, final float x, final float y, final float z,
			final float facing, final float scale, final int variation) {
		if (this.simulationRenderController != null) {
			return this.simulationRenderController.createDestructableZ(typeId, x, y, z, facing, scale, variation);
		}
		return internalCreateDestructable(typeId, x, y, null, null);
	}

	/** Takes the destructable out of the game for good, and what shows it. */
	public void removeDestructable(final CDestructable destructable) {
		// It is marked removed first, then taken from the list and the collision index, and only
		// then from the view.
		destructable.removeFromGame();
		this.destructables.remove(destructable);
		this.worldCollision.removeDestructable(destructable);
		if (this.simulationRenderController != null) {
			this.simulationRenderController.removeDestructable(destructable);
		}
	}

	/** The tint of the unit's model: red, green, blue and alpha (a copy of white for none). */
	public float[] getUnitVertexColor(final CUnit unit) {
		final float[] color = unit.getVertexColor();
		// WHITE is cloned, so a caller that writes into the result cannot change the shared
		// default.
		return color == null ? WHITE.clone() : color;
	}

	/** Tints the unit's model, and what shows it: red, green, blue and alpha from 0 to 1. */
	public void changeUnitVertexColor(final CUnit unit, final float red, final float green, final float blue,
			final float alpha) {
		// A new array each time, so arrays handed out earlier by getUnitVertexColor are not
		// changed by this call.
		unit.setVertexColor(new float[] { red, green, blue, alpha });
		if (this.simulationRenderController != null) {
			this.simulationRenderController.changeUnitVertexColor(unit, red, green, blue, alpha);
		}
	}

	/**
	 * The map's placed units are all in: what each player sees is brought up to date, so that the
	 * game is shown with the fog of its placed units from its first frame.
	 */
	public void unitsLoaded() {
		updateFogOfWar();
	}

	/** Makes the search grid and the reachability of the type's kind of walker ahead of play. */
	public void prewarmPathing(final CUnitType type) {
		if (this.pathfindingGraph != null) {
			this.pathfindingGraph.prewarm(this.pathingGrid, this.worldCollision, type.getMovementType(),
					type.getCollisionSize());
		}
	}

	/** The reachability of the walkers is left to the opening steps, which make it as they need it. */
	public void deferPathingParts(final List<CUnitType> walkers) {
		// Only whether the list is empty matters here; the graph defers the parts for all walkers
		// at once.
		if ((this.pathfindingGraph != null) && !walkers.isEmpty()) {
			this.pathfindingGraph.deferParts();
		}
	}

	/**
	 * Makes an item of the type on the ground at x, y; null when the type is unknown.
	 */
	public CItem createItem(final War3ID typeId, final float x, final float y) {
		// Item data returns null for an unknown type; only an item that was made gets an id and
		// joins the list and the collision index.
		final CItem item = this.itemData.create(typeId, x, y);
		if (item != null) {
			this.handleIdAllocator.assign(item);
			this.items.add(item);
			this.worldCollision.addItem(item);
		}
		return item;
	}

	/**
	 * Takes the unit out of the game for good: it stops what it was doing and no longer takes part
	 * in the steps.
	 */
	public void removeUnit(final CUnit unit) {
		// Marked removed first, so isRemovalPending and whatever the steps below set off already
		// see the unit as out of the game.
		unit.removedFromGame = true;
		UnitGroup.unitRemoved();
		unit.beginBehavior(this, null);
		this.units.remove(unit);
		this.worldCollision.removeUnit(unit);
		// It leaves the regions that it stood in.
		for (final CRegion region : new ArrayList<>(unit.containingRegions)) {
			// A copy is walked because each leave event may change containingRegions; the set is
			// then cleared in full.
			unit.dispatchRegionEvent(this.regionManager, region, false);
		}
		unit.containingRegions.clear();
		// Its hero entry and food are released: food used and food made both go to 0, so the
		// player's totals drop by the unit's share.
		getPlayerHeroes(unit.getPlayerIndex()).remove(unit);
		getPlayer(unit.getPlayerIndex()).setUnitFoodUsed(unit, 0);
		getPlayer(unit.getPlayerIndex()).setUnitFoodMade(unit, 0);
	}

	/**
	 * The replacement takes the unit's place in the selection of each player who has it selected,
	 * once the unit leaves.
	 */
	public void unitPreferredSelectionReplacement(final CUnit unit, final CUnit replacement) {
		for (final CPlayer player : this.players) {
			player.getSelection().unitReplaced(unit, replacement);
		}
	}

	/**
	 * A player's selection command: the units deselected leave the player's selection, those
	 * selected join it, and the player's selection triggers run for each.
	 */
	public void selectUnits(final int playerIndex, final List<CUnit> deselected, final List<CUnit> selected) {
		final CPlayer player = getPlayer(playerIndex);
		player.getSelection().apply(deselected, selected,
				(unit, selecting) -> fireSelectionEvent(player, unit, selecting));
	}

	/**
	 * Each turn the players' selections drop the units that died, were hidden or went out of the
	 * player's sight; a hidden unit that works inside something (a mine, a building it builds)
	 * stays.
	 */
	private void updateSelections() {
		for (int i = 0; i < this.players.size(); i++) {
			final CPlayer player = this.players.get(i);
			final int playerIndex = i;
			// A unit with a current behavior still counts as kept when hidden (working inside
			// something), visibility is tested for this player's index, and the callback fires the
			// deselection triggers for each unit dropped.
			player.getSelection().update(unit -> unit.getCurrentBehavior() != null,
					unit -> unit.isVisible(this, playerIndex),
					(unit, selecting) -> fireSelectionEvent(player, unit, selecting));
		}
	}

	private static void fireSelectionEvent(final CPlayer player, final CUnit unit, final boolean selecting) {
		// One method serves both ways: selecting picks the selected event, otherwise the
		// deselected one.
		player.firePlayerEvents((type, trigger, owner) -> CommonTriggerExecutionScope.unitSelectionScope(type,
				trigger, unit, owner),
				selecting ? JassGameEventsWar3.EVENT_PLAYER_UNIT_SELECTED
						: JassGameEventsWar3.EVENT_PLAYER_UNIT_DESELECTED);
	}

	/**
	 * The shop's items for sale; without them, null, or new empty ones when asked to make them.
	 */
	public CAbilitySellItems getItemStock(final CUnit shop, final boolean create) {
		// The first sell-items ability on the shop is its stock; a new one gets a fresh handle id
		// and the current all-shops limit, so shops stocked after setAllItemTypeSlots follow it
		// too.
		CAbilitySellItems stock = shop.getFirstAbilityOfType(CAbilitySellItems.class);
		if ((stock == null) && create) {
			stock = new CAbilitySellItems(this.handleIdAllocator.createId(), CAbilitySellItems.CODE);
			shop.add(this, stock);
			stock.setItemTypeSlots(this.allItemTypeSlots);
		}
		return stock;
	}

	/** The shop's units for sale, as {@link #getItemStock} gives its items. */
	public CAbilitySellUnits getUnitStock(final CUnit shop, final boolean create) {
		CAbilitySellUnits stock = shop.getFirstAbilityOfType(CAbilitySellUnits.class);
		if ((stock == null) && create) {
			stock = new CAbilitySellUnits(this.handleIdAllocator.createId(), CAbilitySellUnits.CODE);
			shop.add(this, stock);
			stock.setUnitTypeSlots(this.allUnitTypeSlots);
		}
		return stock;
	}

	/** The units of the game that hold an ability of the code: the shops that sell items or units. */
	public List<CUnit> getScriptStockedShops(final War3ID abilityCode) {
		final List<CUnit> shops = new ArrayList<>();
		for (final CUnit unit : this.units) {
			for (final CAbility ability : unit.getAbilities()) {
				// One match is enough; the break keeps a shop with two such abilities from being
				// listed twice.
				if (ability.getCode().equals(abilityCode)) {
					shops.add(unit);
					break;
				}
			}
		}
		return shops;
	}

	/** Limits how many item types every shop, and each made later, may hold (-1: no limit). */
	public void setAllItemTypeSlots(final int slots) {
		this.allItemTypeSlots = slots;
		for (final CUnit shop : getScriptStockedShops(CAbilitySellItems.CODE)) {
			// The shops listed hold the ability, so getItemStock without create finds the existing
			// stock rather than making a new one.
			getItemStock(shop, false).setItemTypeSlots(slots);
		}
	}

	/** Limits how many unit types every shop, and each made later, may hold (-1: no limit). */
	public void setAllUnitTypeSlots(final int slots) {
		this.allUnitTypeSlots = slots;
		for (final CUnit shop : getScriptStockedShops(CAbilitySellUnits.CODE)) {
			getUnitStock(shop, false).setUnitTypeSlots(slots);
		}
	}

	/**
	 * The order executor that the script's orders go through for the player: they act in the game
	 * at once, as the script runs in every player's game alike.
	 */
	public CPlayerUnitOrderExecutor getDefaultPlayerUnitOrderExecutor(final int playerIndex) {
		return this.defaultPlayerUnitOrderExecutors.computeIfAbsent(playerIndex,
				index -> new CPlayerUnitOrderExecutor(this, index));
	}

	/** Takes the item out of the game for good; a held item leaves its holder first. */
	public void removeItem(final CItem item) {
		// The item is dropped first, while it is still in the game, so its holder's inventory is
		// freed before the item is marked removed.
		item.forceDropIfHeld(this);
		item.removed = true;
		this.items.remove(item);
		this.worldCollision.removeItem(item);
	}

	/** Whether the game's options forbid changes of alliances. */
	public boolean isAllianceChangesLocked() {
		return this.config.isMapFlagSet(CMapFlag.MAP_LOCK_ALLIANCE_CHANGES);
	}

	/** Whether players that share control of their units control them as fully as their own. */
	public boolean isSharedAdvancedControl() {
		return this.config.isMapFlagSet(CMapFlag.MAP_SHARED_ADVANCED_CONTROL);
	}

	/** Whether the game's options forbid giving resources to other players. */
	public boolean isResourceTradingLocked() {
		return this.config.isMapFlagSet(CMapFlag.MAP_LOCK_RESOURCE_TRADING);
	}

	/** Whether resources may be given to allies alone. */
	public boolean isResourceTradingAlliesOnly() {
		return this.config.isMapFlagSet(CMapFlag.MAP_RESOURCE_TRADING_ALLIES_ONLY);
	}
}
