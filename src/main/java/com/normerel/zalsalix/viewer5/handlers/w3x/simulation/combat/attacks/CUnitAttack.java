package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import java.util.EnumSet;
import java.util.Random;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * One of a unit type's weapons: its damage (base plus dice), range, cooldown, the moments of the
 * swing at which it strikes and recovers, and how the strike reaches the
 * target (at once, or as a missile).
 */
public abstract class CUnitAttack implements Cloneable {
	private final CAttackType attackType;
	private final int damageBase;
	private final int damageDice;
	private final int damageSidesPerDie;
	private final int range;
	private final float cooldownTime;
	private final float animationDamagePoint;
	private final float animationBackswingPoint;
	private final String weaponSound;
	private final EnumSet<CTargetType> targetsAllowed;
	/** Damage that buffs add to each strike for a while. */
	private int temporaryDamageBonus;

	/**
	 * @param row   the unit type's row of the unit data
	 * @param index the weapon's number there, 1 or 2
	 */
	public CUnitAttack(final GameObject row, final int index) {
		this.attackType = attackType(row.getFieldAsString("atkType" + index, 0));
		this.damageBase = row.getFieldAsInteger("dmgplus" + index, 0);
		this.damageDice = row.getFieldAsInteger("dice" + index, 0);
		this.damageSidesPerDie = row.getFieldAsInteger("sides" + index, 0);
		this.range = row.getFieldAsInteger("rangeN" + index, 0);
		this.cooldownTime = row.getFieldAsFloat("cool" + index, 0);
		this.animationDamagePoint = row.getFieldAsFloat("dmgpt" + index, 0);
		this.animationBackswingPoint = row.getFieldAsFloat("backSw" + index, 0);
		this.weaponSound = row.getFieldAsString("weapType" + index, 0);
		this.targetsAllowed = CTargetType.parseTargetTypeSet(row.getFieldAsList("targs" + index));
	}

	private static CAttackType attackType(final String value) {
		if (value != null) {
			for (final CAttackType type : CAttackType.VALUES) {
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
		}
		return CAttackType.NORMAL;
	}

	/**
	 * The damage of one strike: the base plus the dice thrown.
	 */
	public int roll(final Random random) {
		int damage = this.damageBase + this.temporaryDamageBonus;
		for (int i = 0; i < this.damageDice; i++) {
			damage += 1 + random.nextInt(Math.max(1, this.damageSidesPerDie));
		}
		return damage;
	}

	/**
	 * Sends the strike from the unit at the target, which takes the damage when it arrives.
	 */
	public abstract void launch(CSimulation simulation, CUnit unit, AbilityTarget target, float damage,
			CBehaviorAttackListener attackListener);

	public CAttackType getAttackType() {
		return this.attackType;
	}

	/** A copy of the weapon for one unit, whose bonuses then are that unit's own. */
	public CUnitAttack copy() {
		try {
			return (CUnitAttack) clone();
		}
		catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getDamageBase() {
		return this.damageBase;
	}

	public int getTemporaryDamageBonus() {
		return this.temporaryDamageBonus;
	}

	public void setTemporaryDamageBonus(final int temporaryDamageBonus) {
		this.temporaryDamageBonus = temporaryDamageBonus;
	}

	/** What the weapon may strike. */
	public EnumSet<CTargetType> getTargetsAllowed() {
		return this.targetsAllowed;
	}

	public int getRange() {
		return this.range;
	}

	public float getCooldownTime() {
		return this.cooldownTime;
	}

	public float getAnimationDamagePoint() {
		return this.animationDamagePoint;
	}

	public float getAnimationBackswingPoint() {
		return this.animationBackswingPoint;
	}

	public String getWeaponSound() {
		return this.weaponSound;
	}
}
