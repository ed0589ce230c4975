/*
 * Exposes the read-only face of an ability: its identity, category, disabled and icon state, and
 * the checks an order runs before it starts. The check methods return nothing. Each answers
 * through its receiver by calling one result method, such as useOk, activationCheckFailed with a
 * reason key, targetOk, targetCheckFailed or orderIdNotAccepted, as the build and repair abilities
 * do. A target check may hand targetOk a different target than it was given; the build ability
 * passes back its point moved onto the structure grid.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.Aliased;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * What the user interface, the script and the checksum read of an ability: its handle, code and
 * alias, whether it is disabled or shows its icon, and whether an order could use it. Nothing here
 * changes the ability or the game.
 */
public interface CAbilityView extends Aliased {
	/**
	 * Passed to each ability's constructor as handleId, separately from the code and the alias.
	 */
	int getHandleId();

	/**
	 * This can equal the alias, because the blight ability passes its alias as both.
	 */
	War3ID getCode();

	/**
	 * The build and repair abilities report CORE here.
	 */
	CAbilityCategory getAbilityCategory();

	/**
	 * Whether any reason to disable the ability holds.
	 */
	boolean isDisabled();

	boolean isIconShowing();

	/**
	 * Whether only one of the selected units that have the ability takes an order of it at a
	 * target (a spell), rather than all of them.
	 */
	default boolean isUniqueCast() {
		// Abilities that don't override this keep the default, so every selected unit with the
		// ability takes the order.
		return false;
	}

	/** Whether the ability stays on a unit that changes type. */
	boolean isPermanent();

	/**
	 * Whether the unit can use the ability for the order now.
	 */
	void checkCanUse(CSimulation game, CUnit unit, int playerIndex, int orderId, boolean autoOrder,
			AbilityActivationReceiver receiver);

	/**
	 * Whether the ability carries out the order at the widget.
	 */
	void checkCanTarget(CSimulation game, CUnit unit, int playerIndex, int orderId, boolean autoOrder,
			CWidget target, AbilityTargetCheckReceiver<CWidget> receiver);

	/**
	 * Whether the ability carries out the order at the point.
	 */
	void checkCanTarget(CSimulation game, CUnit unit, int playerIndex, int orderId, boolean autoOrder,
			AbilityPointTarget target, AbilityTargetCheckReceiver<AbilityPointTarget> receiver);

	/**
	 * Whether the ability carries out the order without a target.
	 */
	void checkCanTargetNoTarget(CSimulation game, CUnit unit, int playerIndex, int orderId, boolean autoOrder,
			AbilityTargetCheckReceiver<Void> receiver);
}
