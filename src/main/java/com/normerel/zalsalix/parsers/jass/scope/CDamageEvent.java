/*
 * Holds one damage event from a source unit to a target unit. The units and the damaging, attack
 * and ranged flags are fixed at construction. The amount, attack type, damage type and weapon
 * sound string can be replaced through setters after the event is built, so code handling it can
 * adjust it in place. The weapon sound stays a raw string until getWeaponType resolves it to an
 * enum constant.
 */
package com.normerel.zalsalix.parsers.jass.scope;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;

public final class CDamageEvent {
	private final CUnit target;
	private final CUnit source;
	private final boolean damaging;
	private final boolean attack;
	private final boolean ranged;
	/**
	 * These four fields are not final, unlike the five above, because setDamage and the other
	 * setters may overwrite them.
	 */
	private float damage;
	private CAttackType attackType;
	private CDamageType damageType;
	private String weaponSoundType;

	public CDamageEvent(CUnit target, CUnit source, boolean damaging, boolean attack, boolean ranged, float damage,
			CAttackType attackType, CDamageType damageType, String weaponSoundType) {
		super();
		this.target = target;
		this.source = source;
		this.damaging = damaging;
		this.attack = attack;
		this.ranged = ranged;
		this.damage = damage;
		this.attackType = attackType;
		this.damageType = damageType;
		this.weaponSoundType = weaponSoundType;
	}

	public CAttackType getAttackType() {
		return this.attackType;
	}

	public float getDamage() {
		return this.damage;
	}

	public CDamageType getDamageType() {
		return this.damageType;
	}

	public CUnit getSource() {
		return this.source;
	}

	public CUnit getTarget() {
		return this.target;
	}

	public String getWeaponSoundType() {
		return this.weaponSoundType;
	}

	/**
	 * Compares the stored string with each constant's name, then with its sound key, in
	 * declaration order, and returns the first constant that matches either. A null string, or one
	 * matching neither, gives WHOKNOWS.
	 */
	public CWeaponSoundTypeJass getWeaponType() {
		if (this.weaponSoundType != null) {
			for (CWeaponSoundTypeJass weaponSoundTypeJass : CWeaponSoundTypeJass.values()) {
				if (this.weaponSoundType.equals(weaponSoundTypeJass.name())
						|| this.weaponSoundType.equals(weaponSoundTypeJass.getSoundKey())) {
					return weaponSoundTypeJass;
				}
			}
		}
		return CWeaponSoundTypeJass.WHOKNOWS;
	}

	public boolean isAttack() {
		return this.attack;
	}

	public boolean isDamaging() {
		return this.damaging;
	}

	public boolean isRanged() {
		return this.ranged;
	}

	public void setAttackType(CAttackType attackType) {
		this.attackType = attackType;
	}

	public void setDamage(float damage) {
		this.damage = damage;
	}

	public void setDamageType(CDamageType damageType) {
		this.damageType = damageType;
	}

	/**
	 * Changing this string also changes what getWeaponType returns, because that method reads the
	 * string again on each call.
	 */
	public void setWeaponSoundType(String weaponSoundType) {
		this.weaponSoundType = weaponSoundType;
	}

}
