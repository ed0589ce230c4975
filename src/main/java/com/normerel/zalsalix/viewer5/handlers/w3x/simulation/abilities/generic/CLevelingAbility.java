/*
 * A type for abilities that can report and change their level. CBuff and the generic ability
 * classes build on it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;

/**
 * An ability with levels, such as a hero skill.
 */
public interface CLevelingAbility extends CAbility {
	int getLevel();

	/**
	 * Passing the game and the unit lets an implementation react to the new level as well as store
	 * it.
	 */
	void setLevel(CSimulation game, CUnit unit, int level);
}
