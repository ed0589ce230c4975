/*
 * The ability check calls one of these methods to report its answer, and each receiver keeps as
 * much of it as its caller needs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

import com.normerel.zalsalix.util.War3ID;

/**
 * Told whether an ability can be used now, and if not, why.
 */
public interface AbilityActivationReceiver {
	void useOk();

	/**
	 * @param commandStringErrorKey the key of the message that tells the player why
	 */
	void activationCheckFailed(String commandStringErrorKey);

	/**
	 * The player lacks the requirement (a unit type or research) at the level.
	 */
	void missingRequirement(War3ID requirement, int requiredLevel);
}
