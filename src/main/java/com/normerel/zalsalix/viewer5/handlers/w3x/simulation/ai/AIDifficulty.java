/*
 * Three computer-player skill levels; VALUES holds values() once, so lookups by ordinal do not
 * copy the array on each call.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai;

/**
 * The skill of a computer player, in the scripts' order.
 */
public enum AIDifficulty {
	NEWBIE,
	NORMAL,
	INSANE;

	public static final AIDifficulty[] VALUES = values();
}
