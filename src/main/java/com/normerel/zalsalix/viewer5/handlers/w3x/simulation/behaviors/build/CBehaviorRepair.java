/*
 * Plain repair behavior that only binds a unit to a CAbilityRepair and adds nothing to the
 * inherited repair logic.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build.CAbilityRepair;

public class CBehaviorRepair extends AbstractCBehaviorRepair {

	public CBehaviorRepair(final CUnit unit, final CAbilityRepair abilityRepair) {
		super(unit, abilityRepair);
	}

}
