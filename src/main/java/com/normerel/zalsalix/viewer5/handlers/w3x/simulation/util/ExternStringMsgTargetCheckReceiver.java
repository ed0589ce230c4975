/*
 * getInstance hands out the one instance under any target type by an unchecked cast, and reset
 * clears both fields before a check. After the check, success sets the target and leaves the key
 * null, a refusal sets the key with a null target, and an order that is not accepted leaves both
 * null.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * Keeps the target that an ability takes an order at, or, when it refuses, the key of the message
 * that tells the player why (null when the ability does not take the order at all).
 */
public class ExternStringMsgTargetCheckReceiver<TARGET_TYPE> implements AbilityTargetCheckReceiver<TARGET_TYPE> {
	private static final ExternStringMsgTargetCheckReceiver<?> INSTANCE = new ExternStringMsgTargetCheckReceiver<>();

	/**
	 * The one receiver that the interface reuses for its checks; reset it before each.
	 */
	@SuppressWarnings("unchecked")
	public static <T> ExternStringMsgTargetCheckReceiver<T> getInstance() {
		return (ExternStringMsgTargetCheckReceiver<T>) INSTANCE;
	}

	private TARGET_TYPE target;
	private String externStringKey;

	public ExternStringMsgTargetCheckReceiver<TARGET_TYPE> reset() {
		this.target = null;
		this.externStringKey = null;
		return this;
	}

	public TARGET_TYPE getTarget() {
		return this.target;
	}

	public String getExternStringKey() {
		return this.externStringKey;
	}

	@Override
	public void targetOk(final TARGET_TYPE target) {
		this.target = target;
	}

	@Override
	public void targetCheckFailed(final String commandStringErrorKey) {
		this.target = null;
		this.externStringKey = commandStringErrorKey;
	}

	@Override
	public void orderIdNotAccepted() {
		// The key stays as it was, which is null after reset.
		this.target = null;
	}
}
