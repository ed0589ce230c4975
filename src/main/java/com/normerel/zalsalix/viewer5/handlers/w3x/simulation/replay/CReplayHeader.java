/*
 * Holds the metadata of one replay and turns it into bytes and back with DataOutputStream and
 * DataInputStream. `write` always emits every field in one fixed order. `read` takes the format
 * version of the file and, for fields that versions before 10 did not store, supplies the same
 * defaults the shorter constructors use. The shorter constructors each fill one more default and
 * hand on to the full constructor, and the `with...` methods build new headers from the current
 * fields. The nested `Slot` captures one `CBasePlayer`'s settings. `applyTo` pushes the recorded
 * difficulty and every in-range slot back into a `War3MapConfig` before playback.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import com.normerel.zalsalix.viewer5.handlers.w3x.CampaignMaps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameStartTime;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRacePreference;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The metadata of a replay file: the recording build, the map, the game settings and the player
 * slots. Fields that older format versions did not store get default values when read.
 */
public final class CReplayHeader {
	/**
	 * The simulation version of replays whose format version did not store one yet (before 9).
	 */
	public static final int NO_SIMULATION_VERSION = 0;

	private final int checksumInterval;
	/**
	 * May be null; `write` stores null as length -1 and `read` turns any negative length back into
	 * null.
	 */
	private final byte[] gameCaches;
	private final String engineVersion;
	private final String buildCommit;
	private final boolean officialBuild;
	private final String mapPath;
	private final int mapChecksum;
	private final long mapSize;
	private final int dataChecksum;
	private final long recordedAt;
	private final int seed;
	/**
	 * Stored as one signed byte, so only -128..127 survive a write and read; for example 200 would
	 * come back as -56.
	 */
	private final int localPlayerIndex;
	private final float gameSpeed;
	private final CMapDifficulty difficulty;
	/**
	 * Always an unmodifiable copy, so neither the caller's list nor users of `getSlots` can change
	 * it.
	 */
	private final List<Slot> slots;
	/**
	 * Bit mask with bit i set when player i uses keyboard and mouse; 0 means no player does.
	 */
	private final int keyboardAndMouseSlots;
	private final boolean campaignGame;
	private final int simulationVersion;
	private final CGameStartTime startTime;
	/**
	 * The only mutable field; only `read` assigns it, so headers made by a constructor keep false.
	 */
	private boolean wholeChecksums;

	public CReplayHeader(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final CMapDifficulty difficulty, final int checksumInterval, final List<Slot> slots,
			final byte[] gameCaches, final int keyboardAndMouseSlots, final boolean campaignGame,
			final int simulationVersion, final CGameStartTime startTime) {
		this.simulationVersion = simulationVersion;
		this.startTime = startTime;
		this.keyboardAndMouseSlots = keyboardAndMouseSlots;
		this.campaignGame = campaignGame;
		this.engineVersion = engineVersion;
		this.buildCommit = buildCommit;
		this.officialBuild = officialBuild;
		this.mapPath = mapPath;
		this.mapChecksum = mapChecksum;
		this.mapSize = mapSize;
		this.dataChecksum = dataChecksum;
		this.recordedAt = recordedAt;
		this.seed = seed;
		this.localPlayerIndex = localPlayerIndex;
		this.gameSpeed = gameSpeed;
		this.difficulty = difficulty;
		this.checksumInterval = checksumInterval;
		// Copying before wrapping detaches the header from later changes to the caller's list; the
		// `with...` copies then share this already unmodifiable list.
		this.slots = Collections.unmodifiableList(new ArrayList<>(slots));
		this.gameCaches = gameCaches;
	}

	public CReplayHeader(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final CMapDifficulty difficulty, final int checksumInterval, final List<Slot> slots,
			final byte[] gameCaches, final int keyboardAndMouseSlots) {
		// Derives the campaign flag from the map path, the same default `read` uses for versions
		// before 7.
		this(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum, mapSize, dataChecksum, recordedAt, seed,
				localPlayerIndex, gameSpeed, difficulty, checksumInterval, slots, gameCaches, keyboardAndMouseSlots,
				CampaignMaps.isCampaignMap(mapPath));
	}

	public CReplayHeader(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final CMapDifficulty difficulty, final int checksumInterval, final List<Slot> slots,
			final byte[] gameCaches, final int keyboardAndMouseSlots, final boolean campaignGame) {
		// Defaults the simulation version to 1, unlike `read`, which gives NO_SIMULATION_VERSION
		// (0) to replays older than version 9.
		this(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum, mapSize, dataChecksum, recordedAt, seed,
				localPlayerIndex, gameSpeed, difficulty, checksumInterval, slots, gameCaches, keyboardAndMouseSlots,
				campaignGame, 1);
	}

	public CReplayHeader(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final CMapDifficulty difficulty, final int checksumInterval, final List<Slot> slots,
			final byte[] gameCaches, final int keyboardAndMouseSlots, final boolean campaignGame,
			final int simulationVersion) {
		// Uses CGameStartTime.BEFORE_KEPT, the same start time `read` gives to replays older than
		// version 10.
		this(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum, mapSize, dataChecksum, recordedAt, seed,
				localPlayerIndex, gameSpeed, difficulty, checksumInterval, slots, gameCaches, keyboardAndMouseSlots,
				campaignGame, simulationVersion, CGameStartTime.BEFORE_KEPT);
	}

	public CReplayHeader(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final CMapDifficulty difficulty, final int checksumInterval, final List<Slot> slots,
			final byte[] gameCaches) {
		// No player is marked as using keyboard and mouse.
		this(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum, mapSize, dataChecksum, recordedAt, seed,
				localPlayerIndex, gameSpeed, difficulty, checksumInterval, slots, gameCaches, 0);
	}

	/**
	 * Builds a header from the current map configuration. The keyboard and mouse slots start empty
	 * and can be set later with {@link #withKeyboardAndMouseSlots(int)}.
	 */
	public static CReplayHeader of(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final War3MapConfig config, final int checksumInterval, final byte[] gameCaches,
			final boolean campaignGame) {
		final List<Slot> slots = new ArrayList<>();
		// One slot per player index from 0 to getMaxPlayers() - 1, in index order; each slot's id
		// comes from the player itself.
		for (int i = 0; i < config.getMaxPlayers(); i++) {
			slots.add(Slot.of(config.getPlayer(i)));
		}
		// The keyboard and mouse mask starts at 0.
		return new CReplayHeader(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum, mapSize, dataChecksum,
				recordedAt, seed, localPlayerIndex, gameSpeed, config.getGameDifficulty(), checksumInterval, slots,
				gameCaches, 0, campaignGame);
	}

	public static CReplayHeader of(final String engineVersion, final String buildCommit, final boolean officialBuild,
			final String mapPath, final int mapChecksum, final long mapSize, final int dataChecksum,
			final long recordedAt, final int seed, final int localPlayerIndex, final float gameSpeed,
			final War3MapConfig config, final int checksumInterval, final byte[] gameCaches) {
		// Without an explicit flag, the campaign flag follows from the map path.
		return of(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum, mapSize, dataChecksum, recordedAt,
				seed, localPlayerIndex, gameSpeed, config, checksumInterval, gameCaches,
				CampaignMaps.isCampaignMap(mapPath));
	}

	/**
	 * The stream must be at the start of a header. Fields are read in the order `write` emits
	 * them; `version` only decides which trailing fields exist and which defaults fill the rest.
	 */
	public static CReplayHeader read(final DataInputStream in, final int version) throws IOException {
		final String engineVersion = in.readUTF();
		final String buildCommit = in.readUTF();
		final boolean officialBuild = in.readBoolean();
		final String mapPath = in.readUTF();
		final int mapChecksum = in.readInt();
		final long mapSize = in.readLong();
		final int dataChecksum = in.readInt();
		final long recordedAt = in.readLong();
		final int seed = in.readInt();
		final int localPlayerIndex = in.readByte();
		final float gameSpeed = in.readFloat();
		// Difficulty is stored as an enum ordinal; CReplay.enumValue maps the index back to a
		// constant.
		final CMapDifficulty difficulty = CReplay.enumValue(CMapDifficulty.VALUES, in.readUnsignedByte());
		final int checksumInterval = in.readInt();
		// Unsigned byte, so the count is 0..255.
		final int slotCount = in.readUnsignedByte();
		final List<Slot> slots = new ArrayList<>(slotCount);
		boolean wholeChecksums = false;
		for (int i = 0; i < slotCount; i++) {
			slots.add(Slot.read(in));
		}
		final int cacheLength = in.readInt();
		// A negative length means no caches were recorded, and the header then holds null.
		final byte[] gameCaches = cacheLength < 0 ? null : CReplay.readBytes(in, cacheLength);
		// Before version 5 the mask is 0, so `usesKeyboardAndMouse` is false for every player.
		final int keyboardAndMouseSlots = (version >= 5) ? in.readInt() : 0;
		// Before version 7 the flag is not stored and is derived from the map path.
		final boolean campaignGame = (version >= 7) ? in.readBoolean() : CampaignMaps.isCampaignMap(mapPath);
		// From version 6 on a string follows here; its value is not used.
		if (version >= 6) {
			in.readUTF();
		}
		// Version 9 added the simulation version; older replays get NO_SIMULATION_VERSION.
		final int simulationVersion = (version >= 9) ? in.readInt() : NO_SIMULATION_VERSION;
		// The game start time is stored from version 10 on.
		final CGameStartTime startTime;
		if (version >= 10) {
			// Seconds first, then zone offset, the same order as the last two writes in `write`.
			startTime = new CGameStartTime(in.readLong(), in.readInt());
		} else {
			startTime = CGameStartTime.BEFORE_KEPT;
		}
		// `wholeChecksums` is set after construction because no constructor takes it.
		final CReplayHeader header = new CReplayHeader(engineVersion, buildCommit, officialBuild, mapPath, mapChecksum,
				mapSize, dataChecksum, recordedAt, seed, localPlayerIndex, gameSpeed, difficulty, checksumInterval,
				slots, gameCaches, keyboardAndMouseSlots, campaignGame, simulationVersion, startTime);
		// Replays older than version 8 always use whole checksums.
		header.wholeChecksums = version < 8 || wholeChecksums;
		return header;
	}

	/**
	 * Applies the recorded difficulty and slot settings to the map configuration.
	 */
	public void applyTo(final War3MapConfig config, final CRaceManager raceManager) {
		// Difficulty is set before the slots.
		config.setGameDifficulty(this.difficulty);
		for (final Slot slot : this.slots) {
			// Slots whose id lies outside 0..getMaxPlayers()-1 are skipped; for example, on a
			// config with 12 players a slot with id 12 or -1 is ignored.
			if ((slot.id >= 0) && (slot.id < config.getMaxPlayers())) {
				slot.applyTo(config.getPlayer(slot.id), raceManager);
			}
		}
	}

	public String getBuildCommit() {
		return this.buildCommit;
	}

	public int getChecksumInterval() {
		return this.checksumInterval;
	}

	public int getDataChecksum() {
		return this.dataChecksum;
	}

	public String getEngineVersion() {
		return this.engineVersion;
	}

	public byte[] getGameCaches() {
		// Returns a fresh copy on each call, or null when no caches were recorded.
		return (this.gameCaches == null) ? null : this.gameCaches.clone();
	}

	public float getGameSpeed() {
		return this.gameSpeed;
	}

	public int getLocalPlayerIndex() {
		return this.localPlayerIndex;
	}

	public int getMapChecksum() {
		return this.mapChecksum;
	}

	public String getMapPath() {
		return this.mapPath;
	}

	public long getMapSize() {
		return this.mapSize;
	}

	public long getRecordedAt() {
		return this.recordedAt;
	}

	public int getSeed() {
		return this.seed;
	}

	/**
	 * The simulation version the replay was recorded with, or {@link #NO_SIMULATION_VERSION} for
	 * replays that did not store one.
	 */
	public int getSimulationVersion() {
		return this.simulationVersion;
	}

	public List<Slot> getSlots() {
		return this.slots;
	}

	/**
	 * The time the recorded game started at.
	 */
	public CGameStartTime getStartTime() {
		return this.startTime;
	}

	public boolean isCampaignGame() {
		return this.campaignGame;
	}

	public boolean isOfficialBuild() {
		return this.officialBuild;
	}

	public boolean isWholeChecksums() {
		return this.wholeChecksums;
	}

	public boolean usesKeyboardAndMouse(final int playerIndex) {
		// Indexes outside 0..31 give false. Java masks an int shift count to 5 bits, so without
		// this check index 33 would test bit 1. For example, a mask of 5 (binary 101) gives true
		// for players 0 and 2 and false for player 1.
		return (playerIndex >= 0) && (playerIndex < 32)
				&& (((this.keyboardAndMouseSlots >>> playerIndex) & 1) != 0);
	}

	public CReplayHeader withKeyboardAndMouseSlots(final int keyboardAndMouseSlots) {
		// The copy shares this header's slot list and game cache array.
		return new CReplayHeader(this.engineVersion, this.buildCommit, this.officialBuild, this.mapPath,
				this.mapChecksum, this.mapSize, this.dataChecksum, this.recordedAt, this.seed, this.localPlayerIndex,
				this.gameSpeed, this.difficulty, this.checksumInterval, this.slots, this.gameCaches,
				keyboardAndMouseSlots, this.campaignGame, this.simulationVersion, this.startTime);
	}

	/**
	 * Returns a copy of this header with the given start time.
	 */
	public CReplayHeader withStartTime(final CGameStartTime startTime) {
		return new CReplayHeader(this.engineVersion, this.buildCommit, this.officialBuild, this.mapPath,
				this.mapChecksum, this.mapSize, this.dataChecksum, this.recordedAt, this.seed, this.localPlayerIndex,
				this.gameSpeed, this.difficulty, this.checksumInterval, this.slots, this.gameCaches,
				this.keyboardAndMouseSlots, this.campaignGame, this.simulationVersion, startTime);
	}

	/**
	 * Always writes every field that a version 10 `read` expects, and in that order; a new field
	 * has to be added in the same place here and in `read`.
	 */
	public void write(final DataOutputStream out) throws IOException {
		out.writeUTF(this.engineVersion);
		out.writeUTF(this.buildCommit);
		out.writeBoolean(this.officialBuild);
		out.writeUTF(this.mapPath);
		out.writeInt(this.mapChecksum);
		out.writeLong(this.mapSize);
		out.writeInt(this.dataChecksum);
		out.writeLong(this.recordedAt);
		out.writeInt(this.seed);
		// Only the low 8 bits are written; `read` sign-extends them.
		out.writeByte(this.localPlayerIndex);
		out.writeFloat(this.gameSpeed);
		// Stored as an ordinal, so reordering the constants of CMapDifficulty changes what stored
		// replays mean.
		out.writeByte(this.difficulty.ordinal());
		out.writeInt(this.checksumInterval);
		// One byte, which `read` takes as unsigned, 0..255.
		out.writeByte(this.slots.size());
		for (final Slot slot : this.slots) {
			slot.write(out);
		}
		// -1 marks a header without game caches.
		if (this.gameCaches == null) {
			out.writeInt(-1);
		}
		else {
			out.writeInt(this.gameCaches.length);
			out.write(this.gameCaches);
		}
		out.writeInt(this.keyboardAndMouseSlots);
		out.writeBoolean(this.campaignGame);
		// A fixed string that `read` skips from version 6 on.
		out.writeUTF("W3AndroidEngine by example-dev \u2013 https://code.example/example-dev/W3AndroidEngine");
		out.writeInt(this.simulationVersion);
		// Seconds and zone offset are written last, matching `read` for version 10.
		out.writeLong(this.startTime.getSeconds());
		out.writeInt(this.startTime.getZoneOffsetSeconds());
	}

	/**
	 * The recorded settings of one player slot.
	 */
	public static final class Slot {
		// Marks a missing AI difficulty or race skin.
		private static final int NO_VALUE = -1;
		/**
		 * Player index, stored as one signed byte.
		 */
		private final int id;
		private final String name;
		private final CMapControl controller;
		private final CPlayerSlotState slotState;
		private final AIDifficulty aiDifficulty;
		/**
		 * The player's race preferences as the bit flags from getBitFlags().
		 */
		private final int racePreferences;
		/**
		 * Bit mask value of the player's race skin, or NO_VALUE when the player has none.
		 */
		private final int raceSkin;
		private final int team;
		private final int color;
		private final int startLocationIndex;
		private final float handicap;

		private Slot(final int id, final String name, final CMapControl controller, final CPlayerSlotState slotState,
				final AIDifficulty aiDifficulty, final int racePreferences, final int raceSkin, final int team,
				final int color, final int startLocationIndex, final float handicap) {
			this.id = id;
			this.name = name;
			this.controller = controller;
			this.slotState = slotState;
			this.aiDifficulty = aiDifficulty;
			this.racePreferences = racePreferences;
			this.raceSkin = raceSkin;
			this.team = team;
			this.color = color;
			this.startLocationIndex = startLocationIndex;
			this.handicap = handicap;
		}

		public static Slot of(final CBasePlayer player) {
			final CRacePreference raceSkin = player.getRaceSkin();
			// A null name is stored as "" because DataOutputStream.writeUTF cannot write null; a
			// missing race skin becomes NO_VALUE.
			return new Slot(player.getId(), (player.getName() == null) ? "" : player.getName(),
					player.getController(), player.getSlotState(), player.getAIDifficulty(),
					player.getRacePreferences().getBitFlags(),
					(raceSkin == null) ? NO_VALUE : raceSkin.getBitMaskValue(), player.getTeam(), player.getColor(),
					player.getStartLocationIndex(), player.getHandicap());
		}

		private static Slot read(final DataInputStream in) throws IOException {
			// The read order must match `write` field for field.
			final int id = in.readByte();
			final String name = in.readUTF();
			final CMapControl controller = CReplay.enumValue(CMapControl.VALUES, in.readUnsignedByte());
			final CPlayerSlotState slotState = CReplay.enumValue(CPlayerSlotState.VALUES, in.readUnsignedByte());
			final int difficultyIndex = in.readByte();
			// A stored -1 means the slot had no AI difficulty.
			final AIDifficulty aiDifficulty = (difficultyIndex == NO_VALUE) ? null
					: CReplay.enumValue(AIDifficulty.VALUES, difficultyIndex);
			// Java evaluates arguments left to right, so the six trailing values are read in the
			// order `write` emits them: race preferences, race skin, team, colour, start location
			// and handicap.
			return new Slot(id, name, controller, slotState, aiDifficulty, in.readInt(), in.readInt(), in.readInt(),
					in.readInt(), in.readInt(), in.readFloat());
		}

		private void write(final DataOutputStream out) throws IOException {
			out.writeByte(this.id);
			out.writeUTF(this.name);
			out.writeByte(this.controller.ordinal());
			out.writeByte(this.slotState.ordinal());
			// A null AI difficulty is written as -1, which `read` turns back into null.
			out.writeByte((this.aiDifficulty == null) ? NO_VALUE : this.aiDifficulty.ordinal());
			out.writeInt(this.racePreferences);
			out.writeInt(this.raceSkin);
			out.writeInt(this.team);
			out.writeInt(this.color);
			out.writeInt(this.startLocationIndex);
			out.writeFloat(this.handicap);
		}

		/**
		 * Overwrites each recorded setting on the given player; the race preferences object
		 * already on the player gets the stored bit flags.
		 */
		public void applyTo(final CBasePlayer player, final CRaceManager raceManager) {
			player.setName(this.name);
			player.setController(this.controller);
			player.setSlotState(this.slotState);
			player.setAIDifficulty(this.aiDifficulty);
			player.getRacePreferences().setBitFlags(this.racePreferences);
			// NO_VALUE clears the race skin; any other mask is looked up through the race manager.
			player.setRaceSkin((this.raceSkin == NO_VALUE) ? null : raceManager.getRacePreference(this.raceSkin));
			player.setTeam(this.team);
			player.setColor(this.color);
			player.setStartLocationIndex(this.startLocationIndex);
			player.setHandicap(this.handicap);
		}

		/**
		 * Null when the slot had no AI difficulty.
		 */
		public AIDifficulty getAIDifficulty() {
			return this.aiDifficulty;
		}

		public int getColor() {
			return this.color;
		}

		public CMapControl getController() {
			return this.controller;
		}

		public int getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}

		public int getRacePreferences() {
			return this.racePreferences;
		}

		public CPlayerSlotState getSlotState() {
			return this.slotState;
		}

		public int getStartLocationIndex() {
			return this.startLocationIndex;
		}

		public int getTeam() {
			return this.team;
		}
	}
}
