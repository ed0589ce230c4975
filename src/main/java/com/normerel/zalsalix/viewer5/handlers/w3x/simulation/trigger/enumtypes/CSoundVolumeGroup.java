/*
 * VALUES maps a script's integer to a group by ordinal, so 0 is UNITMOVEMENT and 7 is FIRE, and a
 * constant inserted in the middle shifts every later one.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

/**
 * The volume groups that scripts scale, in the scripts' order.
 */
public enum CSoundVolumeGroup {
	UNITMOVEMENT,
	UNITSOUNDS,
	COMBAT,
	SPELLS,
	UI,
	MUSIC,
	AMBIENTSOUNDS,
	FIRE;

	public static final CSoundVolumeGroup[] VALUES = values();
}
