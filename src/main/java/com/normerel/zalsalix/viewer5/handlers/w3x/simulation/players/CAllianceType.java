/*
 * Lists the kinds of alliance that one player can grant another. VALUES holds them in declaration
 * order, so an ordinal indexes it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * What one player grants another, in the scripts' order.
 */
public enum CAllianceType {
	PASSIVE,
	HELP_REQUEST,
	HELP_RESPONSE,
	SHARED_XP,
	SHARED_SPELLS,
	SHARED_VISION,
	SHARED_CONTROL,
	SHARED_ADVANCED_CONTROL,
	RESCUABLE,
	SHARED_VISION_FORCED;

	public static final CAllianceType[] VALUES = values();
}
