/*
 * A single visitor that picks the unit out of a target. It returns the unit itself when the target
 * is one and null for a point, a destructable or an item.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * The target if it is a unit, else null.
 */
public final class AbilityTargetUnitVisitor implements AbilityTargetVisitor<CUnit> {
	public static final AbilityTargetUnitVisitor INSTANCE = new AbilityTargetUnitVisitor();

	private AbilityTargetUnitVisitor() {
	}

	@Override
	public CUnit accept(final AbilityPointTarget target) {
		return null;
	}

	@Override
	public CUnit accept(final CUnit target) {
		return target;
	}

	@Override
	public CUnit accept(final CDestructable target) {
		return null;
	}

	@Override
	public CUnit accept(final CItem target) {
		return null;
	}
}
