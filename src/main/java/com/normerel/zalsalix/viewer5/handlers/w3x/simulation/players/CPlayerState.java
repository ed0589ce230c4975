/*
 * Gives each player state its script integer, kept as scriptId, and builds a reverse table from
 * integer to state when the class initialises.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

/**
 * The states of a player that scripts read and set. {@link #VALUES} is indexed by the script's
 * integer; the integers that scripts leave unused hold null.
 */
public enum CPlayerState {
	GAME_RESULT(0),
	RESOURCE_GOLD(1),
	RESOURCE_LUMBER(2),
	RESOURCE_HERO_TOKENS(3),
	RESOURCE_FOOD_CAP(4),
	RESOURCE_FOOD_USED(5),
	FOOD_CAP_CEILING(6),
	GIVES_BOUNTY(7),
	ALLIED_VICTORY(8),
	PLACED(9),
	OBSERVER_ON_DEATH(10),
	OBSERVER(11),
	UNFOLLOWABLE(12),
	GOLD_UPKEEP_RATE(13),
	LUMBER_UPKEEP_RATE(14),
	GOLD_GATHERED(15),
	LUMBER_GATHERED(16),
	NO_CREEP_SLEEP(25);

	/**
	 * Sized 26 so that the highest id, 25, fits. Indexes 17 to 24 stay null, so VALUES[20] is null
	 * while VALUES[25] is NO_CREEP_SLEEP.
	 */
	public static final CPlayerState[] VALUES = new CPlayerState[26];

	static {
		for (final CPlayerState state : values()) {
			// A scriptId of 26 or more would throw during class initialisation, and two states
			// that share an id would leave only the later one in the table.
			VALUES[state.scriptId] = state;
		}
	}

	private final int scriptId;

	CPlayerState(final int scriptId) {
		this.scriptId = scriptId;
	}
}
