/*
 * Links the shared repair ability to the plain repair behavior. createBehavior passes both the
 * unit and this ability to CBehaviorRepair, so the behavior can reach the ability that made it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorRepair;

/**
 * Plain repair: it gives back life, and helps no construction along.
 */
public class CAbilityRepair extends AbstractCAbilityRepair {

	public CAbilityRepair(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	protected AbstractCBehaviorRepair createBehavior(final CUnit unit) {
		// Passing this hands the behavior the ability it works for.
		return new CBehaviorRepair(unit, this);
	}
}
