/*
 * Links the shared repair ability to CBehaviorHumanRepair. createBehavior passes both the unit and
 * this ability, so the behavior can reach the ability that made it. No visit override appears
 * here, unlike the build classes.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorRepair;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorHumanRepair;

/**
 * Human repair, which also builds: the worker that placed a structure builds it by repairing it,
 * and other workers repairing it help to build it faster, for an extra cost.
 */
public class CAbilityHumanRepair extends AbstractCAbilityRepair {

	public CAbilityHumanRepair(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	protected AbstractCBehaviorRepair createBehavior(final CUnit unit) {
		// Passing this hands the behavior the ability it works for.
		return new CBehaviorHumanRepair(unit, this);
	}
}
