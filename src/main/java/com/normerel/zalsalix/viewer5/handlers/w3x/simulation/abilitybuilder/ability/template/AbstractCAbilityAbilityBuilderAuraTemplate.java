/*
 * Passes handle id, code and alias to the aliased-ability base and adds nothing of its own, so
 * subclasses supply all behavior.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability.template;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;

/**
 * What the ability builder's aura templates share: an aura made from a template rather than from an
 * aura ability's code, which a script turns off and on as it does the other auras. The template
 * builder that makes them is not in the game yet, so no ability is one.
 */
public abstract class AbstractCAbilityAbilityBuilderAuraTemplate extends AbstractGenericAliasedAbility {
	/**
	 * Protected, so only subclasses construct it.
	 */
	protected AbstractCAbilityAbilityBuilderAuraTemplate(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}
}
