/*
 * Game kinds, each carrying its script flag bit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The kinds of game a map supports; each id is the type's flag bit in the scripts.
 */
public enum CGameType {
	/**
	 * The ids are distinct powers of two, so several types combine into one integer with bitwise
	 * or and are tested with bitwise and.
	 */
	MELEE(1),
	FFA(2),
	USE_MAP_SETTINGS(4),
	BLIZ(8),
	ONE_ON_ONE(16),
	TWO_TEAM_PLAY(32),
	THREE_TEAM_PLAY(64),
	FOUR_TEAM_PLAY(128);

	public static final CGameType[] VALUES = values();

	private final int id;

	CGameType(final int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
}
