/*
 * Turns a parsed definition into ability types. Level data is read from the ability's row one
 * level at a time. Every type it creates gets the same parsed definition, so all abilities made
 * from this code share one definition object.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.definitions;

import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;

/**
 * The definition of a code that the ability builder gives its behaviour: the rows of the code make
 * types whose abilities follow the builder's definition.
 */
public class CAbilityTypeDefinitionAbilityBuilder
		extends AbstractCAbilityTypeDefinition<CAbilityTypeAbilityBuilderLevelData> {
	/**
	 * One instance shared by every type this definition makes, passed on by reference.
	 */
	private final AbilityBuilderParser config;

	public CAbilityTypeDefinitionAbilityBuilder(final AbilityBuilderParser config) {
		this.config = config;
	}

	@Override
	public CAbilityTypeAbilityBuilderLevelData createLevelData(final GameObject abilityEditorData, final int level) {
		// Reads the row's values for this one level only.
		return new CAbilityTypeAbilityBuilderLevelData(abilityEditorData, level);
	}

	@Override
	protected CAbilityType<CAbilityTypeAbilityBuilderLevelData> innerCreateAbilityType(final War3ID alias,
			final War3ID code, final GameObject abilityEditorData,
			final List<CAbilityTypeAbilityBuilderLevelData> levelData) {
		return new CAbilityTypeAbilityBuilder(alias, code, levelData, abilityEditorData, this.config);
	}
}
