/*
 * Declares what any gold mine gives its users. Its gold can be read, set outright or drawn down
 * through takeGold. It also reports how long a worker stays inside, how many fit, and how many are
 * inside now.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;

/**
 * What makes a unit a gold mine that workers go into: the gold left in it, how long a worker
 * stays inside, and how many may be inside at once.
 */
public interface CAbilityGoldMinable extends CAbility {
	int getGold();

	void setGold(int gold);

	/** How long, in seconds, a worker stays inside for one load. */
	float getMiningDuration();

	/** How many workers may be inside at once. */
	int getMiningCapacity();

	/** How many workers are inside now. */
	int getActiveMinerCount();

	/**
	 * Takes up to the amount out of the mine and gives what it took; the mine collapses once it
	 * is empty.
	 */
	int takeGold(CSimulation game, int amount);
}
