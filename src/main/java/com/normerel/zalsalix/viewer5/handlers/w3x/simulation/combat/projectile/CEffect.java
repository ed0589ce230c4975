package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * Something in flight or under way that the simulation moves on each step until it is done, such as
 * a missile.
 */
public interface CEffect {
	/**
	 * One step.
	 *
	 * @return true once the effect is done and leaves the game
	 */
	boolean update(CSimulation game);
}
