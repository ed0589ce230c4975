package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * Told whether an ability can take an order at a target, and if not, why.
 */
public interface AbilityTargetCheckReceiver<TARGET_TYPE> {
	/**
	 * The order can be carried out at the target (which may be another one than asked, or null
	 * for an order without a target).
	 */
	void targetOk(TARGET_TYPE target);

	/**
	 * @param commandStringErrorKey the key of the message that tells the player why
	 */
	void targetCheckFailed(String commandStringErrorKey);

	/**
	 * The ability does not carry out orders of the id.
	 */
	void orderIdNotAccepted();
}
