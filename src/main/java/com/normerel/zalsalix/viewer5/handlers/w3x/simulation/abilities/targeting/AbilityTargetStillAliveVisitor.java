/*
 * A single visitor that answers whether an order's target can still be acted on. A point always
 * answers TRUE, and each widget answers whether it is alive.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

/**
 * Whether a target may still be acted on: a widget while it lives, a point always.
 */
public final class AbilityTargetStillAliveVisitor implements AbilityTargetVisitor<Boolean> {
	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	public static final AbilityTargetStillAliveVisitor INSTANCE = new AbilityTargetStillAliveVisitor();

	private AbilityTargetStillAliveVisitor() {
	}

	@Override
	public Boolean accept(final AbilityPointTarget target) {
		return Boolean.TRUE;
	}

	@Override
	public Boolean accept(final CUnit target) {
		return !target.isDead();
	}

	@Override
	public Boolean accept(final CDestructable target) {
		return !target.isDead();
	}

	@Override
	public Boolean accept(final CItem target) {
		return !target.isDead();
	}
}
