/*
 * Lists who may control a player slot; VALUES maps an ordinal back to its constant.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * Who controls a player slot, in the scripts' order.
 */
public enum CMapControl {
	USER,
	COMPUTER,
	RESCUABLE,
	NEUTRAL,
	CREEP,
	NONE;

	public static final CMapControl[] VALUES = values();
}
