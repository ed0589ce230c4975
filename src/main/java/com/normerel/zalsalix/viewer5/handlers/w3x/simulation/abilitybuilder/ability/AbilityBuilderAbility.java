/*
 * The contract for an ability driven by the ability builder. It exposes the current level's area,
 * cast range and cooldown. It starts, reads and resets the cooldown on the unit. It can replace
 * the per-level values, after which refreshSpellFields copies the current level's values into the
 * ability.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.ability;

import java.util.List;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.types.impl.CAbilityTypeAbilityBuilderLevelData;

/**
 * An ability made by the ability builder: a definition's lists of actions, run when the ability
 * is added, removed, leveled or cast, over the values of the ability's row at its level.
 */
public interface AbilityBuilderAbility extends CLevelingAbility {
	/**
	 * The area of the current level.
	 */
	float getArea();

	/**
	 * The cast range of the current level.
	 */
	float getCastRange();

	/** The cooldown of the current level, in seconds. */
	float getCooldown();

	/**
	 * Steps left on this ability's cooldown for the unit, not seconds.
	 */
	int getCooldownRemainingTicks(CSimulation game, CUnit unit);

	/** Starts the cooldown of the current level on the unit. */
	void startCooldown(CSimulation game, CUnit unit);

	/** Ends the ability's cooldown on the unit at once. */
	void resetCooldown(CSimulation game, CUnit unit);

	/** The values of each level, the first level first, which the ability reads from now on. */
	void setLevelData(List<CAbilityTypeAbilityBuilderLevelData> levelData);

	/** Takes the values of the current level into what the ability shows and checks. */
	void refreshSpellFields(CSimulation game, CUnit unit);
}
