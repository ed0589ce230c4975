/*
 * Follows the same order of reset, check and read as the widget receiver. reset clears the point,
 * targetOk keeps the point the ability chose, and either failure clears it, so a null from
 * getTarget means the order cannot go there.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;

/**
 * Keeps the point that an ability takes an order at, which may be another one than asked; null
 * when the point cannot be taken.
 */
public class PointAbilityTargetCheckReceiver implements AbilityTargetCheckReceiver<AbilityPointTarget> {
	/** The one receiver that the interface reuses for its checks; reset it before each. */
	public static final PointAbilityTargetCheckReceiver INSTANCE = new PointAbilityTargetCheckReceiver();

	private AbilityPointTarget target;

	public PointAbilityTargetCheckReceiver reset() {
		// Without this, a check that calls nothing would leave the previous point in place.
		this.target = null;
		return this;
	}

	public AbilityPointTarget getTarget() {
		return this.target;
	}

	@Override
	public void targetOk(final AbilityPointTarget target) {
		this.target = target;
	}

	@Override
	public void targetCheckFailed(final String commandStringErrorKey) {
		this.target = null;
	}

	@Override
	public void orderIdNotAccepted() {
		this.target = null;
	}
}
