/*
 * Holds what the map's information file and the config natives set before a game starts, with one
 * CBasePlayer and one War3MapConfigStartLoc per slot. Both arrays get their length from maxPlayers
 * at construction and keep it. applyMapInformation and applyPlayerLayout read the information
 * file. applyPlayerLayout must run before applyPlayerNames, toSlot or toNumber: until then
 * legacyPlayerSlots is false and player numbers pass through unchanged. The game speed and the
 * densities are kept as opaque script handles, and the rest are plain fields or enum sets with
 * setters.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config;

import java.util.EnumSet;
import java.util.function.Function;

import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapFlag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapPlacement;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerColor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CGameType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CMapDifficulty;

/**
 * The settings a map is started with: its name and description, its player slots and how many
 * of them and of the teams the map script declares, the kinds of game it supports, the game
 * difficulty, the options of the game, the game speed and densities the script asks for, the
 * start locations and how they are placed. A new config has no option set, one start location
 * per slot at the origin until the script defines it, and lets the map's own settings place the
 * players.
 */
public class War3MapConfig implements CPlayerAPI {
	/**
	 * Indexed by game slot, not by the script's player number; convert a script number with toSlot
	 * before indexing.
	 */
	private final CBasePlayer[] players;
	private final War3MapConfigStartLoc[] startLocs;
	/** Whether the map numbers its players in the older layout, see {@link PlayerSlotLayout}. */
	private boolean legacyPlayerSlots;
	/**
	 * Kept as Object so that this class needs no knowledge of the script's handle types; each
	 * stays null until its setter runs.
	 */
	private Object gameSpeed;
	private Object resourceDensity;
	private Object creatureDensity;
	private CMapDifficulty gameDifficulty = CMapDifficulty.NORMAL;
	private String mapName = "";
	private String mapDescription = "";
	/**
	 * playerCount and teamCount start at 0 and hold whichever of applyMapInformation or the
	 * script's setters ran last.
	 */
	private int playerCount;
	private int teamCount;
	private final EnumSet<CGameType> gameTypesSupported = EnumSet.noneOf(CGameType.class);
	private final EnumSet<CMapFlag> mapFlags = EnumSet.noneOf(CMapFlag.class);
	private CMapPlacement placement = CMapPlacement.USE_MAP_SETTINGS;
	private boolean lobbyTeams;

	/**
	 * Four zeros until applyMapInformation copies the map's bounds in.
	 */
	private float[] cameraBounds = new float[4];

	/**
	 * maxPlayers sets the length of both arrays: zero gives a config with no slots, and a negative
	 * value makes the array creation throw NegativeArraySizeException.
	 */
	public War3MapConfig(final int maxPlayers) {
		this.players = new CBasePlayer[maxPlayers];
		for (int i = 0; i < maxPlayers; i++) {
			this.players[i] = new CBasePlayer(i);
		}
		this.startLocs = new War3MapConfigStartLoc[maxPlayers];
		for (int i = 0; i < maxPlayers; i++) {
			this.startLocs[i] = new War3MapConfigStartLoc();
		}
	}

	public int getMaxPlayers() {
		return this.players.length;
	}

	@Override
	public CBasePlayer getPlayer(final int index) {
		// No bounds check: an index outside 0 to maxPlayers - 1 throws
		// ArrayIndexOutOfBoundsException.
		return this.players[index];
	}

	@Override
	public void setColor(final CPlayerJass player, final CPlayerColor color) {
		// The player's id is used as the slot index directly, without toSlot, and the colour is
		// stored as the enum's ordinal, so reordering CPlayerColor changes the stored numbers.
		getPlayer(player.getId()).setColor(color.ordinal());
	}

	/** The start location with the index, or null when the map has none of that index. */
	public War3MapConfigStartLoc findStartLoc(final int index) {
		// Example: with 24 slots, index 24 or -1 gives null rather than throwing as getStartLoc
		// would.
		return ((index >= 0) && (index < this.startLocs.length)) ? this.startLocs[index] : null;
	}

	/** The start location with the index. */
	public War3MapConfigStartLoc getStartLoc(final int index) {
		return this.startLocs[index];
	}

	/** The map's name, description, number of players and of forces, from its information file. */
	public void applyMapInformation(final War3MapW3i w3i) {
		this.mapName = w3i.getName();
		this.mapDescription = w3i.getDescription();
		this.playerCount = w3i.getPlayers().size();
		this.teamCount = w3i.getForces().size();
		// Cloned so that later writes to the information file's array do not reach this config;
		// getCameraBounds then hands out this copy itself, not a further clone.
		this.cameraBounds = w3i.getCameraBounds().clone();
	}

	/** The map's bounds of the camera's target, from its information file: least x and y, greatest x and y. */
	public float[] getCameraBounds() {
		return this.cameraBounds;
	}

	/** Each of the map's players takes its name, its TRIGSTR_ resolved by the strings given. */
	public void applyPlayerNames(final War3MapW3i w3i, final Function<String, String> trigStr) {
		for (final Player player : w3i.getPlayers()) {
			// The map's player id goes through toSlot, so in the older layout a neutral player
			// numbered 12 to 15 lands in the last four slots; the raw name, TRIGSTR_ key or plain
			// text, goes to trigStr as it is.
			getPlayer(toSlot(player.getId())).setName(trigStr.apply(player.getName()));
		}
	}

	/** Whether the lobby chooses the players' teams, rather than the map. */
	public boolean isLobbyTeams() {
		return this.lobbyTeams;
	}

	public void setLobbyTeams(final boolean lobbyTeams) {
		this.lobbyTeams = lobbyTeams;
	}

	/** Takes the map's numbering of its players from its information file. */
	public void applyPlayerLayout(final War3MapW3i w3i) {
		this.legacyPlayerSlots = PlayerSlotLayout.isLegacy(w3i);
	}

	public boolean isLegacyPlayerSlots() {
		return this.legacyPlayerSlots;
	}

	/** The game's slot of the script's player number. */
	public int toSlot(final int playerNumber) {
		// Delegates with the slot count and the flag from applyPlayerLayout; see PlayerSlotLayout
		// for worked numbers.
		return PlayerSlotLayout.toSlot(this.legacyPlayerSlots, getMaxPlayers(), playerNumber);
	}

	/** The script's player number of the game's slot. */
	public int toNumber(final int slot) {
		return PlayerSlotLayout.toNumber(this.legacyPlayerSlots, getMaxPlayers(), slot);
	}

	public String getMapName() {
		return this.mapName;
	}

	public void setMapName(final String mapName) {
		this.mapName = mapName;
	}

	public String getMapDescription() {
		return this.mapDescription;
	}

	public void setMapDescription(final String mapDescription) {
		this.mapDescription = mapDescription;
	}

	/** The number of players the map script declares; the slots are {@link #getMaxPlayers()}. */
	public int getPlayerCount() {
		return this.playerCount;
	}

	public void setPlayerCount(final int playerCount) {
		this.playerCount = playerCount;
	}

	public int getTeamCount() {
		return this.teamCount;
	}

	public void setTeamCount(final int teamCount) {
		this.teamCount = teamCount;
	}

	public boolean isGameTypeSupported(final CGameType gameType) {
		return this.gameTypesSupported.contains(gameType);
	}

	public void setGameTypeSupported(final CGameType gameType, final boolean value) {
		// Adding a type already present, or removing one that is absent, leaves the set as it was;
		// setMapFlag below follows the same rule.
		if (value) {
			this.gameTypesSupported.add(gameType);
		}
		else {
			this.gameTypesSupported.remove(gameType);
		}
	}

	/**
	 * The kind of game being started: the lobby starts a map that supports melee as a melee game,
	 * any other map with its own settings.
	 */
	public CGameType getGameTypeSelected() {
		// Example: a map supporting both melee and another type still gives MELEE, and an empty
		// support set gives USE_MAP_SETTINGS.
		return isGameTypeSupported(CGameType.MELEE) ? CGameType.MELEE : CGameType.USE_MAP_SETTINGS;
	}

	/** The game speed handle the script set, or null. */
	public Object getGameSpeed() {
		return this.gameSpeed;
	}

	public void setGameSpeed(final Object gameSpeed) {
		this.gameSpeed = gameSpeed;
	}

	/** The resource density handle the script set, or null. */
	public Object getResourceDensity() {
		return this.resourceDensity;
	}

	public void setResourceDensity(final Object resourceDensity) {
		this.resourceDensity = resourceDensity;
	}

	/** The creature density handle the script set, or null. */
	public Object getCreatureDensity() {
		return this.creatureDensity;
	}

	public void setCreatureDensity(final Object creatureDensity) {
		this.creatureDensity = creatureDensity;
	}

	public CMapDifficulty getGameDifficulty() {
		return this.gameDifficulty;
	}

	public void setGameDifficulty(final CMapDifficulty gameDifficulty) {
		this.gameDifficulty = gameDifficulty;
	}

	public boolean isMapFlagSet(final CMapFlag flag) {
		return this.mapFlags.contains(flag);
	}

	public void setMapFlag(final CMapFlag flag, final boolean value) {
		if (value) {
			this.mapFlags.add(flag);
		}
		else {
			this.mapFlags.remove(flag);
		}
	}

	public CMapPlacement getPlacement() {
		return this.placement;
	}

	public void setPlacement(final CMapPlacement placement) {
		this.placement = placement;
	}
}
