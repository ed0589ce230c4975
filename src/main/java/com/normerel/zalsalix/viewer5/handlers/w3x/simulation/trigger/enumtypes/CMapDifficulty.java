/*
 * The difficulty levels, with VALUES caching values() so that a stored or script index maps back
 * to its level.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The game difficulty, in the scripts' order. Saves and campaign progress store the ordinal.
 */
public enum CMapDifficulty {
	EASY,
	NORMAL,
	HARD,
	INSANE;

	/**
	 * Because the ordinal is stored, reordering or inserting constants changes what existing saves
	 * read back.
	 */
	public static final CMapDifficulty[] VALUES = values();
}
