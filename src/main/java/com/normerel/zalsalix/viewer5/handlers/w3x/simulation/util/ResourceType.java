/*
 * VALUES gives them by ordinal: GOLD is 0, LUMBER 1, FOOD 2 and MANA 3.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util;

/**
 * The things a player pays with, in the order their costs are shown.
 */
public enum ResourceType {
	GOLD,
	LUMBER,
	FOOD,
	MANA;

	public static final ResourceType[] VALUES = values();
}
