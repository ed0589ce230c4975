/*
 * Maps script attack-type integers to the simulation's attack types by array index; the class only
 * holds that table and cannot be instantiated.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;

/**
 * The attack types as scripts number them: the index in {@link #VALUES} is the script's integer.
 * Script type 0 (normal) is the spell attack of the unit data, and script type 1 (melee) is the
 * data's normal attack.
 */
public final class CAttackTypeJass {
	/**
	 * Holds seven entries, so script integers 0 to 6 are valid and any other indexes outside the
	 * array.
	 */
	public static final CAttackType[] VALUES = { CAttackType.SPELLS, CAttackType.NORMAL, CAttackType.PIERCE,
			CAttackType.SIEGE, CAttackType.MAGIC, CAttackType.CHAOS, CAttackType.HERO };

	private CAttackTypeJass() {
	}
}
