package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.Aliased;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * An ability held by a unit. It names the row of the ability data that it was made from (its
 * alias) and the built-in ability whose behaviour it has (its code).
 */
public interface CAbility extends Aliased {
	int getHandleId();

	War3ID getCode();

	/**
	 * Called once when the ability is added to the unit.
	 */
	void onAdd(CSimulation game, CUnit unit);

	/**
	 * Called once when the ability is taken off the unit.
	 */
	void onRemove(CSimulation game, CUnit unit);

	/**
	 * Called each step of the game while the unit holds the ability.
	 */
	void onTick(CSimulation game, CUnit unit);

	/**
	 * Called when the unit holding the ability dies.
	 */
	void onDeath(CSimulation game, CUnit unit);

	CAbilityCategory getAbilityCategory();

	/**
	 * Whether any reason to disable the ability holds.
	 */
	boolean isDisabled();

	/**
	 * Sets or clears one reason to disable the ability.
	 */
	void setDisabled(boolean disabled, CAbilityDisableType type);

	boolean isIconShowing();

	void setIconShowing(boolean iconShowing);
}
