package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

/**
 * How a piece of damage was dealt, which decides what may stop or change it.
 */
public interface CDamageFlags {
	/** Whether the damage comes from a weapon's attack. */
	boolean isAttack();

	/** Whether the damage comes from afar. */
	boolean isRanged();

	/** Whether a unit killed by it explodes. */
	boolean isExplode();

	/** Whether it also hurts invulnerable units. */
	boolean isIgnoreInvulnerable();

	/** Whether it leaves its target at least a little life. */
	boolean isNonlethal();

	/** Whether only summoned units (and illusions) take it. */
	boolean isOnlyDamageSummons();

	/** Whether it passes limited magic immunity. */
	boolean isPassLimitedMagicImmune();
}
