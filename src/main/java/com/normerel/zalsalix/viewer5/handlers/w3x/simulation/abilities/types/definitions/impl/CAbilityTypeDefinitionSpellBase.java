/*
 * Makes spell types whose level data entries are empty and only set the level count. The spell
 * reads its real values straight from the row. innerCreateAbilityType hands the row and the
 * registered constructor to CAbilityTypeSpellBase, which uses them to make and populate each
 * spell.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl;

import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.impl.CAbilityTypeSpellBase;

/**
 * The definition of a spell's code: the spell reads its values from the row itself, so the type
 * keeps the row, and makes each ability with the constructor that the code is registered with.
 */
public class CAbilityTypeDefinitionSpellBase extends AbstractCAbilityTypeDefinition<CAbilityTypeLevelData> {
	/**
	 * Makes a bare spell of this code; the type populates it afterwards.
	 */
	private final AbilityConstructor constructor;

	public CAbilityTypeDefinitionSpellBase(final AbilityConstructor constructor) {
		this.constructor = constructor;
	}

	@Override
	public CAbilityTypeLevelData createLevelData(final GameObject abilityEditorData, final int level) {
		// Empty, but one is made for each level, so the list's size still gives the level count.
		return new CAbilityTypeLevelData();
	}

	@Override
	protected CAbilityType<CAbilityTypeLevelData> innerCreateAbilityType(final War3ID alias, final War3ID code,
			final GameObject abilityEditorData, final List<CAbilityTypeLevelData> levelData) {
		return new CAbilityTypeSpellBase(alias, code, levelData, abilityEditorData, this.constructor);
	}

	/**
	 * Makes a spell of one code with its handle and alias.
	 */
	public interface AbilityConstructor {
		CAbilitySpell create(int handleId, War3ID alias);
	}
}
