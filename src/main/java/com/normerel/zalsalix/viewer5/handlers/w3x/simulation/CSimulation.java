package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CAbilityData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CItemData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data.CUnitData;

/**
 * The game: its rules and object data, and the units and items on the map.
 */
public class CSimulation {
	private final CUnitData unitData;
	private final CAbilityData abilityData;
	private final CItemData itemData;
	private final CGameplayConstants gameplayConstants;
	private final List<CUnit> units = new ArrayList<>();
	private final List<CItem> items = new ArrayList<>();

	/**
	 * @param miscData the [Misc] section of the misc data, which holds the gameplay constants
	 */
	public CSimulation(final ObjectData unitData, final ObjectData abilityData, final ObjectData itemData,
			final GameObject miscData) {
		this.unitData = new CUnitData(unitData, abilityData);
		this.abilityData = new CAbilityData(abilityData);
		this.itemData = new CItemData(itemData);
		this.gameplayConstants = new CGameplayConstants(miscData);
	}

	public CAbilityData getAbilityData() {
		return this.abilityData;
	}

	public CGameplayConstants getGameplayConstants() {
		return this.gameplayConstants;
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
