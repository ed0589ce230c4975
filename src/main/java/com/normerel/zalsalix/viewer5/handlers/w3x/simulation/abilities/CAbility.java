package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * An ability held by a unit.
 */
public interface CAbility {
	/**
	 * Called once when the ability is added to the unit.
	 */
	void onAdd(CSimulation game, CUnit unit);
}
