package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core;

/**
 * Names under which the ability builder's pieces leave values in a cast's local store for the
 * actions that they run.
 */
public final class ABLocalStoreKeys {
	/** The unit that an action runs for, one at a time, when a piece acts on several units. */
	public static final String ENUMUNIT = "_enumUnit";

	private ABLocalStoreKeys() {
	}
}
