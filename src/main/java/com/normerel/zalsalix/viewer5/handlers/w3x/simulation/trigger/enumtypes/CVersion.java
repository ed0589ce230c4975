/*
 * Comparing ordinals orders the versions: REIGN_OF_CHAOS is 0 and FROZEN_THRONE is 1, so the newer
 * one compares greater.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The game versions that scripts compare against, oldest first, in the scripts' order.
 */
public enum CVersion {
	REIGN_OF_CHAOS,
	FROZEN_THRONE;

	public static final CVersion[] VALUES = values();
}
