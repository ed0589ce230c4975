/*
 * reset sets the answer to false, the check's callback sets it, and isOk then reads it; a check
 * that calls nothing leaves it false.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.zalsalix.util.War3ID;

/**
 * Keeps only whether the ability can be used.
 */
public class BooleanAbilityActivationReceiver implements AbilityActivationReceiver {
	/** The one receiver that the interface reuses for its checks; reset it before each. */
	public static final BooleanAbilityActivationReceiver INSTANCE = new BooleanAbilityActivationReceiver();

	private boolean ok;

	public BooleanAbilityActivationReceiver reset() {
		this.ok = false;
		return this;
	}

	public boolean isOk() {
		return this.ok;
	}

	@Override
	public void useOk() {
		// The only call that makes isOk true; both failures set it to false.
		this.ok = true;
	}

	@Override
	public void activationCheckFailed(final String commandStringErrorKey) {
		this.ok = false;
	}

	@Override
	public void missingRequirement(final War3ID requirement, final int requiredLevel) {
		this.ok = false;
	}
}
