/*
 * Ties an ability alias to its built-in code and to its values at each level. It makes abilities
 * of the type and moves an ability to another level. Subclasses decide how an ability is made and
 * how a level is applied. The level data list, first level at index 0, is shared and may also
 * serve to find an item's stat bonus.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types;

import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.impl.CAbilityTypeItemStatBonusLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.Aliased;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;

/**
 * The kind of ability that one row of the ability data makes: its alias, the built-in code whose
 * behaviour it has, and its values at each level.
 */
public abstract class CAbilityType<TYPE_LEVEL_DATA extends CAbilityTypeLevelData> implements Aliased {
	private final War3ID alias;
	private final War3ID code;
	/**
	 * Index 0 holds level 1; the list is kept as given, not copied.
	 */
	private final List<TYPE_LEVEL_DATA> levelData;

	public CAbilityType(final War3ID alias, final War3ID code, final List<TYPE_LEVEL_DATA> levelData) {
		this.alias = alias;
		this.code = code;
		this.levelData = levelData;
	}

	@Override
	public War3ID getAlias() {
		return this.alias;
	}

	public War3ID getCode() {
		return this.code;
	}

	/**
	 * The values of each level, the first level first.
	 */
	public List<TYPE_LEVEL_DATA> getLevelData() {
		return this.levelData;
	}

	/** The attributes that an item's ability of this type adds, from its first level; null for another ability. */
	public CAbilityTypeItemStatBonusLevelData getItemStatBonus() {
		// Only the first level is checked: an empty list, or a first entry of another class, gives
		// null.
		return (!this.levelData.isEmpty() && (this.levelData.get(0) instanceof CAbilityTypeItemStatBonusLevelData))
				? (CAbilityTypeItemStatBonusLevelData) this.levelData.get(0)
				: null;
	}

	/**
	 * A new ability of this type at level 1.
	 */
	public abstract CAbility createAbility(int handleId);

	/** Whether setting an ability's level reads the fields that the script set on it again. */
	public boolean appliesScriptFields() {
		return false;
	}

	/**
	 * Gives an ability of this type, held by the unit, the values of another level.
	 */
	public abstract void setLevel(CSimulation game, CUnit unit, CLevelingAbility existingAbility, int level);

	/**
	 * Reads the values of one level of an ability type from its row.
	 */
	public interface LevelDataFactory<T> {
		/**
		 * Called once for each level number, from 1 up.
		 */
		T create(GameObject abilityEditorData, int level);
	}
}
