package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners;

/**
 * The order in which a unit's pre-damage listeners act on a strike, first first.
 */
public enum CUnitAttackPreDamageListenerPriority {
	/** Whether the strike lands at all. */
	ACCURACY;
}
