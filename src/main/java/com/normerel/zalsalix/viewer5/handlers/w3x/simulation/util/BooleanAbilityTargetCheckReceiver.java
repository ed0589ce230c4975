package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * Keeps only whether the target can be taken.
 */
public class BooleanAbilityTargetCheckReceiver<TARGET_TYPE> implements AbilityTargetCheckReceiver<TARGET_TYPE> {
	private boolean targetable;

	public BooleanAbilityTargetCheckReceiver<TARGET_TYPE> reset() {
		this.targetable = false;
		return this;
	}

	public boolean isTargetable() {
		return this.targetable;
	}

	@Override
	public void targetOk(final TARGET_TYPE target) {
		this.targetable = true;
	}

	@Override
	public void targetCheckFailed(final String commandStringErrorKey) {
		this.targetable = false;
	}

	@Override
	public void orderIdNotAccepted() {
		this.targetable = false;
	}
}
