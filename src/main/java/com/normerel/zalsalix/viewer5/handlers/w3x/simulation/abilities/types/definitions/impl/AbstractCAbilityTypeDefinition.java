/*
 * Builds an ability type from a row of ability data. createAbilityType reads the level count and
 * makes one level data entry per level through the subclass's createLevelData. It then reads the
 * built-in code and passes everything to innerCreateAbilityType. The static helpers read per-level
 * id lists from the row, where the field name gets the level number appended and blank entries
 * count as absent.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeLevelData;

/**
 * Reads the levels of a row (its levels field, at least one) into level data, and makes the type
 * from them.
 */
public abstract class AbstractCAbilityTypeDefinition<TYPE_LEVEL_DATA extends CAbilityTypeLevelData>
		implements CAbilityTypeDefinition {

	@Override
	public CAbilityType<?> createAbilityType(final War3ID alias, final GameObject abilityEditorData) {
		// A missing or 0 levels field still gives one level; levels = 3 gives entries for levels
		// 1, 2 and 3 at indexes 0 to 2.
		final int levels = Math.max(1, abilityEditorData.getFieldAsInteger("levels", 0));
		// The subclass's createLevelData, taken as a LevelDataFactory.
		final CAbilityType.LevelDataFactory<TYPE_LEVEL_DATA> factory = this::createLevelData;
		final List<TYPE_LEVEL_DATA> levelData = new ArrayList<>();
		for (int level = 1; level <= levels; level++) {
			levelData.add(factory.create(abilityEditorData, level));
		}
		// Read from the row's code field, not passed in, so the row alone decides which built-in
		// behaviour the type gets.
		final War3ID code = War3ID.fromFieldValue(abilityEditorData.getFieldAsString("code", 0));
		return innerCreateAbilityType(alias, code, abilityEditorData, levelData);
	}

	public abstract TYPE_LEVEL_DATA createLevelData(GameObject abilityEditorData, int level);

	protected abstract CAbilityType<TYPE_LEVEL_DATA> innerCreateAbilityType(War3ID alias, War3ID code,
			GameObject abilityEditorData, List<TYPE_LEVEL_DATA> levelData);

	/**
	 * The first buff of the level (BuffID, a list), or {@link War3ID#NONE}.
	 */
	public static War3ID getBuffId(final GameObject abilityEditorData, final int level) {
		return getBuffId(abilityEditorData, level, 0);
	}

	/**
	 * The buff at the index of the level's BuffID list, or {@link War3ID#NONE}.
	 */
	public static War3ID getBuffId(final GameObject abilityEditorData, final int level, final int index) {
		// The field name carries the level number: for level 2 this reads BuffID2.
		return listedId(abilityEditorData, "BuffID" + level, index);
	}

	/**
	 * The first effect of the level (EfctID), or {@link War3ID#NONE}.
	 */
	public static War3ID getEffectId(final GameObject abilityEditorData, final int level) {
		return listedId(abilityEditorData, "EfctID" + level, 0);
	}

	/**
	 * The name of the ability's first lightning (LightArt, the same at every level), or null.
	 */
	public static String getLightningName(final GameObject abilityEditorData, final int level) {
		// The level is not used: every level reads the same LightArt list.
		final List<String> names = abilityEditorData.getFieldAsList("LightArt");
		// A blank first entry counts as no lightning; entries are trimmed before use.
		return names.isEmpty() || names.get(0).trim().isEmpty() ? null : names.get(0).trim();
	}

	/**
	 * The ability's first lightning (LightArt) as an id, or {@link War3ID#NONE}.
	 */
	public static War3ID getLightningId(final GameObject abilityEditorData, final int level) {
		return listedId(abilityEditorData, "LightArt", 0);
	}

	private static War3ID listedId(final GameObject abilityEditorData, final String field, final int index) {
		final List<String> ids = abilityEditorData.getFieldAsList(field);
		// An index past the end of the list, or a blank entry, gives NONE rather than an error.
		if ((index < ids.size()) && !ids.get(index).trim().isEmpty()) {
			return War3ID.fromFieldValue(ids.get(index).trim());
		}
		return War3ID.NONE;
	}
}
