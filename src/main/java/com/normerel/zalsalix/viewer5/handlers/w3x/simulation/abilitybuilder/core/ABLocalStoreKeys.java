/*
 * Holds the shared key strings, so a piece that writes a value and the actions that read it use
 * the same name.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.core;

/**
 * Names under which the ability builder's pieces leave values in a cast's local store for the
 * actions that they run.
 */
public final class ABLocalStoreKeys {
	/** The unit that an action runs for, one at a time, when a piece acts on several units. */
	public static final String ENUMUNIT = "_enumUnit";
	/** The ability whose actions run. */
	public static final String ABILITY = "_ability";
	/** What the cast aims at: a unit, another widget or a point; the caster for a cast without one. */
	public static final String TARGET = "_target";

	/**
	 * Private, so the class is used only for its constants.
	 */
	private ABLocalStoreKeys() {
	}
}
