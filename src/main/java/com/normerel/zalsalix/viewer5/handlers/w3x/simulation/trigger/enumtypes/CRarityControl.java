/*
 * Scripts pass these as integers, and VALUES turns an integer back into its constant by ordinal.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * How often a unit plays its rare idle animation, in the scripts' order.
 */
public enum CRarityControl {
	FREQUENT,
	RARE;

	public static final CRarityControl[] VALUES = values();
}
