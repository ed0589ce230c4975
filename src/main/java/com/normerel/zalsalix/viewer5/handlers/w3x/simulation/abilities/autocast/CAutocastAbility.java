/*
 * Declares what an autocasting ability adds to a single-icon active one: its AutocastType, and
 * target checks for targets the unit picks by itself. Those checks answer through the same
 * receiver calls as the ordinary ones.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.autocast;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericSingleIconActiveAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * An ability that the unit may cast by itself once its autocast is switched on: how it picks its
 * moment and target, and whether a target found that way will do (an autocast spares a unit that
 * already has its buff).
 */
public interface CAutocastAbility extends GenericSingleIconActiveAbility {
	AutocastType getAutocastType();

	/**
	 * Unlike checkCanTarget, this takes no autoOrder flag.
	 */
	void checkCanAutoTarget(CSimulation game, CUnit unit, int playerIndex, int orderId, CWidget target,
			AbilityTargetCheckReceiver<CWidget> receiver);

	void checkCanAutoTargetNoTarget(CSimulation game, CUnit unit, int playerIndex, int orderId,
			AbilityTargetCheckReceiver<Void> receiver);
}
