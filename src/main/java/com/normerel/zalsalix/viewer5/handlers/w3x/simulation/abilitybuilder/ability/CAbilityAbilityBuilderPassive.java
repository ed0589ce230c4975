/*
 * Gives the ability builder a passive kind that adds nothing to the shared base beyond presenting
 * itself to visitors as a single-icon passive ability.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.List;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconPassiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.parser.AbilityBuilderParser;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;

/**
 * A passive ability of the ability builder: it takes no order, and works through what its
 * definition's actions set up on the unit when it is added (a listener, a buff).
 */
public class CAbilityAbilityBuilderPassive extends AbstractAbilityBuilderAbility
		implements GenericSingleIconPassiveAbility {
	public CAbilityAbilityBuilderPassive(final int handleId, final War3ID code, final War3ID alias,
			final AbilityBuilderParser config, final List<CAbilityTypeAbilityBuilderLevelData> levelData) {
		super(handleId, code, alias, config, levelData);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		// The cast selects the single-icon passive overload, which GetABAbilityByRawcodeVisitor
		// answers by comparing the alias.
		return visitor.accept((GenericSingleIconPassiveAbility) this);
	}
}
