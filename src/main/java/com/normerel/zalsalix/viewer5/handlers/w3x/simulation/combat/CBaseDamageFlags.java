/*
 * Keeps the attack, ranged and nonlethal flags in fields with setters, all false by default. The
 * other four flags are fixed false and cannot be changed here.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat;

/**
 * Damage flags held in fields; all start false.
 */
public class CBaseDamageFlags implements CDamageFlags {
	private boolean attack;
	private boolean ranged;
	private boolean nonlethal;

	@Override
	public boolean isAttack() {
		return this.attack;
	}

	public void setAttack(final boolean attack) {
		this.attack = attack;
	}

	@Override
	public boolean isRanged() {
		return this.ranged;
	}

	public void setRanged(final boolean ranged) {
		this.ranged = ranged;
	}

	@Override
	public boolean isNonlethal() {
		return this.nonlethal;
	}

	public void setNonlethal(final boolean nonlethal) {
		this.nonlethal = nonlethal;
	}

	@Override
	public boolean isExplode() {
		return false;
	}

	@Override
	public boolean isIgnoreInvulnerable() {
		return false;
	}

	@Override
	public boolean isOnlyDamageSummons() {
		return false;
	}

	@Override
	public boolean isPassLimitedMagicImmune() {
		return false;
	}
}
