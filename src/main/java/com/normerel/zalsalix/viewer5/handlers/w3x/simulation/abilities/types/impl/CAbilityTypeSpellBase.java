/*
 * The type of a row-driven spell. createAbility makes the spell through the constructor and
 * populates level 1 from the raw row. setLevel populates the spell again for the new level, first
 * laying the script's fields over the row when the spell is an AbstractCAbility. Only after that
 * does it call the spell's own setLevel, so the spell's values already match the new level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.impl;

import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.ScriptFieldOverlay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityTypeLevelData;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.CAbilityTypeDefinitionSpellBase;

/**
 * The type of a spell: a spell of the type reads its values at each level from the type's row, with
 * the fields that the script has set on it laid over the row.
 */
public class CAbilityTypeSpellBase extends CAbilityType<CAbilityTypeLevelData> {
	/**
	 * The row itself, read again on every level change.
	 */
	private final GameObject abilityEditorData;
	private final CAbilityTypeDefinitionSpellBase.AbilityConstructor constructor;

	public CAbilityTypeSpellBase(final War3ID alias, final War3ID code, final List<CAbilityTypeLevelData> levelData,
			final GameObject abilityEditorData, final CAbilityTypeDefinitionSpellBase.AbilityConstructor constructor) {
		super(alias, code, levelData);
		this.abilityEditorData = abilityEditorData;
		this.constructor = constructor;
	}

	@Override
	public CAbilitySpell createAbility(final int handleId) {
		final CAbilitySpell spell = this.constructor.create(handleId, getAlias());
		// A new spell reads level 1 from the row alone, with no script overlay.
		spell.populate(this.abilityEditorData, 1);
		return spell;
	}

	/** Its level's values are read again with the script's fields laid over the row. */
	@Override
	public boolean appliesScriptFields() {
		return true;
	}

	@Override
	public void setLevel(final CSimulation game, final CUnit unit, final CLevelingAbility existingAbility,
			final int level) {
		// Holds only for a CAbilitySpell; any other ability passed in fails here with a
		// ClassCastException.
		final CAbilitySpell spell = (CAbilitySpell) existingAbility;
		// Only an AbstractCAbility can carry script fields, so any other spell reads the plain
		// row.
		final GameObject data = (spell instanceof AbstractCAbility)
				? ScriptFieldOverlay.of((AbstractCAbility) spell, this.abilityEditorData)
				: this.abilityEditorData;
		spell.populate(data, level);
		// Runs after populate, so the level change works on the new level's values.
		spell.setLevel(game, unit, level);
	}
}
