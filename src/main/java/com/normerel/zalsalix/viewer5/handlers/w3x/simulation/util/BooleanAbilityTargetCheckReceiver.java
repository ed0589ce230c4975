/*
 * Used as reset, then a target check that calls back, then isTargetable; any failure, or no call
 * at all, leaves it false. targetOk does not keep which target the ability chose.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

/**
 * Keeps only whether the target can be taken.
 */
public class BooleanAbilityTargetCheckReceiver<TARGET_TYPE> implements AbilityTargetCheckReceiver<TARGET_TYPE> {
	/** One receiver to share, for checks of widgets whose answer is read at once. */
	private static final BooleanAbilityTargetCheckReceiver<CWidget> INSTANCE = new BooleanAbilityTargetCheckReceiver<>();

	private boolean targetable;

	/**
	 * The shared instance is typed for widgets, so checks of other targets need their own
	 * instance.
	 */
	public static BooleanAbilityTargetCheckReceiver<CWidget> getInstance() {
		return INSTANCE;
	}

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
