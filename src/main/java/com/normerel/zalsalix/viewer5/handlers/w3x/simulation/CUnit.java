package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;

/**
 * A unit of a player: its type, position, life and mana, and the abilities it holds.
 */
public class CUnit extends CWidget {
	private final War3ID typeId;
	final CUnitType unitType;
	private final int playerIndex;
	private final float facing;
	final CUnitStatsState stats = new CUnitStatsState();
	final CUnitVisibilityState visibility = new CUnitVisibilityState();
	private final List<CAbility> abilities = new ArrayList<>();
	private CAbilityHero heroData;
	private CAbilityInventory inventoryData;

	public CUnit(final War3ID typeId, final float x, final float y, final float facing, final int playerIndex,
			final CUnitType unitType) {
		super(x, y, unitType.getMaxLife());
		this.typeId = typeId;
		this.unitType = unitType;
		this.playerIndex = playerIndex;
		this.facing = facing;
		this.stats.maximumLife = unitType.getMaxLife();
		this.stats.maximumMana = unitType.getMaxMana();
		this.stats.mana = unitType.getManaInitial();
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	public CUnitType getUnitType() {
		return this.unitType;
	}

	public int getPlayerIndex() {
		return this.playerIndex;
	}

	public float getFacing() {
		return this.facing;
	}

	public int getMaximumLife() {
		return this.stats.maximumLife;
	}

	/**
	 * Changing the maximum keeps the share of life that the unit has.
	 */
	public void setMaximumLife(final int maximumLife) {
		final int previous = this.stats.maximumLife;
		this.stats.maximumLife = maximumLife;
		if (previous > 0) {
			this.life = (this.life * maximumLife) / previous;
		}
	}

	public void setMana(final float mana) {
		this.stats.mana = mana;
	}

	public int getMaximumMana() {
		return this.stats.maximumMana;
	}

	/**
	 * Changing the maximum keeps the share of mana that the unit has.
	 */
	public void setMaximumMana(final int maximumMana) {
		final int previous = this.stats.maximumMana;
		this.stats.maximumMana = maximumMana;
		if (previous > 0) {
			this.stats.mana = (this.stats.mana * maximumMana) / previous;
		}
	}

	public CAbilityHero getHeroData() {
		return this.heroData;
	}

	public CAbilityInventory getInventoryData() {
		return this.inventoryData;
	}

	public List<CAbility> getAbilities() {
		return this.abilities;
	}

	public void add(final CSimulation simulation, final CAbility ability) {
		this.abilities.add(ability);
		if ((ability instanceof CAbilityHero) && (this.heroData == null)) {
			this.heroData = (CAbilityHero) ability;
		}
		if ((ability instanceof CAbilityInventory) && (this.inventoryData == null)) {
			this.inventoryData = (CAbilityInventory) ability;
		}
		ability.onAdd(simulation, this);
	}

	/**
	 * Takes the ability off the unit; nothing happens when the unit does not hold it.
	 */
	public void remove(final CSimulation simulation, final CAbility ability) {
		if (!this.abilities.remove(ability)) {
			return;
		}
		if (this.heroData == ability) {
			this.heroData = null;
		}
		if (this.inventoryData == ability) {
			this.inventoryData = null;
		}
		ability.onRemove(simulation, this);
	}

	/**
	 * One more source lets the unit see as far at night as by day.
	 */
	public void addUltravision() {
		this.visibility.ultravisionSources++;
	}

	public void removeUltravision() {
		this.visibility.ultravisionSources--;
	}
}
