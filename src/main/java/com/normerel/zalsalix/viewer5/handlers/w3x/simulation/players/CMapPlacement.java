/*
 * Lists the ways start locations are assigned; VALUES maps an ordinal back to its constant.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * How the players' start locations are chosen, in the scripts' order.
 */
public enum CMapPlacement {
	RANDOM,
	FIXED,
	USE_MAP_SETTINGS,
	TEAMS_TOGETHER;

	public static final CMapPlacement[] VALUES = values();
}
