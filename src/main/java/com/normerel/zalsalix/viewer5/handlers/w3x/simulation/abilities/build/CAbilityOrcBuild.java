/*
 * Links the shared build ability to the orc build behavior. createBehavior gives the base class a
 * new CBehaviorOrcBuild for the unit, and visit passes this class to the visitor, so a visitor can
 * tell orc building apart from the other races'.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.build;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.AbstractCBehaviorBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.build.CBehaviorOrcBuild;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * Orc workers go inside the structure they build until it is done.
 */
public class CAbilityOrcBuild extends AbstractCAbilityBuild {

	public CAbilityOrcBuild(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	protected AbstractCBehaviorBuild createBehavior(final CUnit unit) {
		// CAbilityNagaBuild makes this same behavior type.
		return new CBehaviorOrcBuild(unit);
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
