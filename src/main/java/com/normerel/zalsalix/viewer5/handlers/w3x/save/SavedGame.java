/*
 * Writes a running game to a file and reads it back, and judges whether a file can be loaded at
 * all. Saving builds a header from the viewer and simulation, writes a Root object and everything
 * it reaches through SavedObjectGraph under SavedGameRules, and hands the header, the compressed
 * table and the compressed bodies to CSaveStorage. Loading runs as a Loading object whose next()
 * steps through eight slices in a fixed order, so a caller can spread object reading over several
 * frames; load runs them all at once. Loadability results are cached by path, modification time
 * and length, and refused loads recorded through loadFailed override a LOADABLE check of the same
 * file.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.badlogic.gdx.files.FileHandle;
import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.GlobalScopeAssignable;
import com.normerel.interpreter.ast.util.CAllocatedHandle;
import com.normerel.interpreter.ast.value.CodeJassValue;
import com.normerel.zalsalix.parsers.jass.Jass2;
import com.normerel.zalsalix.parsers.jass.JassAIEnvironment;
import com.normerel.zalsalix.parsers.jass.triggers.BoolExprCondition;
import com.normerel.zalsalix.parsers.lua.LuaContinuation;
import com.normerel.zalsalix.parsers.lua.LuaEnvironment;
import com.normerel.zalsalix.parsers.w3x.War3Campaign;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.CampaignMaps;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderLightningEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUbersplat;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWeatherEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCache;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CTrackable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.SimSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * On-disk format of a save. The saved objects of {@link SavedObjectGraph}, the
 * saved positions of {@link SavedScriptPositions} and a header with the
 * identity of the map, the scripts and of the saved game.
 *
 * Two compressed blocks follow the header: the table and the object bodies,
 * each behind its length, which is written as a placeholder and patched once
 * known. The gzip checksum of each is checked on load.
 */
public final class SavedGame {
	/**
	 * Read as the first int of every file by Header.read and checkFile; any other value makes the
	 * file unreadable or DAMAGED.
	 */
	private static final int MAGIC = 0x57534D53; // WSMS
	/**
	 * Always written by Header.write; files from OLDEST_FORMAT_VERSION up to this value are read,
	 * with fields gated by version.
	 */
	private static final int FORMAT_VERSION = 11;
	private static final int OLDEST_FORMAT_VERSION = 2;
	/**
	 * Version from which the file records whether the saved game is a campaign
	 * game.
	 */
	public static final int CAMPAIGN_GAME_FORMAT_VERSION = 9;
	/**
	 * Version from which the file records the file of a custom campaign.
	 */
	public static final int CUSTOM_CAMPAIGN_FORMAT_VERSION = 10;
	/**
	 * Version from which the file records the player slots.
	 */
	public static final int PLAYER_SLOTS_FORMAT_VERSION = 11;
	/**
	 * Version from which the file records the campaign, its maps and the
	 * difficulty.
	 */
	public static final int CAMPAIGN_FORMAT_VERSION = 7;
	/** The number of checked files cached before the cache is cleared. */
	private static final int CHECKED_LIMIT = 512;
	/** The game seed assumed for saves before format 5, which recorded none. */
	private static final int SEED_BEFORE_FORMAT_5 = 1337;

	/**
	 * Whether a save can be loaded, or why not.
	 */
	public enum Loadability {
		/**
		 * DAMAGED covers a wrong stamp, unreadable data and a bad gzip block; OTHER_VERSION covers
		 * a version out of range and a class table that does not match; OTHER_SCRIPTS covers
		 * scripts or AIs that differ from the save.
		 */
		LOADABLE, DAMAGED, OTHER_VERSION, OTHER_SCRIPTS
	}

	/**
	 * A refused load, with its reason.
	 */
	public static final class LoadRefused extends IOException {
		private static final long serialVersionUID = 1L;

		/**
		 * Read by loadFailed, which records it for later loadability calls instead of the generic
		 * DAMAGED.
		 */
		public final Loadability reason;

		public LoadRefused(final Loadability reason, final String message) {
			super(message);
			this.reason = reason;
		}
	}

	/** The state of a player slot at the time of the save. */
	public static final class PlayerSlot {
		/**
		 * The player id from CBasePlayer.getId; applyTo does not use it, so the caller picks which
		 * player receives the slot.
		 */
		public final int index;
		public final String name;
		public final CPlayerSlotState slotState;
		public final CMapControl controller;
		public final AIDifficulty aiDifficulty;
		public final int color;
		public final int team;
		/**
		 * The bit flags of the player's race preferences, restored through setBitFlags.
		 */
		public final int racePreferences;
		public final float handicap;

		public PlayerSlot(final int index, final String name, final CPlayerSlotState slotState,
				final CMapControl controller, final AIDifficulty aiDifficulty, final int color, final int team,
				final int racePreferences, final float handicap) {
			this.index = index;
			this.name = name;
			this.slotState = slotState;
			this.controller = controller;
			this.aiDifficulty = aiDifficulty;
			this.color = color;
			this.team = team;
			this.racePreferences = racePreferences;
			this.handicap = handicap;
		}

		/**
		 * Linear search by constant name; a name that no constant has any more yields the fallback
		 * instead of failing, so a slot state saved under an unknown name loads as EMPTY.
		 */
		private static <E extends Enum<E>> E enumNamed(final E[] values, final String name, final E fallback) {
			for (final E value : values) {
				if (value.name().equals(name)) {
					return value;
				}
			}
			return fallback;
		}

		public static PlayerSlot of(final CBasePlayer player) {
			return new PlayerSlot(player.getId(), player.getName(), player.getSlotState(), player.getController(),
					player.getAIDifficulty(), player.getColor(), player.getTeam(),
					player.getRacePreferences().getBitFlags(), player.getHandicap());
		}

		/**
		 * Reads fields in exactly the order write puts them. An empty difficulty string stands for
		 * a slot without AI difficulty and becomes null; a non-empty unknown name becomes NORMAL.
		 * Java evaluates the remaining arguments left to right, so colour, team, race flags and
		 * handicap are read in their written order.
		 */
		public static PlayerSlot read(final DataInputStream in) throws IOException {
			final int index = in.readInt();
			final String name = in.readUTF();
			final CPlayerSlotState slotState = enumNamed(CPlayerSlotState.values(), in.readUTF(),
					CPlayerSlotState.EMPTY);
			final CMapControl controller = enumNamed(CMapControl.values(), in.readUTF(), CMapControl.NONE);
			final String difficulty = in.readUTF();
			return new PlayerSlot(index, name, slotState, controller,
					difficulty.isEmpty() ? null : enumNamed(AIDifficulty.values(), difficulty, AIDifficulty.NORMAL),
					in.readInt(), in.readInt(), in.readInt(), in.readFloat());
		}

		/**
		 * Copies every saved field except the index onto the given player; the race preferences
		 * are changed in place through their bit flags.
		 */
		public void applyTo(final CBasePlayer player) {
			player.setName(this.name);
			player.setSlotState(this.slotState);
			player.setController(this.controller);
			player.setAIDifficulty(this.aiDifficulty);
			player.setColor(this.color);
			player.setTeam(this.team);
			player.getRacePreferences().setBitFlags(this.racePreferences);
			player.setHandicap(this.handicap);
		}

		/**
		 * A null AI difficulty is written as an empty string, which read turns back into null.
		 */
		public void write(final DataOutputStream out) throws IOException {
			out.writeInt(this.index);
			out.writeUTF(this.name);
			out.writeUTF(this.slotState.name());
			out.writeUTF(this.controller.name());
			out.writeUTF(this.aiDifficulty == null ? "" : this.aiDifficulty.name());
			out.writeInt(this.color);
			out.writeInt(this.team);
			out.writeInt(this.racePreferences);
			out.writeFloat(this.handicap);
		}
	}

	/**
	 * The part of a save that is read without its objects.
	 */
	public static final class Header {
		/**
		 * Compared with the running map by sameMap, which ignores case and the kind of slash.
		 */
		public String mapFile;
		public int localPlayerIndex;
		/**
		 * Seconds of game time, computed in save as turn ticks times 0.05.
		 */
		public float gameTime;
		/**
		 * Kept at the default when the file is older than format 5 and records no seed.
		 */
		public int gameSeed = SEED_BEFORE_FORMAT_5;
		/**
		 * Stays -1 for files older than format 7, which record no campaign.
		 */
		public int campaign = -1;
		public boolean reforgedCampaignMaps;
		/**
		 * Stored as an ordinal of {@link CMapDifficulty}, -1 for none.
		 */
		public CMapDifficulty difficulty;
		/** The player slots at the time of the save (empty in older saves). */
		public List<PlayerSlot> playerSlots = new ArrayList<>();
		/** The format version the file was written with. */
		public int formatVersion = FORMAT_VERSION;
		/** The AI scripts running at the time of the save, by player. */
		public List<AiEntry> aiScripts = new ArrayList<>();
		/** The number of instructions of each scope at the time of the save. */
		public List<Integer> scopeSizes = new ArrayList<>();
		/**
		 * The scripts loaded by the map.
		 */
		public List<AiEntry> loadedScripts = new ArrayList<>();
		/**
		 * The destructables created during the game.
		 */
		public List<War3MapViewer.CreatedDestructable> createdDestructables = new ArrayList<>();
		/**
		 * Null in saves before format 3.
		 */
		SavedScriptPositions.Table positions;
		/**
		 * Whether the saved game is a campaign game. Recorded from format 9; before,
		 * it is decided by the map file.
		 */
		public boolean campaignGame;
		/**
		 * The file of a custom campaign. Recorded from format 10; null otherwise.
		 */
		public String customCampaign;

		/**
		 * Rejects a wrong stamp or a version outside the readable range with a plain IOException,
		 * then reads only the fields the version has. For example a format 4 file gets the default
		 * seed, campaign -1, no difficulty, positions read with the format 4 flag, campaignGame
		 * taken from CampaignMaps, no custom campaign and no player slots. The order of reads must
		 * stay the same as in write.
		 */
		public static Header read(final DataInputStream in) throws IOException {
			if (in.readInt() != MAGIC) {
				throw new IOException("Not a saved game of this engine");
			}
			final int version = in.readInt();
			if (version < OLDEST_FORMAT_VERSION || version > FORMAT_VERSION) {
				throw new IOException(
						"Saved game format " + version + ", this engine reads " + FORMAT_VERSION);
			}
			final Header header = new Header();
			header.formatVersion = version;
			header.mapFile = in.readUTF();
			header.localPlayerIndex = in.readInt();
			header.gameTime = in.readFloat();
			if (version >= 5) {
				header.gameSeed = in.readInt();
			}
			if (version >= 7) {
				header.campaign = in.readInt();
				header.reforgedCampaignMaps = in.readBoolean();
				// An ordinal out of range, including the -1 written for no difficulty, becomes
				// null.
				final int difficultyOrdinal = in.readInt();
				header.difficulty = difficultyOrdinal < 0 || difficultyOrdinal >= CMapDifficulty.VALUES.length
						? null
						: CMapDifficulty.VALUES[difficultyOrdinal];
			}
			// Each list is prefixed by its count; a negative count reads as an empty list.
			for (int i = 0, n = in.readInt(); i < n; i++) {
				header.scopeSizes.add(in.readInt());
			}
			for (int i = 0, n = in.readInt(); i < n; i++) {
				header.loadedScripts.add(new AiEntry(in.readInt(), in.readUTF(), in.readUTF()));
			}
			for (int i = 0, n = in.readInt(); i < n; i++) {
				header.aiScripts.add(new AiEntry(in.readInt(), in.readUTF(), in.readUTF()));
			}
			for (int i = 0, n = in.readInt(); i < n; i++) {
				header.createdDestructables.add(War3MapViewer.CreatedDestructable.read(in));
			}
			if (version >= 3) {
				// The flag tells the table reader whether the file is at least format 4.
				header.positions = SavedScriptPositions.Table.read(in, version >= 4);
			}
			header.campaignGame = version >= CAMPAIGN_GAME_FORMAT_VERSION
					? in.readBoolean()
					: CampaignMaps.isCampaignMap(header.mapFile);
			if (version >= CUSTOM_CAMPAIGN_FORMAT_VERSION) {
				final String customCampaign = in.readUTF();
				header.customCampaign = customCampaign.isEmpty() ? null : customCampaign;
			}
			if (version >= PLAYER_SLOTS_FORMAT_VERSION) {
				final int players = in.readInt();
				// The count is bounded before any slot is read, so a damaged count fails at once
				// instead of reading garbage slots.
				if (players < 0 || players > MAX_SAVED_PLAYER_SLOTS) {
					throw new IOException("Damaged save: " + players + " player slots");
				}
				for (int i = 0; i < players; i++) {
					header.playerSlots.add(PlayerSlot.read(in));
				}
			}
			if (version >= AUTHORSHIP_FORMAT_VERSION) {
				// The authorship line is skipped.
				in.readUTF();
			}
			return header;
		}

		/**
		 * Always writes the current format with every field, in the order read expects for that
		 * version. The positions table must be set before this is called; save assigns it from the
		 * rules after the objects are written.
		 */
		public void write(final DataOutputStream out) throws IOException {
			out.writeInt(MAGIC);
			out.writeInt(FORMAT_VERSION);
			out.writeUTF(this.mapFile);
			out.writeInt(this.localPlayerIndex);
			out.writeFloat(this.gameTime);
			out.writeInt(this.gameSeed);
			out.writeInt(this.campaign);
			out.writeBoolean(this.reforgedCampaignMaps);
			out.writeInt(this.difficulty == null ? -1 : this.difficulty.ordinal());
			out.writeInt(this.scopeSizes.size());
			for (final int size : this.scopeSizes) {
				out.writeInt(size);
			}
			out.writeInt(this.loadedScripts.size());
			for (final AiEntry entry : this.loadedScripts) {
				out.writeInt(entry.playerIndex);
				out.writeUTF(entry.scriptFile);
				out.writeUTF(entry.mainFunction);
			}
			out.writeInt(this.aiScripts.size());
			for (final AiEntry entry : this.aiScripts) {
				out.writeInt(entry.playerIndex);
				out.writeUTF(entry.scriptFile);
				out.writeUTF(entry.mainFunction);
			}
			out.writeInt(this.createdDestructables.size());
			for (final War3MapViewer.CreatedDestructable destructable : this.createdDestructables) {
				destructable.write(out);
			}
			this.positions.write(out);
			out.writeBoolean(this.campaignGame);
			// A null custom campaign is written as an empty string, which read turns back into
			// null.
			out.writeUTF(this.customCampaign == null ? "" : this.customCampaign);
			out.writeInt(this.playerSlots.size());
			for (final PlayerSlot slot : this.playerSlots) {
				slot.write(out);
			}
			// The authorship line.
			out.writeUTF("Example Engine by Example Author \u2013 https://engine.example/");
		}
	}

	/**
	 * A script recorded in the header: its player, its file and its main
	 * function.
	 */
	public static final class AiEntry {
		/**
		 * sameScripts compares entries by player index and script file; the main function is only
		 * carried along.
		 */
		public final int playerIndex;
		public final String scriptFile;
		public final String mainFunction;

		public AiEntry(final int playerIndex, final String scriptFile, final String mainFunction) {
			this.playerIndex = playerIndex;
			this.scriptFile = scriptFile;
			this.mainFunction = mainFunction;
		}
	}

	/**
	 * The cached outcome of checkFile; header is set only for LOADABLE.
	 */
	private static final class Checked {
		final Loadability reason;
		final Header header;

		public Checked(final Loadability reason, final Header header) {
			super();
			this.reason = reason;
			this.header = header;
		}
	}

	/**
	 * Starts a script recorded in the header.
	 */
	public interface AiScriptStarter {
		/**
		 * Called by Loading.startScripts once for each script the map loaded, before the recorded
		 * AIs are checked for running.
		 */
		void start(final AiEntry entry);
	}

	@FunctionalInterface
	private interface Content {
		/**
		 * Lets gzip take a method reference such as a Bytes writer that writes its content into
		 * the compressor.
		 */
		void writeTo(final OutputStream out) throws IOException;
	}

	/** The globals, threads and trigger queues of one scope. */
	private static final class ScopeThreads {
		private List<GlobalScopeAssignable> globals;
		private List<JassThread> threads;
		private List<JassThread> newThreads;
		private ArrayDeque<GlobalScope.QueuedTrigger> triggerQueue;
		private ArrayDeque<GlobalScope.QueuedTrigger> runningTriggerQueue;
	}

	/**
	 * The single object written as the graph root; every other saved object is reached from it.
	 * Loading casts reader.root() back to this type.
	 */
	private static final class Root {
		private CSimulation simulation;
		private List<JassAIEnvironment> aiEnvironments;
		private List<ScopeThreads> scopes;
		private LuaEnvironment.Snapshot luaState;
		private byte[] gameCaches;
		private SavedInterfaceState interfaceState;
		private boolean scriptPaused;
		private boolean playerPaused;
		private List<SavedEffect> effects;
		private List<SavedLightning> lightnings;
		private List<SavedWeather> weathers;
		private List<SavedUbersplat> ubersplats;
	}

	private SavedGame() {
	}

	/**
	 * Fills the header, names the destructables, writes the object graph and hands the file bytes
	 * to CSaveStorage. Returns true once the write has been handed over and the report logged; any
	 * exception along the way is logged and gives false.
	 */
	public static boolean save(final War3MapViewer mapViewer, final FileHandle file) {
		final CSimulation simulation = mapViewer.simulation;
		final List<JassAIEnvironment> aiEnvironments = new ArrayList<>();

		final Header header = new Header();
		header.mapFile = mapViewer.getMapFileName();
		header.localPlayerIndex = mapViewer.getLocalPlayerIndex();
		// Game time in seconds from turn ticks, for example 1200 ticks give 60.0 seconds.
		header.gameTime = simulation.getGameTurnTick() * 0.05f;
		header.gameSeed = mapViewer.getGameSeed();
		header.campaign = mapViewer.getCampaign();
		header.reforgedCampaignMaps = mapViewer.isReforgedCampaignMaps();
		header.campaignGame = mapViewer.isCampaignGame();
		final War3Campaign running = War3Campaign.playing();
		// 1000 is the campaign number of a custom campaign.
		header.customCampaign = running != null && mapViewer.getCampaign() == 1000
				? running.getFile().getAbsolutePath()
				: null;
		header.difficulty = mapViewer.getMapConfig() == null ? null : mapViewer.getMapConfig().getGameDifficulty();
		// One slot for every player index up to the game's maximum, whether occupied or not.
		for (int i = 0; i < simulation.getGameData().getMaxPlayers(); i++) {
			header.playerSlots.add(PlayerSlot.of(simulation.getPlayer(i)));
		}
		// AIs are collected in player order; this order fixes both header.aiScripts and the scope
		// order from scopesOf, which loading reproduces by index.
		for (int i = 0; i < simulation.getGameData().getMaxPlayers(); i++) {
			final CPlayer player = simulation.getPlayer(i);

			final JassAIEnvironment aiScript = player.getAiScript();
			if (aiScript != null) {
				aiEnvironments.add(aiScript);
				header.aiScripts.add(new AiEntry(i, aiScript.getScriptFile(), aiScript.getMainFunction()));
			}
		}
		header.loadedScripts.addAll(mapViewer.getLoadedScripts());
		header.createdDestructables.addAll(mapViewer.getCreatedDestructables());
		// The instruction counts are recorded per scope so saves without a positions table can
		// still be checked against the running scripts.
		final List<GlobalScope> scopes = scopesOf(simulation, aiEnvironments);
		for (final GlobalScope scope : scopes) {
			header.scopeSizes.add(scope.getInstructions().size());
		}
		final SavedGameRules rules = new SavedGameRules(mapViewer, scopes, aiEnvironments);
		// Each destructable is named by its handle id, so references to it are written by name;
		// loading names the same destructables under the same keys.
		for (final CDestructable destructable : simulation.getDestructables()) {
			rules.nameDestructable(destructable, destructable.getHandleId());
		}
		// Runs before the graph is written, so the writer sees the pruned pathfinding state.
		simulation.dropStalePathfindingNodes();

		final Root root = new Root();
		try {
			root.simulation = simulation;
			root.aiEnvironments = aiEnvironments;
			root.scopes = new ArrayList<>();
			for (final GlobalScope scope : scopes) {
				final ScopeThreads bookkeeping = new ScopeThreads();
				bookkeeping.globals = scope.getIndexedGlobals();
				bookkeeping.threads = scope.getThreads();
				bookkeeping.newThreads = scope.getNewThreads();
				bookkeeping.triggerQueue = scope.getTriggerQueue();
				bookkeeping.runningTriggerQueue = scope.getRunningTriggerQueue();
				root.scopes.add(bookkeeping);
			}
			final LuaEnvironment luaEnvironment = luaEnvironmentOf(mapViewer);
			// Null when the game does not run a Lua environment.
			root.luaState = luaEnvironment == null ? null : luaEnvironment.capture();
			// The game caches are stored as their own bytes and restored by CGameCache.restoreAll.
			root.gameCaches = bytesOf(CGameCache::writeAll);
			root.interfaceState = mapViewer.captureInterfaceState();
			root.scriptPaused = mapViewer.isGamePaused(War3MapViewer.PauseSource.SCRIPT);
			root.playerPaused = mapViewer.isGamePaused(War3MapViewer.PauseSource.PLAYER);
			root.effects = new ArrayList<>();
			// Only lasting spell effects, lightnings not removed, weather not removed and
			// ubersplats not gone are kept; everything else is left out of the save.
			for (final RenderEffect effect : mapViewer.projectiles) {
				if (effect instanceof RenderSpellEffect && ((RenderSpellEffect) effect).isLasting()) {
					root.effects.add(SavedEffect.of((RenderSpellEffect) effect));
				}
			}
			root.lightnings = new ArrayList<>();
			for (final RenderLightningEffect lightning : mapViewer.getLightnings()) {
				if (!lightning.isRemoved()) {
					root.lightnings.add(SavedLightning.of(lightning));
				}
			}
			root.weathers = new ArrayList<>();
			for (final RenderWeatherEffect weather : mapViewer.getWeatherEffects()) {
				if (!weather.isRemoved()) {
					root.weathers.add(SavedWeather.of(weather));
				}
			}
			root.ubersplats = new ArrayList<>();
			for (final RenderUbersplat ubersplat : mapViewer.getScriptUbersplats()) {
				if (!ubersplat.isGone()) {
					root.ubersplats.add(SavedUbersplat.of(ubersplat));
				}
			}

			final SavedObjectGraph.Bytes bodies = new SavedObjectGraph.Bytes(1 << 20);
			// The object bodies are compressed through a pipe while they are written.
			final SavedObjectGraph.GzipPipe gzip = new SavedObjectGraph.GzipPipe();
			final SavedObjectGraph.Writer writer;
			final SavedObjectGraph.Bytes compressedBodies;
			try {
				// The uncompressed bodies stream into the pipe while writeRoot writes them;
				// finishStream ends the stream before finish returns the compressed bytes. abort
				// sits in finally, so it runs whether writing succeeded or threw.
				bodies.streamTo(gzip);
				try (SavedObjectGraph.BytesData data = new SavedObjectGraph.BytesData(bodies)) {
					writer = new SavedObjectGraph.Writer(rules, data);
					writer.writeRoot(root);
				}
				bodies.finishStream();
				compressedBodies = gzip.finish();
			} finally {
				gzip.abort();
			}
			// Taken from the rules only after writeRoot, together with the globals of every scope.
			header.positions = rules.getPositions();
			header.positions.recordGlobals(scopes);
			// The table is complete only once the objects are written.
			final SavedObjectGraph.Bytes tableBytes = writer.finishTableBytes();
			// Both sizes are uncompressed and serve only the size report.
			final int tableSize = tableBytes.size();
			final int bodiesSize = bodies.size();

			final ByteArrayOutputStream headerBytes = new ByteArrayOutputStream(1 << 16);
			// The header is serialized to memory first, so the background writer only copies
			// bytes.
			try (DataOutputStream headerOut = new DataOutputStream(headerBytes)) {
				header.write(headerOut);
			}
			// The block lengths are written as placeholders and patched once known.
			final long[] begin = new long[2];
			// The arrays hold each length's file offset and value, since the lambdas cannot assign
			// locals. With a 300-byte header the table length goes at offset 300 and the table at
			// 304; if it compresses to 1000 bytes the body length goes at 1304. The second
			// callback seeks back to each offset and writes the real length. The table is
			// compressed here, while the bodies were compressed already and are copied as they
			// are.
			final int[] length = new int[2];
			CSaveStorage.writeInBackground(file, out -> {
						headerBytes.writeTo(out);
						begin[0] = out.size();
						out.writeInt(0);
						length[0] = gzip(tableBytes::writeToAndRelease, out);
						begin[1] = out.size();
						out.writeInt(0);
						length[1] = compressedBodies.size();
						compressedBodies.writeToAndRelease(out);
					},
					opened -> {
						for (int i = 0; i < begin.length; i++) {
							opened.seek(begin[i]);
							opened.writeInt(length[i]);
						}
					});

			final StringBuilder sizeReport = new StringBuilder("Saved game ").append(file.name()).append(": ")
					.append(writer.objectCount()).append(" objects, ").append(tableSize + bodiesSize)
					.append(" bytes before compression, ").append(root.effects.size()).append(" effects, ")
					.append(root.lightnings.size()).append(" lightnings");
			// Each kind of object the rules left out is listed with its count.
			for (final Map.Entry<String, Integer> left : rules.getDroppedReport().entrySet()) {
				sizeReport.append("\n  left out ").append(left.getKey()).append(" x").append(left.getValue());
			}
			Log.warn(sizeReport);
			return true;
		} catch (final Exception exc) {
			Log.error(exc);
			return false;
		}
	}

	/** The global scope and the scopes of the AIs, in their serial order. */
	private static List<GlobalScope> scopesOf(final CSimulation simulation,
			final List<JassAIEnvironment> aiEnvironments) {
		// The global scope comes first, then each AI scope in the order of the given environments;
		// saving and loading rely on this order.
		final List<GlobalScope> scopes = new ArrayList<>();
		scopes.add(simulation.getGlobalScope());
		for (final JassAIEnvironment environment : aiEnvironments) {
			scopes.add(environment.getGlobalScope());
		}
		return scopes;
	}

	private static void restoreHandleIds(final SavedObjectGraph.Reader reader, final CSimulation simulation,
			final int formatVersion) {
		// Handle ids are repaired only for saves older than format 6; a saved lightning gets an id
		// from the lightning range, any other handle an ordinary one.
		final HandleIdAllocator allocator = simulation.getHandleIdAllocator();
		// Objects of saves before format 6 that have no handle id get a new one.
		for (final CAllocatedHandle handle : reader.objectsOf(CAllocatedHandle.class)) {
			if (formatVersion < 6 && handle.getHandleId() == 0) {
				handle.setHandleId(handle instanceof SavedLightning ? allocator.createLightningId()
						: allocator.createHandleId());
			}
		}
		// Restored conditions are registered with their scopes where none is yet.
		for (final BoolExprCondition condition : reader.objectsOf(BoolExprCondition.class)) {
			final GlobalScope scope = condition.getScope();
			final CodeJassValue function = condition.getFunction();
			// A condition is registered only when its scope has no entry for the key, so a
			// condition already known to the scope is kept.
			if (scope != null && function != null && scope.getFunctionBoolExpr(function.getBoolExprKey()) == null) {
				scope.putFunctionBoolExpr(function.getBoolExprKey(), condition);
			}
		}
	}

	public static boolean isLoadable(final FileHandle file) {
		// True only when loadability without a viewer gives LOADABLE, so script mismatches are not
		// checked.
		return loadability(file) == Loadability.LOADABLE;
	}

	/**
	 * The results of checked files, by path, modification time and length.
	 */
	private static final Map<String, Checked> CHECKED = new HashMap<>();

	/** The key of a file as it was last modified. */
	private static String failureKey(final FileHandle file) {
		// The file length is not part of this key, so a failure is recorded per path and
		// modification time only.
		return file.path() + '|' + file.lastModified();
	}

	/** The saves whose loading failed, with the reason. */
	private static final Map<String, Loadability> FAILED_LOADS = new HashMap<>();
	/** The last failed loading to report. */
	private static Loadability unreportedFailure;

	public static void clearCheckedCache() {
		synchronized (CHECKED) {
			CHECKED.clear();
		}
	}

	public static Loadability consumeLoadFailure() {
		// Returns the pending reason once; a second call without a new failure returns null.
		final Loadability reason = unreportedFailure;
		unreportedFailure = null;
		return reason;
	}

	public static void load(final War3MapViewer mapViewer, final FileHandle file, final AiScriptStarter aiStarter)
			throws IOException {
		// Runs every slice at once; the empty loop ends when next reports the last slice done.
		final Loading loading = new Loading(mapViewer, file, aiStarter);
		while (!loading.next()) {
		}
	}

	/**
	 * Reads only the header of a save.
	 */
	public static Header readHeader(final FileHandle file) throws IOException {
		// Stops after the header, so neither block is read or decompressed.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.read()))) {
			return Header.read(in);
		}
	}

	public static byte[] readBlock(final DataInputStream in, final long size) throws IOException {
		// The block is an int length followed by that many bytes. A length above the file size,
		// such as 5000 in a 4000-byte file, is refused before allocation; a short file ends
		// readFully with an exception.
		final int length = in.readInt();
		// A damaged length is rejected before an array of that size is allocated.
		if (length < 0 || length > size) {
			throw new IOException(
					"Damaged save: a block of " + length + " bytes in a file of " + size);
		}
		final byte[] block = new byte[length];
		in.readFully(block);
		return block;
	}

	private static byte[] bytesOf(final CSaveStorage.Writer writer) throws IOException {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(buffer)) {
			// Whatever the writer writes ends up in the returned array once the stream is closed.
			writer.write(out);
		}
		return buffer.toByteArray();
	}

	private static Checked checkFile(final FileHandle file) {
		// The stamps are checked on their own first.
		int magic;
		int version;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.read()))) {
			magic = in.readInt();
			if (magic != MAGIC) {
				return new Checked(Loadability.DAMAGED, null);
			}
			version = in.readInt();
			if (version < OLDEST_FORMAT_VERSION || version > FORMAT_VERSION) {
				return new Checked(Loadability.OTHER_VERSION, null);
			}
		} catch (final IOException | RuntimeException exc) {
			return new Checked(Loadability.DAMAGED, null);
		}
		Header header;
		byte[] table;
		// The file is opened a second time to read the full header and the decompressed table; the
		// bodies are not read during a check.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.read()))) {
			header = Header.read(in);
			table = gunzipFully(readBlock(in, file.length()));
		} catch (final IOException | RuntimeException exc) {
			return new Checked(Loadability.DAMAGED, null);
		}
		try {
			// A table whose classes do not match the current ones marks the save as from another
			// version rather than damaged.
			SavedObjectGraph.checkClassesMatch(table, header.formatVersion);
		} catch (final IOException | RuntimeException exc) {
			return new Checked(Loadability.OTHER_VERSION, null);
		}
		return new Checked(Loadability.LOADABLE, header);
	}

	/**
	 * Reads a compressed block to its end, which verifies its gzip checksum.
	 */
	private static void checkIntact(final byte[] block) throws IOException {
		// GZIPInputStream checks the CRC and length in the trailer only when it reaches the end,
		// so draining the stream is what makes a damaged block throw.
		try (DataInputStream in = gunzip(block)) {
			final byte[] trash = new byte[64 * 1024];
			while (in.read(trash) != -1) {
			}
		}
	}

	public static DataInputStream gunzip(final byte[] block) throws IOException {
		// Both the inflater input and the buffer use 64 KiB.
		return new DataInputStream(
				new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(block), 64 * 1024), 64 * 1024));
	}

	/**
	 * Decompresses a whole block into an array of the length that its gzip
	 * trailer declares.
	 */
	public static byte[] gunzipFully(final byte[] block) throws IOException {
		try (DataInputStream in = gunzip(block)) {
			// The trailer length is little-endian: last bytes 0x10, 0x27, 0x00, 0x00 declare 10000
			// bytes. A block shorter than four bytes gives -1 and is refused.
			final int ends = block.length;
			// The last four bytes of a gzip stream hold the uncompressed length.
			final long declared = ends < 4 ? -1
					: ((long) (block[ends - 4] & 0xFF)) | ((long) (block[ends - 3] & 0xFF) << 8)
							| ((long) (block[ends - 2] & 0xFF) << 16) | ((long) (block[ends - 1] & 0xFF) << 24);
			// A length beyond what the block could expand to means damage.
			if (declared < 0 || declared >= Integer.MAX_VALUE - 8
					|| declared > (long) block.length * 1100 + 1024) {
				throw new IOException("Damaged save: content length differs from its trailer");
			}
			final byte[] content = new byte[(int) declared];
			in.readFully(content);
			// One more read must hit the end; any extra content means the trailer and the data
			// disagree.
			if (in.read() != -1) {
				throw new IOException("Damaged save: content length differs from its trailer");
			}
			return content;
		}
	}

	/**
	 * Compresses the content into the stream and returns the number of bytes
	 * written.
	 */
	private static int gzip(final Content content, final DataOutputStream out) throws IOException {
		// The returned count is the difference of the DataOutputStream's byte counter before and
		// after, so it includes the gzip header and trailer.
		final int before = out.size();
		// Closing the compressor only flushes the underlying stream.
		final OutputStream body = new FilterOutputStream(out) {
			@Override
			public void close() throws IOException {
				flush();
			}

			// FilterOutputStream would otherwise write arrays one byte at a time; this passes them
			// through whole.
			@Override
			public void write(final byte[] data, final int offset, final int length) throws IOException {
				this.out.write(data, offset, length);
			}
		};
		try (OutputStream gzip = new GZIPOutputStream(body, 64 * 1024)) {
			content.writeTo(gzip);
		}
		return out.size() - before;
	}

	public static Loadability loadability(final FileHandle file) {
		// Checks only the file itself, without comparing scripts against a running game.
		return loadability(file, null);
	}

	public static Loadability loadability(final FileHandle file, final War3MapViewer mapViewer) {
		// The file length is part of the key, so a file rewritten with the same modification time
		// but another size is checked again.
		final String key = failureKey(file) + '|' + file.length();
		Checked checked;
		synchronized (CHECKED) {
			checked = CHECKED.get(key);
		}
		// Checks run outside the lock, so two threads may check the same file; the last result
		// simply replaces the first.
		if (checked == null) {
			checked = checkFile(file);
			// Damaged results are not cached, so the file is checked again next time.
			if (checked.reason != Loadability.DAMAGED) {
				synchronized (CHECKED) {
					// The whole cache is dropped at the limit rather than evicting single entries.
					if (CHECKED.size() >= CHECKED_LIMIT) {
						CHECKED.clear();
					}
					CHECKED.put(key, checked);
				}
			}
		}
		if (checked.reason != Loadability.LOADABLE) {
			return checked.reason;
		}
		final Header header = checked.header;
		// A load that failed earlier wins over the structural check until the file is modified.
		final Loadability failed = FAILED_LOADS.get(failureKey(file));
		if (failed != null) {
			return failed;
		}
		// Scripts are compared only when the viewer runs a simulation of the same map; any other
		// map gives LOADABLE here.
		if (mapViewer != null && mapViewer.simulation != null
				&& sameMap(header.mapFile, mapViewer.getMapFileName())) {
			try {
				final String mismatch = scriptsMismatch(header, mapViewer);
				if (mismatch != null) {
					Log.error("Saved game " + file.name() + " cannot be loaded: " + mismatch);
					return Loadability.OTHER_SCRIPTS;
				}
			} catch (final RuntimeException exc) {
				Log.error(exc);
				return Loadability.DAMAGED;
			}
		}
		return Loadability.LOADABLE;
	}

	public static LuaEnvironment luaEnvironmentOf(final War3MapViewer mapViewer) {
		// Null unless the script environment is a Jass2.CommonEnvironment.
		final Object environment = mapViewer.getScriptEnvironment();
		return environment instanceof Jass2.CommonEnvironment
				? ((Jass2.CommonEnvironment) environment).getLuaEnvironment()
				: null;
	}

	private static boolean sameMap(final String first, final String second) {
		// "Maps/Test.w3x" and "maps\\test.w3x" count as the same map; a null on either side never
		// matches.
		return first != null && second != null
				&& first.replace('/', '\\').equalsIgnoreCase(second.replace('/', '\\'));
	}

	public static void scriptLoadRefused(final FileHandle file, final Loadability reason) {
		// Logs the reason and records it, so later loadability calls and consumeLoadFailure report
		// it.
		Log.error("Saved game " + file.name() + " cannot be loaded: " + reason);
		loadFailed(file, new LoadRefused(reason, reason.name()));
	}

	private static boolean sameScripts(final List<AiEntry> stored, final List<AiEntry> current) {
		// Order-sensitive: the same scripts in another order, or on other players, do not match.
		if (stored.size() != current.size()) {
			return false;
		}
		for (int i = 0; i < stored.size(); i++) {
			if (stored.get(i).playerIndex != current.get(i).playerIndex
					|| !stored.get(i).scriptFile.equals(current.get(i).scriptFile)) {
				return false;
			}
		}
		return true;
	}

	/** Version from which the file ends with an authorship line. */
	private static final int AUTHORSHIP_FORMAT_VERSION = 8;

	/** More player slots than this mean a damaged file. */
	private static final int MAX_SAVED_PLAYER_SLOTS = 256;

	/**
	 * Loads a save in slices, each run by one call of {@link #next()}.
	 */
	public static final class Loading {
		/**
		 * The time allowed to one slice of object reading (eight milliseconds).
		 */
		private static final long READ_SLICE_NANOS = 8_000_000L;
		/**
		 * The slices run in numeric order; SLICE_SHOW is reached through the default branch of
		 * next.
		 */
		private static final int SLICE_READ_FILE = 0;
		private static final int SLICE_START_SCRIPTS = 1;
		private static final int SLICE_CHECK_SCRIPTS = 2;
		private static final int SLICE_BEGIN_OBJECTS = 3;
		private static final int SLICE_READ_OBJECTS = 4;
		private static final int SLICE_FINISH_OBJECTS = 5;
		private static final int SLICE_RESTORE = 6;
		private static final int SLICE_SHOW = 7;

		private final War3MapViewer viewer;
		private final FileHandle file;
		private final AiScriptStarter aiStarter;

		/**
		 * The slice next runs; it advances after each call except while object reading is
		 * unfinished.
		 */
		private int slice;

		private Header header;
		/**
		 * The decompressed table, the compressed bodies and the reader are released in
		 * finishObjects once the objects exist.
		 */
		private byte[] table;
		private byte[] bodyBytes;
		private SavedObjectGraph.Reader reader;
		private DataInputStream bodies;
		private Root root;
		private List<GlobalScope> loadedScopes;
		private List<SavedScriptPositions.Program> programs;
		private SavedScriptPositions.Mapping mapping;
		private List<JassAIEnvironment> aiEnvironments;
		/**
		 * Empty until finishObjects collects them; the sound lists are emptied again once used.
		 */
		private List<LuaContinuation> luaContinuations = Collections.emptyList();
		private List<CSound> sounds = Collections.emptyList();
		private List<SimSound> restoredSounds = Collections.emptyList();
		/**
		 * Destructables by the key their references were saved under, which the rules use to
		 * resolve those references on load.
		 */
		private Map<Integer, CDestructable> placedDestructables;

		public Loading(final War3MapViewer viewer, final FileHandle file, final AiScriptStarter aiStarter) {
			// Nothing is read here; the first next() opens the file.
			this.viewer = viewer;
			this.file = file;
			this.aiStarter = aiStarter;
		}

		private void readFile() throws IOException {
			// Both blocks are read and their checksums verified before the table is decompressed.
			// A class mismatch becomes LoadRefused with OTHER_VERSION; a runtime exception becomes
			// a plain IOException, which loadFailed records as DAMAGED.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(file.read(), 64 * 1024))) {
				header = Header.read(in);
				final long length = file.length();
				final byte[] tableBlock = readBlock(in, length);
				bodyBytes = readBlock(in, length);
				checkIntact(tableBlock);
				checkIntact(bodyBytes);
				table = gunzipFully(tableBlock);
				try {
					SavedObjectGraph.checkClassesMatch(table, header.formatVersion);
				} catch (final IOException exc) {
					throw new LoadRefused(Loadability.OTHER_VERSION, exc.getMessage());
				}
			} catch (final RuntimeException exc) {
				throw new IOException("Damaged save", exc);
			}
		}

		/** Starts the recorded scripts and collects the running AI environments. */
		private void startScripts() throws LoadRefused {
			// The map's scripts are started first, since the recorded AIs are expected to be
			// running afterwards.
			for (final AiEntry entry : header.loadedScripts) {
				aiStarter.start(entry);
			}
			final CSimulation simulation = viewer.simulation;
			aiEnvironments = new ArrayList<>();
			// Every recorded AI must run on its recorded player, otherwise the load is refused.
			// For example, a player index beyond the maximum refuses. The environments are
			// collected in header order, which matches the order of the saved scopes.
			for (final AiEntry entry : header.aiScripts) {
				final boolean running = entry.playerIndex >= 0
						&& entry.playerIndex < simulation.getGameData().getMaxPlayers()
						&& simulation.getPlayer(entry.playerIndex).getAiScript() != null;
				if (!running) {
					throw new LoadRefused(Loadability.OTHER_SCRIPTS, "The AI script " + entry.scriptFile + " of player "
							+ entry.playerIndex + " did not start");
				}
				aiEnvironments.add(simulation.getPlayer(entry.playerIndex).getAiScript());
			}
		}

		private void checkScripts() throws LoadRefused {
			final CSimulation simulation = viewer.simulation;
			placedDestructables = new HashMap<>();
			// Saves older than format 6 key the map's destructables by consecutive numbers from
			// this starting value, in the simulation's iteration order.
			int fakeId = 0x341234;
			for (final CDestructable destructable : simulation.getDestructables()) {
				// Saves before format 6 key the map's destructables by a running number.
				placedDestructables.put(header.formatVersion < 6 ? fakeId++ : destructable.getHandleId(), destructable);
			}
			for (final War3MapViewer.CreatedDestructable created : header.createdDestructables) {
				// Destructables created during the game are recreated by the viewer and keyed by
				// their saved handle ids.
				placedDestructables.put(created.savedHandleId,
						viewer.createDestructableForSavedGame(created));
			}
			loadedScopes = scopesOf(simulation, aiEnvironments);
			programs = new ArrayList<>();
			for (final GlobalScope scope : loadedScopes) {
				programs.add(new SavedScriptPositions.Program(scope));
			}
			if (header.positions != null) {
				// With a positions table, differences in scripts are tolerated as far as the table
				// can map saved positions onto the running programs.
				final String mismatch = SavedScriptPositions.mismatch(header.positions, programs, false);
				if (mismatch != null) {
					throw new LoadRefused(Loadability.OTHER_SCRIPTS, mismatch);
				}
				mapping = new SavedScriptPositions.Mapping(header.positions, programs);
			} else {
				mapping = null;
				// Without a table, each scope needs exactly its recorded instruction count; for
				// example recorded [5000] against 5001 instructions refuses, as does a loaded
				// scope with no recorded size.
				for (int i = 0; i < loadedScopes.size(); i++) {
					if (i >= header.scopeSizes.size()
							|| loadedScopes.get(i).getInstructions().size() != header.scopeSizes.get(i)) {
						throw new LoadRefused(Loadability.OTHER_SCRIPTS, "Saved with other scripts or game data");
					}
				}
			}
		}

		/**
		 * Clears the render peers and sets the saved seed before any object is read. Failures
		 * surface as IllegalStateException, which next does not turn into a LoadRefused.
		 */
		private void beginObjects() {
			viewer.clearRenderPeersForSavedGame();
			viewer.setGameSeedForSavedGame(header.gameSeed);
			final SavedGameRules rules = new SavedGameRules(viewer, loadedScopes, aiEnvironments);
			for (final Map.Entry<Integer, CDestructable> saved : placedDestructables.entrySet()) {
				rules.nameDestructable(saved.getValue(), saved.getKey());
			}
			try {
				bodies = SavedGame.gunzip(bodyBytes);
				reader = SavedObjectGraph.Reader.incremental(rules, table, bodies, header.formatVersion);
			} catch (final IOException exc) {
				throw new IllegalStateException("Could not read the saved game " + file.name(), exc);
			}
		}

		private boolean readObjects() {
			try {
				// Each call reads for about READ_SLICE_NANOS and returns true only once all
				// objects are read.
				return reader.advance(READ_SLICE_NANOS);
			} catch (final IOException exc) {
				throw new IllegalStateException("Could not read the saved game " + file.name(), exc);
			}
		}

		private void finishObjects() {
			// The try closes the bodies stream when the objects are collected.
			try (final InputStream closedBodies = this.bodies) {
				root = (Root) reader.root();
				restoreHandleIds(reader, viewer.simulation, header.formatVersion);
				sounds = reader.objectsOf(CSound.class);
				restoredSounds = reader.objectsOf(SimSound.class);
				luaContinuations = reader.objectsOf(LuaContinuation.class);
				if (mapping != null) {
					// Saved thread and code positions are rewritten onto the running programs;
					// saves without a positions table keep them as they are.
					mapping.apply(reader.objectsOf(JassThread.class), reader.objectsOf(CodeJassValue.class),
							programs, header.scopeSizes);
				}
			} catch (final IOException exc) {
				throw new IllegalStateException("Could not read the saved game " + file.name(), exc);
			}
			// The reader, streams and buffers are dropped so the memory can be reclaimed before
			// the game resumes.
			reader = null;
			bodies = null;
			bodyBytes = null;
			table = null;
		}

		private void restoreScriptsAndGame() throws IOException {
			final CSimulation simulation = viewer.simulation;
			final List<GlobalScope> scopes = scopesOf(simulation, aiEnvironments);
			// Threads and trigger queues go back to scopes by index; this works because
			// aiEnvironments follows header.aiScripts, the same order save used for the saved
			// scopes.
			for (int i = 0; i < scopes.size(); i++) {
				scopes.get(i).restoreThreads(root.scopes.get(i).threads, root.scopes.get(i).newThreads, root.scopes.get(i).triggerQueue, root.scopes.get(i).runningTriggerQueue);
			}
			for (int i = 0; i < aiEnvironments.size(); i++) {
				// Each AI environment goes back to the player recorded at the same index of
				// header.aiScripts.
				simulation.getPlayer(header.aiScripts.get(i).playerIndex).setAiScript(aiEnvironments.get(i));
			}
			final LuaEnvironment luaEnvironment = luaEnvironmentOf(viewer);
			// Lua state is restored only when both a Lua environment runs and the save captured
			// one.
			if (luaEnvironment != null && root.luaState != null) {
				luaEnvironment.restore(root.luaState, luaContinuations);
			}
			try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(root.gameCaches))) {
				CGameCache.restoreAll(in);
			}
			// The destructables passed here include those recreated for the save.
			viewer.finishLoadingSavedGame(placedDestructables.values());
			viewer.restoreSoundVoices(restoredSounds);
			restoredSounds = Collections.emptyList();
		}

		/**
		 * Recreates what the simulation alone does not show: saved effects, lightnings, weather,
		 * ubersplats, images and trackables, then terrain changes, pause states and the interface.
		 * Sounds resume at the current tick. The game-loaded event fires last, so its handlers see
		 * the fully restored game.
		 */
		private void showAgain() {
			final CSimulation simulation = viewer.simulation;
			for (final SavedEffect effect : root.effects) {
				effect.show(viewer);
			}
			for (final SavedLightning lightning : root.lightnings) {
				lightning.show(viewer);
			}
			for (final SavedWeather weather : root.weathers) {
				weather.show(viewer);
			}
			for (final SavedUbersplat ubersplat : root.ubersplats) {
				ubersplat.show(viewer);
			}
			for (final CImage image : simulation.getScriptImages()) {
				viewer.updateImage(image);
			}
			for (final CTrackable trackable : simulation.getTrackables()) {
				viewer.showTrackable(trackable);
			}
			simulation.getTerrainDeformations().restore(simulation);
			simulation.getTerrainTypeChanges().restore(simulation);
			viewer.setGamePaused(War3MapViewer.PauseSource.SCRIPT, root.scriptPaused);
			viewer.setGamePaused(War3MapViewer.PauseSource.PLAYER, root.playerPaused);
			viewer.restoreInterfaceState(root.interfaceState);
			for (final CSound sound : sounds) {
				sound.resumeAfterLoad(simulation.getGameTurnTick());
			}
			sounds = Collections.emptyList();
			simulation.setSaveBasicFilename(file.nameWithoutExtension());
			// A save loaded by a script sets MAP_RELOADED instead of marking the save as loaded.
			if (!viewer.isSavedGameLoadedByScript()) {
				simulation.markSaveLoaded();
			}
			viewer.getMapConfig().setMapFlag(CMapFlag.MAP_RELOADED, viewer.isSavedGameLoadedByScript());
			simulation.fireGameEvent(JassGameEventsWar3.EVENT_GAME_LOADED);
		}

		/** Runs the next slice; true once the loading is complete. */
		public boolean next() throws IOException {
			// For example, the first four calls read, start, check and begin and return false;
			// READ_OBJECTS repeats until the reader finishes; after SLICE_SHOW the counter reaches
			// 8 and the call returns true.
			switch (slice) {
				case SLICE_READ_FILE:
					readFile();
					break;
				case SLICE_START_SCRIPTS:
					startScripts();
					break;
				case SLICE_CHECK_SCRIPTS:
					checkScripts();
					break;
				case SLICE_BEGIN_OBJECTS:
					beginObjects();
					break;
				case SLICE_READ_OBJECTS:
					if (!readObjects()) {
						return false;
					}
					break;
				case SLICE_FINISH_OBJECTS:
					finishObjects();
					break;
				case SLICE_RESTORE:
					restoreScriptsAndGame();
					break;
				default:
					showAgain();
					break;
			}
			return ++slice > SLICE_SHOW;
		}
	}

	public static void loadFailed(final FileHandle file, final IOException reason) {
		// A LoadRefused keeps its own reason; any other IOException counts as DAMAGED. Keyed by
		// path and modification time, so a rewritten file is judged afresh.
		final Loadability why = reason instanceof LoadRefused ? ((LoadRefused) reason).reason : Loadability.DAMAGED;
		FAILED_LOADS.put(failureKey(file), why);
		unreportedFailure = why;
	}

	/** Why the scripts of the game do not match those of the save, or null. */
	private static String scriptsMismatch(final Header header, final War3MapViewer mapViewer) {
		final CSimulation simulation = mapViewer.simulation;
		final GlobalScope global = simulation.getGlobalScope();
		final boolean sameMapScripts = sameScripts(header.loadedScripts, mapViewer.getLoadedScripts());
		// Saves without a positions table compare only the global scope's instruction count, and
		// only when the map's scripts are the same.
		if (header.positions == null) {
			if (sameMapScripts && !header.scopeSizes.isEmpty()
					&& header.scopeSizes.get(0) != global.getInstructions().size()) {
				return "Saved with other scripts or game data (" + header.scopeSizes.get(0)
						+ " instructions, now " + global.getInstructions().size() + ")";
			}
			return null;
		}
		// The global scope first, then that of each AI.
		final List<SavedScriptPositions.Program> programs = new ArrayList<>();
		programs.add(new SavedScriptPositions.Program(global));
		for (final AiEntry entry : header.aiScripts) {
			programs.add(runningAiProgram(simulation, entry));
		}
		return SavedScriptPositions.mismatch(header.positions, programs, !sameMapScripts);
	}

	/** The program of a running AI with the entry's script; null when none runs it. */
	private static SavedScriptPositions.Program runningAiProgram(final CSimulation simulation,
			final AiEntry entry) {
		// The first player running the script, or the recorded player if it runs it.
		JassAIEnvironment program = null;
		for (int player = 0; player < simulation.getGameData().getMaxPlayers(); player++) {
			final JassAIEnvironment ai = simulation.getPlayer(player).getAiScript();
			if (ai != null && entry.scriptFile.equals(ai.getScriptFile())
					&& (program == null || player == entry.playerIndex)) {
				program = ai;
			}
		}
		return program == null ? null : new SavedScriptPositions.Program(program.getGlobalScope());
	}
}
