package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CItemData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandLog;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManagerEntry;

/**
 * The game: its rules and object data, its players, and the units and items on the map.
 */
public class CSimulation {
	private final CUnitData unitData;
	private final CItemData itemData;
	private final CGameplayConstants gameplayConstants;
	private final List<CUnit> units = new ArrayList<>();
	private final List<CItem> items = new ArrayList<>();
	private final List<CPlayer> players = new ArrayList<>();
	private final CPlayerCommandLog playerCommandLog = new CPlayerCommandLog();

	/**
	 * A game whose player slots are all as a new map config leaves them.
	 *
	 * @param miscData the [Misc] section of the misc data, which holds the gameplay constants
	 */
	public CSimulation(final ObjectData unitData, final ObjectData abilityData, final ObjectData itemData,
			final GameObject miscData) {
		this(new War3MapConfig(ZalsalixConstants.MAX_PLAYERS), unitData, abilityData, itemData, miscData);
	}

	/**
	 * @param config   the map config, one player of the game for each of its slots
	 * @param miscData the [Misc] section of the misc data, which holds the gameplay constants
	 */
	public CSimulation(final War3MapConfig config, final ObjectData unitData, final ObjectData abilityData,
			final ObjectData itemData, final GameObject miscData) {
		this.unitData = new CUnitData(unitData, abilityData);
		this.itemData = new CItemData(itemData);
		this.gameplayConstants = new CGameplayConstants(miscData);
		for (int i = 0; i < config.getMaxPlayers(); i++) {
			final CBasePlayer configPlayer = config.getPlayer(i);
			this.players.add(new CPlayer(chosenRace(ZalsalixConstants.RACE_MANAGER, configPlayer), configPlayer));
		}
	}

	/**
	 * The first race, in the race manager's order, whose preference the slot has set; null when it
	 * asks for none of them, as for a random race.
	 */
	private static CRace chosenRace(final CRaceManager raceManager, final CBasePlayer configPlayer) {
		final int preferences = configPlayer.getRacePreferences().getBitFlags();
		for (int i = 0; i < raceManager.getEntryCount(); i++) {
			final CRaceManagerEntry entry = raceManager.get(i);
			if ((preferences & entry.getRacePrefId()) != 0) {
				return entry.getRace();
			}
		}
		return null;
	}

	public CGameplayConstants getGameplayConstants() {
		return this.gameplayConstants;
	}

	public List<CPlayer> getPlayers() {
		return this.players;
	}

	public CPlayer getPlayer(final int index) {
		return this.players.get(index);
	}

	/** Every command that the players gave in this game, in order, for replays and checks. */
	public CPlayerCommandLog getPlayerCommandLog() {
		return this.playerCommandLog;
	}

	/** The neutral players take the last four slots: aggressive, victim, extra and passive. */
	public boolean isNeutralPlayer(final int playerIndex) {
		return playerIndex >= (ZalsalixConstants.MAX_PLAYERS - 4);
	}

	/** The creeps' player, the first of the four neutral slots. */
	public boolean isNeutralAggressive(final int playerIndex) {
		return playerIndex == (ZalsalixConstants.MAX_PLAYERS - 4);
	}

	public boolean isNeutralPassive(final int playerIndex) {
		return playerIndex == (ZalsalixConstants.MAX_PLAYERS - 1);
	}

	public List<CUnit> getUnits() {
		return this.units;
	}

	public List<CItem> getItems() {
		return this.items;
	}

	/**
	 * Makes a unit of the type for the player and puts it in the game; null when the type is
	 * unknown.
	 */
	public CUnit createUnitSimple(final War3ID typeId, final int playerIndex, final float x, final float y,
			final float facing) {
		final CUnit unit = this.unitData.create(this, playerIndex, typeId, x, y, facing);
		if (unit != null) {
			this.units.add(unit);
		}
		return unit;
	}

	/**
	 * Makes an item of the type on the ground at x, y; null when the type is unknown.
	 */
	public CItem createItem(final War3ID typeId, final float x, final float y) {
		final CItem item = this.itemData.create(typeId, x, y);
		if (item != null) {
			this.items.add(item);
		}
		return item;
	}

	public void removeItem(final CItem item) {
		this.items.remove(item);
	}
}
