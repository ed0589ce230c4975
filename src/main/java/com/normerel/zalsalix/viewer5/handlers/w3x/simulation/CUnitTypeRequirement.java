/*
 * Immutable pairing of a required War3ID with a level, read only through its two getters.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.War3ID;

public class CUnitTypeRequirement {
	private final War3ID requirement;
	private final int requiredLevel;

	/**
	 * Stores both values as given, with no check for a null ID or negative level.
	 */
	public CUnitTypeRequirement(final War3ID requirement, final int requiredLevel) {
		this.requirement = requirement;
		this.requiredLevel = requiredLevel;
	}

	public int getRequiredLevel() {
		return this.requiredLevel;
	}

	public War3ID getRequirement() {
		return this.requirement;
	}
}
