/*
 * Builds and runs the script programs of a game. Each entry point makes a fresh JassProgram and
 * parses the common declarations into it first, so the handle types exist before any natives are
 * registered. It then registers the natives and parses or loads the remaining script. loadCommon
 * and the CommonEnvironment constructor serve the map's own script, and loadConfig serves the
 * lobby's config script. doAIScript and doPreloadScript build side programs that act on the same
 * simulation. The CommonEnvironment constructor registers every natives class in a fixed order and
 * makes the map's program the simulation's global scope. registerConverts gives both the config
 * and game programs the same Convert natives.
 */
package com.normerel.zalsalix.parsers.jass;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.IntFunction;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.interpreter.ast.debug.JassException;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.scope.variableevent.CLimitOp;
import com.normerel.interpreter.ast.util.JassLog;
import com.normerel.interpreter.ast.util.JassParseCache;
import com.normerel.interpreter.ast.util.JassProgram;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.lua.LuaEnvironment;
import com.normerel.zalsalix.parsers.lua.LuaMapScript;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameStartTime;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CPlayerAPI;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapPlacement;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerGameResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerScore;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CGameState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state.CUnitState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CAttackTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CRarityControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CVersion;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.CUnitTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CBlendMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundVolumeGroup;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CTexMapFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CGameType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ZalsalixUI;

/**
 * The script hub of a game: the environments that a map's script runs in. So far it holds the
 * game's script environment; the natives classes are its pieces and register into it.
 */
public final class Jass2 {
	/** The declarations that the AI scripts share, read after the common declarations. */
	private static final String COMMON_AI = "Scripts\\common.ai";

	/**
	 * All members are static or nested types; the class is never instantiated.
	 */
	private Jass2() {
	}

	/**
	 * Starts an AI script for a computer player, in a program of its own: the common declarations
	 * (the first of the map's script files), the AI's common declarations and the script, read
	 * from the data source, with the game's common natives and the AI natives bound to the player;
	 * the simulation's script scope stays the map's. A thread at the entry
	 * function is queued; the game's steps run it and the player's AI controller, as the player
	 * holds the environment as its AI script from now on.
	 *
	 * @param mapProgram the map's program, which started the script
	 * @param useCache   whether the parsed files may be kept in the parse cache
	 */
	public static JassAIEnvironment doAIScript(final DataSource dataSource, final Viewport uiViewport,
			final Scene uiScene, final War3MapViewer war3MapViewer, final CPlayer player, final String filename,
			final ZalsalixUI meleeUI, final String[] originalFiles, final JassProgram mapProgram,
			final CSimulation simulation, final String mainFunction, final boolean useCache) {
		// Every AI script gets its own program, so its globals never mix with the map's or another
		// player's.
		final JassProgram program = new JassProgram();
		try {
			// The common declarations must come first: the natives registered next look up handle
			// types that they declare.
			parse(dataSource, originalFiles[0], program, useCache);
			// The game's common natives that AI scripts call too (players, timers, units...).
			new CommonEnvironment(program, dataSource, uiViewport, uiScene, war3MapViewer, meleeUI, null,
					originalFiles, null, false);
			// The AI environment is bound to the player's id and built after the game's common
			// natives are registered.
			final JassAIEnvironment environment = new JassAIEnvironment(program, dataSource, uiViewport, uiScene,
					simulation, player.getId(), meleeUI);
			AINatives.registerSharedCommonAIFunctions(program, war3MapViewer, meleeUI, simulation);
			parse(dataSource, COMMON_AI, program, useCache);
			// The script is parsed last, after everything it may call has been registered or
			// declared.
			parse(dataSource, filename, program, useCache);
			environment.setScript(filename, mainFunction);
			final GlobalScope globals = program.getGlobalScope();
			// A null pointer means the program has no function of that name.
			final Integer main = globals.getUserFunctionInstructionPtr(mainFunction);
			if (main == null) {
				// A missing entry function is raised as an IOException, so the catch below handles
				// it like a missing file.
				throw new IOException("The AI script " + filename + " has no function " + mainFunction);
			}
			// The thread is queued, not run, so doAIScript returns before any AI code executes.
			globals.queueThread(globals.createThread(main, TriggerExecutionScope.EMPTY));
			player.setAiScript(environment);
			return environment;
		}
		catch (final IOException e) {
			// On any failure the player's AI script is left as it was, since setAiScript is not
			// reached, and null is returned.
			Log.error(e);
			return null;
		}
	}

	/**
	 * Runs a preload script (a function of Preload calls, as PreloadGenEnd writes one) from the data
	 * source or the preload folder, in a program of its own with the game's natives, after the
	 * common declarations (the first of the map's script files): its entry function runs to its end.
	 *
	 * @param mapProgram the map's program, which asked for it
	 * @param useCache   whether the common declarations may be kept in the parse cache
	 */
	public static void doPreloadScript(final DataSource dataSource, final Viewport uiViewport, final Scene uiScene,
			final War3MapViewer war3MapViewer, final String filename, final ZalsalixUI meleeUI,
			final String[] originalFiles, final JassProgram mapProgram, final String entryFunction,
			final boolean useCache) {
		final JassProgram program = new JassProgram();
		try {
			parse(dataSource, originalFiles[0], program, useCache);
			new CommonEnvironment(program, dataSource, uiViewport, uiScene, war3MapViewer, meleeUI, null,
					originalFiles, null, false);
			// A file that the data source has wins; otherwise the file is opened through
			// PreloadFiles.
			try (InputStream stream = dataSource.has(filename) ? dataSource.getResourceAsStream(filename)
					: PreloadFiles.open(filename)) {
				// The preload file itself is never kept in the parse cache; only the common
				// declarations may be.
				JassParseCache.parse(filename, stream, program, false);
			}
			// The entry function runs synchronously, and a missing entry function does nothing.
			run(program, entryFunction);
		}
		catch (final IOException e) {
			// Errors are logged only; the caller gets no sign that the script did not run.
			Log.error(e);
		}
	}

	/**
	 * The map's config script in an environment of its own: the config natives act on the lobby's
	 * configuration of the map. The first file is the common declarations, the last the map's
	 * script; a file that does not parse leaves the environment with its error, which
	 * {@link ConfigEnvironment#getScriptError} gives. A map scripted in Lua has its war3map.lua
	 * loaded over the common declarations instead, with a host of the lobby.
	 */
	public static ConfigEnvironment loadConfig(final DataSource dataSource, final Viewport uiViewport,
			final Scene uiScene, final GameUI gameUI, final War3MapConfig mapConfig, final String... files) {
		final JassProgram program = new JassProgram();
		// The environment is made before the try, so a failure can still be handed back inside it.
		final ConfigEnvironment environment = new ConfigEnvironment(program);
		try {
			parse(dataSource, files[0], program, true);
			final GlobalScope globals = program.getGlobalScope();
			// The handle types are looked up only after the common declarations are parsed, since
			// those declarations define them.
			ConfigNatives.register(program, mapConfig, globals.getHandleType("startlocprio"),
					globals.getHandleType("gametype"), globals.getHandleType("placement"),
					globals.getHandleType("gamespeed"), globals.getHandleType("gamedifficulty"),
					globals.getHandleType("mapdensity"), globals.getHandleType("location"),
					globals.getHandleType("player"), globals.getHandleType("playercolor"),
					globals.getHandleType("mapcontrol"), globals.getHandleType("playerslotstate"), new CPlayerAPI() {
						@Override
						public CBasePlayer getPlayer(final int index) {
							// Here the script's players are the lobby configuration's players, not
							// a simulation's.
							return mapConfig.getPlayer(index);
						}

						@Override
						public void setColor(final CPlayerJass player, final CPlayerColor color) {
							// The color is stored as its ordinal on the configured player.
							mapConfig.getPlayer(player.getId()).setColor(color.ordinal());
						}
					}, new HandleIdAllocator(), gameUI);
			// Races come from the constant race manager, since a lobby has no game data.
			registerConverts(program, ZalsalixConstants.RACE_MANAGER);
			if (LuaMapScript.usesLua(dataSource)) {
				environment.luaScript = LuaMapScript.load(dataSource, globals,
						new JassLuaHost(null, new Random(), null, null, CGameStartTime.chosen()),
						program.getJassNativeManager());
				// A Lua map returns before the remaining files are parsed; its config runs through
				// the Lua script.
				return environment;
			}
			for (int i = 1; i < files.length; i++) {
				// Every file but the last may be cached. With three files, file 1 is cached and
				// file 2, the map's own script, is always parsed fresh.
				parse(dataSource, files[i], program, i < (files.length - 1));
			}
		}
		catch (final IOException | RuntimeException e) {
			// Any IOException or RuntimeException stops the parsing, so later files are never
			// read; the environment is still returned.
			environment.scriptError = e;
		}
		return environment;
	}

	/**
	 * The map's script in the game's environment ({@link CommonEnvironment}): the common
	 * declarations first, the game's natives registered, then the other files; its main function
	 * runs through {@link CommonEnvironment#main}. A map scripted in Lua has its war3map.lua
	 * loaded over the common declarations instead ({@link CommonEnvironment#loadLuaScript}).
	 */
	public static CommonEnvironment loadCommon(final DataSource dataSource, final War3MapViewer war3MapViewer,
			final String... files) throws IOException {
		// No interface: the natives act on the simulation alone.
		return loadCommon(dataSource, null, null, war3MapViewer, null, files);
	}

	/**
	 * The map's script with the in-game interface that its natives show the game through, and the
	 * interface's viewport and scene.
	 */
	public static CommonEnvironment loadCommon(final DataSource dataSource, final Viewport uiViewport,
			final Scene uiScene, final War3MapViewer war3MapViewer, final ZalsalixUI ui, final String... files)
			throws IOException {
		// Unlike loadConfig, a parse error here is thrown to the caller, not kept.
		final JassProgram program = new JassProgram();
		parse(dataSource, files[0], program, true);
		// This constructor registers as the map's script, so the program becomes the simulation's
		// global scope.
		final CommonEnvironment environment = new CommonEnvironment(program, dataSource, uiViewport, uiScene,
				war3MapViewer, ui, war3MapViewer.getGameUI(), files, null);
		if (LuaMapScript.usesLua(dataSource)) {
			environment.loadLuaScript();
			// A Lua map skips the remaining files; main later starts the Lua script.
			return environment;
		}
		for (int i = 1; i < files.length; i++) {
			// As in loadConfig, only the last file bypasses the cache.
			parse(dataSource, files[i], program, i < (files.length - 1));
		}
		return environment;
	}

	/** The map's config script, whose config function sets up the lobby's players. */
	public static final class ConfigEnvironment {
		private final JassProgram program;
		private Exception scriptError;
		/** The map's Lua script, for a map scripted in Lua. */
		private LuaMapScript luaScript;

		private ConfigEnvironment(final JassProgram program) {
			this.program = program;
		}

		/** Why the script could not be read, or null when it was. */
		public Exception getScriptError() {
			// The error is set only by loadConfig's catch, so a non-null value means the files
			// after the failing one were never parsed.
			return this.scriptError;
		}

		/** Runs the script's config function to its end; a Lua script is closed after it. */
		public void config() {
			if (this.luaScript == null) {
				// Without a config function, nothing runs.
				run(this.program, "config");
				return;
			}
			try {
				this.luaScript.runConfig();
			}
			finally {
				// The script is closed even when runConfig throws.
				this.luaScript.close();
			}
		}
	}

	/**
	 * The script's constants, as the natives take and give them: indexed, by flag bit, or the
	 * game's races and race preferences by their numbers.
	 */
	private static void registerConverts(final JassProgram program, final CRaceManager races) {
		// Indexed converts take the integer as a position in VALUES; flagged ones take an integer
		// with exactly one bit set.
		registerConvert(program, "ConvertPlayerState", "playerstate", indexed(CPlayerState.VALUES));
		registerConvert(program, "ConvertPlayerScore", "playerscore", indexed(CPlayerScore.VALUES));
		registerConvert(program, "ConvertPlayerGameResult", "playergameresult", indexed(CPlayerGameResult.VALUES));
		registerConvert(program, "ConvertGameType", "gametype", flagged(CGameType.VALUES));
		registerConvert(program, "ConvertMapFlag", "mapflag", flagged(CMapFlag.VALUES));
		registerConvert(program, "ConvertPlacement", "placement", indexed(CMapPlacement.VALUES));
		registerConvert(program, "ConvertGameDifficulty", "gamedifficulty", indexed(CMapDifficulty.VALUES));
		registerConvert(program, "ConvertPlayerColor", "playercolor", indexed(CPlayerColor.VALUES));
		registerConvert(program, "ConvertAllianceType", "alliancetype", indexed(CAllianceType.VALUES));
		registerConvert(program, "ConvertMapControl", "mapcontrol", indexed(CMapControl.VALUES));
		registerConvert(program, "ConvertPlayerSlotState", "playerslotstate", indexed(CPlayerSlotState.VALUES));
		registerConvert(program, "ConvertAIDifficulty", "aidifficulty", indexed(AIDifficulty.VALUES));
		registerConvert(program, "ConvertFogState", "fogstate", flagged(CFogState.VALUES));
		registerConvert(program, "ConvertCameraField", "camerafield", indexed(CCameraField.VALUES));
		registerConvert(program, "ConvertBlendMode", "blendmode", indexed(CBlendMode.VALUES));
		registerConvert(program, "ConvertTexMapFlags", "texmapflags", indexed(CTexMapFlags.VALUES));
		registerConvert(program, "ConvertEffectType", "effecttype", indexed(CEffectType.VALUES));
		registerConvert(program, "ConvertSoundType", "soundtype", indexed(CSoundType.VALUES));
		registerConvert(program, "ConvertVolumeGroup", "volumegroup", indexed(CSoundVolumeGroup.VALUES));
		registerConvert(program, "ConvertVersion", "version", indexed(CVersion.VALUES));
		registerConvert(program, "ConvertPathingType", "pathingtype", indexed(PathingGrid.PathingType.VALUES));
		registerConvert(program, "ConvertIGameState", "igamestate", indexed(CGameState.VALUES));
		// ConvertIGameState and ConvertFGameState index the same CGameState values.
		registerConvert(program, "ConvertFGameState", "fgamestate", indexed(CGameState.VALUES));
		registerConvert(program, "ConvertUnitState", "unitstate", indexed(CUnitState.VALUES));
		registerConvert(program, "ConvertUnitType", "unittype", indexed(CUnitTypeJass.VALUES));
		registerConvert(program, "ConvertItemType", "itemtype", indexed(CItemTypeJass.VALUES));
		registerConvert(program, "ConvertAttackType", "attacktype", indexed(CAttackTypeJass.VALUES));
		registerConvert(program, "ConvertDamageType", "damagetype", indexed(CDamageType.VALUES));
		registerConvert(program, "ConvertWeaponType", "weapontype", indexed(CWeaponSoundTypeJass.values()));
		registerConvert(program, "ConvertLimitOp", "limitop", indexed(CLimitOp.values()));
		registerConvert(program, "ConvertRarityControl", "raritycontrol", indexed(CRarityControl.VALUES));
		// The events of each kind share one numbering.
		final Map<Integer, JassGameEventsWar3> events = new HashMap<>();
		for (final JassGameEventsWar3 event : JassGameEventsWar3.values()) {
			// If two events had the same id, the later one in values() would replace the earlier.
			events.put(event.getEventId(), event);
		}
		for (final String kind : new String[] { "GameEvent", "PlayerEvent", "PlayerUnitEvent", "WidgetEvent",
				"DialogEvent", "UnitEvent" }) {
			// All six converts share one lookup, so ConvertPlayerEvent(n) and ConvertUnitEvent(n)
			// give the same event object. Each wraps it in its own lower-cased type, such as
			// "playerunitevent".
			registerConvert(program, "Convert" + kind, kind.toLowerCase(Locale.ROOT), events::get);
		}
		registerConvert(program, "ConvertRace", "race", races::getRace);
		registerConvert(program, "ConvertRacePref", "racepreference", races::getRacePreference);
	}

	/**
	 * A Convert native that gives the value of the script's integer, or the type's unknown value
	 * for an integer that names none.
	 */
	private static void registerConvert(final JassProgram program, final String name, final String typeName,
			final IntFunction<Object> values) {
		program.getJassNativeManager().createNative(name, (arguments, globalScope, triggerScope) -> {
			// The first argument is read as an integer.
			final int i = arguments.get(0).visit(IntegerJassValueVisitor.getInstance());
			// The lookup may give null; enumValue also receives the integer, so it can build the
			// unknown value.
			return CommonNatives.enumValue(globalScope.getHandleType(typeName), values.apply(i), i);
		});
	}

	/** Values that the script's integers index. */
	private static IntFunction<Object> indexed(final Object[] values) {
		// For an array of 4 values, 3 gives values[3], while 4 or -1 gives null.
		return i -> (i >= 0) && (i < values.length) ? values[i] : null;
	}

	/** Values whose flag bits, in their order, are the script's integers. */
	private static IntFunction<Object> flagged(final Object[] values) {
		// 8 has one bit set at position 3, so it gives values[3]. 6 has two bits and 0 has none,
		// so both give null. Integer.MIN_VALUE gives index 31, which indexed turns to null unless
		// there are more than 31 values.
		return i -> Integer.bitCount(i) == 1 ? indexed(values).apply(Integer.numberOfTrailingZeros(i)) : null;
	}

	/** Runs the program's function of that name to its end; a program without it does nothing. */
	private static void run(final JassProgram program, final String function) {
		final GlobalScope globals = program.getGlobalScope();
		final Integer instructionPtr = globals.getUserFunctionInstructionPtr(function);
		if (instructionPtr != null) {
			// The thread runs to its end before run returns.
			globals.runThreadUntilCompletion(globals.createThread(instructionPtr, TriggerExecutionScope.EMPTY));
		}
	}

	private static void parse(final DataSource dataSource, final String file, final JassProgram program,
			final boolean useCache) throws IOException {
		// A null stream is allowed in try-with-resources; it is simply not closed, and the check
		// below reports it.
		try (InputStream stream = dataSource.getResourceAsStream(file)) {
			if (stream == null) {
				// A missing file raises an IOException naming it, instead of handing null to the
				// parser.
				throw new IOException("No script file " + file);
			}
			JassParseCache.parse(file, stream, program, useCache);
		}
	}

	/**
	 * The script environment of a game in play: the program with its natives, the data source,
	 * the viewer and simulation that the natives act on, the script files it was built from and,
	 * for a map scripted in Lua, the Lua environment.
	 */
	public static final class CommonEnvironment {
		/**
		 * These fields are package-visible, so the natives classes of this package, built from
		 * this environment, can reach them.
		 */
		final JassProgram jassProgramVisitor;
		final DataSource dataSource;
		final War3MapViewer war3MapViewer;
		final CSimulation simulation;
		final String[] originalFiles;
		/**
		 * Not final: loadLuaScript replaces it with the Lua script's environment.
		 */
		private LuaEnvironment luaEnvironment;
		/** The map's Lua script once loaded, whose start {@link #main} queues. */
		private LuaMapScript luaScript;
		/** The in-game interface and its viewport, scene and frames; null in a game shown by none. */
		final Viewport uiViewport;
		final Scene uiScene;
		final ZalsalixUI meleeUI;
		final GameUI gameUI;
		/** A rectangle that natives fill for one call, never kept. */
		final Rectangle tempRect = new Rectangle();

		public CommonEnvironment(final JassProgram jassProgramVisitor, final DataSource dataSource,
				final War3MapViewer war3MapViewer, final String[] originalFiles, final LuaEnvironment luaEnvironment) {
			// The shorter constructor has no interface and no GameUI, and still registers as the
			// map's script.
			this(jassProgramVisitor, dataSource, null, null, war3MapViewer, null, null, originalFiles, luaEnvironment);
		}

		/**
		 * Registers the game's natives into the program, whose common.j has declared the handle
		 * types, and makes the simulation run the program's threads on its steps. The interface
		 * may be null: the natives then act on the simulation alone.
		 */
		public CommonEnvironment(final JassProgram jassProgramVisitor, final DataSource dataSource,
				final Viewport uiViewport, final Scene uiScene, final War3MapViewer war3MapViewer,
				final ZalsalixUI meleeUI, final GameUI gameUI, final String[] originalFiles,
				final LuaEnvironment luaEnvironment) {
			// The public constructors always make the program the map's.
			this(jassProgramVisitor, dataSource, uiViewport, uiScene, war3MapViewer, meleeUI, gameUI, originalFiles,
					luaEnvironment, true);
		}

		/**
		 * @param mapScript whether the program is the map's: it then becomes the simulation's script
		 *                  scope and gets the natives of its sounds and frames and those that start AI
		 *                  scripts; an AI or preload script's program gets the game's natives alone
		 */
		CommonEnvironment(final JassProgram jassProgramVisitor, final DataSource dataSource,
				final Viewport uiViewport, final Scene uiScene, final War3MapViewer war3MapViewer,
				final ZalsalixUI meleeUI, final GameUI gameUI, final String[] originalFiles,
				final LuaEnvironment luaEnvironment, final boolean mapScript) {
			this.jassProgramVisitor = jassProgramVisitor;
			this.dataSource = dataSource;
			this.uiViewport = uiViewport;
			this.uiScene = uiScene;
			this.war3MapViewer = war3MapViewer;
			this.meleeUI = meleeUI;
			this.gameUI = gameUI;
			// The simulation comes from the viewer, so every program built on one viewer acts on
			// the same game.
			this.simulation = war3MapViewer.simulation;
			this.originalFiles = originalFiles;
			this.luaEnvironment = luaEnvironment;
			final GlobalScope globals = jassProgramVisitor.getGlobalScope();
			if (mapScript) {
				// Only the map's program becomes the simulation's script scope; AI and preload
				// programs leave it as it was.
				this.simulation.setGlobalScope(globals);
			}
			// The anonymous CPlayerAPI below reads players from this captured simulation.
			final CSimulation game = this.simulation;
			ConfigNatives.register(jassProgramVisitor, war3MapViewer.getMapConfig(), globals.getHandleType("startlocprio"),
					globals.getHandleType("gametype"), globals.getHandleType("placement"),
					globals.getHandleType("gamespeed"), globals.getHandleType("gamedifficulty"),
					globals.getHandleType("mapdensity"), globals.getHandleType("location"),
					globals.getHandleType("player"), globals.getHandleType("playercolor"),
					globals.getHandleType("mapcontrol"), globals.getHandleType("playerslotstate"), new CPlayerAPI() {
						// In a game the script's players are the simulation's.
						@Override
						public CBasePlayer getPlayer(final int index) {
							return game.getPlayer(index);
						}

						@Override
						public void setColor(final CPlayerJass player, final CPlayerColor color) {
							game.getPlayer(player.getId()).setColor(color.ordinal());
						}
					}, this.simulation.getHandleIdAllocator(), gameUI);
			new PoolNatives(this).register();
			new TimerNatives(this).register();
			new PlayerNatives(this).register();
			// Unlike loadConfig, races come from the game data's race manager.
			registerConverts(jassProgramVisitor, war3MapViewer.getGameData().getRaceManager());
			// Every natives class from here on registers into the same native manager of this
			// program.
			new ConversionNatives(this).register();
			new HashtableNatives(this).register();
			new GroupNatives(this).register();
			new UnitNatives(this).register();
			new TriggerNatives(this).register();
			new WorldNatives(this).register();
			new DestructableNatives(this).register();
			new OrderNatives(this).register();
			new AbilityNatives(this).register();
			new ItemNatives(this).register();
			AbilityFieldNatives.register(jassProgramVisitor, war3MapViewer);
			WeaponFieldNatives.register(jassProgramVisitor, war3MapViewer);
			CustomMapNatives.register(jassProgramVisitor, war3MapViewer);
			ScriptObjectNatives.register(jassProgramVisitor, war3MapViewer);
			ObjectFieldNatives.register(jassProgramVisitor, war3MapViewer);
			PlatformNatives.register(jassProgramVisitor, war3MapViewer);
			ReforgedInputNatives.register(jassProgramVisitor, war3MapViewer, meleeUI);
			ReforgedMiscNatives.register(jassProgramVisitor, war3MapViewer, meleeUI);
			new QuestNatives(this).register();
			ReforgedDoodadNatives.register(jassProgramVisitor, war3MapViewer, meleeUI);
			new CameraNatives(this).register();
			new EffectNatives(this).register();
			ReforgedEffectNatives.register(jassProgramVisitor, war3MapViewer, meleeUI);
			BlzNatives.register(jassProgramVisitor, war3MapViewer);
			new ScriptNatives(this).register();
			new InterfaceNatives(this).register();
			CampaignNatives.register(jassProgramVisitor, war3MapViewer, meleeUI);
			if (mapScript) {
				// The map's sounds and frames answer to its program alone.
				new SoundNatives(this).register();
				FrameNatives.register(jassProgramVisitor, war3MapViewer, uiViewport, meleeUI);
				new AINatives(this).register();
			}
		}


		/**
		 * Runs the script's main function, which starts the game: its units, triggers and AIs. A
		 * Lua script's main is queued, and runs on the game's next step.
		 */
		public void main() {
			if (this.luaScript != null) {
				// start only queues the Lua main; it runs on the game's next step.
				this.luaScript.start();
				return;
			}
			try {
				// A program without a main function does nothing here.
				run(this.jassProgramVisitor, "main");
			}
			catch (final JassException e) {
				// As with the game's other threads: the error is reported, main stops, the game goes on.
				JassLog.report(e);
			}
		}

		/**
		 * Loads the map's Lua script (war3map.lua, over blizzard.j turned into Lua) with the natives
		 * registered here, for a map scripted in Lua: the game keeps its environment from now on.
		 * The script's runConfig and start run its config and main.
		 */
		public LuaMapScript loadLuaScript() throws IOException {
			// The host gets the simulation, the interface and the viewer; the natives registered
			// by the constructor are handed to the Lua side through the manager.
			final LuaMapScript script = LuaMapScript.load(this.dataSource, this.jassProgramVisitor.getGlobalScope(),
					new JassLuaHost(this.simulation, null, this.meleeUI, this.war3MapViewer, null),
					this.jassProgramVisitor.getJassNativeManager());
			// The Lua environment given to the constructor, if any, is replaced by the script's
			// own.
			this.luaEnvironment = script.getEnvironment();
			this.luaScript = script;
			return script;
		}

		/** The Lua environment of a map scripted in Lua, else null. */
		public LuaEnvironment getLuaEnvironment() {
			return this.luaEnvironment;
		}
	}
}
