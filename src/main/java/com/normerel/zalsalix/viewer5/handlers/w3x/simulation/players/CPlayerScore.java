/*
 * Names the score counters of a player, so that a script's score integer maps to a constant by its
 * ordinal and back again through getHandleId.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import com.normerel.interpreter.ast.util.CHandle;

/**
 * What a player's score counts, in the order of the script's playerscore constants.
 */
public enum CPlayerScore implements CHandle {
	UNITS_TRAINED, UNITS_KILLED, STRUCT_BUILT, STRUCT_RAZED, TECH_PERCENT, FOOD_MAXPROD, FOOD_MAXUSED,
	HEROES_KILLED, ITEMS_GAINED, MERCS_HIRED, GOLD_MINED_TOTAL, GOLD_MINED_UPKEEP, GOLD_LOST_UPKEEP,
	GOLD_LOST_TAX, GOLD_GIVEN, GOLD_RECEIVED, LUMBER_TOTAL, LUMBER_LOST_UPKEEP, LUMBER_LOST_TAX, LUMBER_GIVEN,
	LUMBER_RECEIVED, UNIT_TOTAL, HERO_TOTAL, RESOURCE_TOTAL, TOTAL,
	;

	/**
	 * VALUES[i] turns script integer i into its counter; 0 to 24 are valid, for example 14 is
	 * GOLD_GIVEN. A constant added anywhere but at the end shifts the integers of all the
	 * constants after it.
	 */
	public static final CPlayerScore[] VALUES = values();

	/** The handle id is the ordinal, the script's integer. */
	@Override
	public int getHandleId() {
		return ordinal();
	}
}
