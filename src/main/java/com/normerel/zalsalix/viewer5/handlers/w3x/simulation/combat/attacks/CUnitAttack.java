/*
 * Holds one weapon's numbers as read from a unit data row and turns them into damage on a target.
 * Damage is made by roll and handed to launch, and each subclass either applies it at once or
 * sends a missile. A strike that arrives at a point goes through hit, which first runs strike (the
 * attacker's pre-damage listeners, then the target unit's evasion) and only then damageWidget.
 * Subclasses widen hit to hurt more units around the landing point. Each unit works on its own
 * copy, so the bonus fields and setters change that unit's weapon alone.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import java.util.EnumSet;
import java.util.Random;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CGenericDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.listeners.CUnitAttackPreDamageListenerDamageModResult;

/**
 * One of a unit type's weapons: its damage (base plus dice), range, cooldown, the moments of the
 * swing at which it strikes and recovers, and how the strike reaches the
 * target (at once, or as a missile).
 */
public abstract class CUnitAttack implements Cloneable {
	private CAttackType attackType;
	private int damageBase;
	private int damageDice;
	private int damageSidesPerDie;
	private int range;
	private float cooldownTime;
	private float animationDamagePoint;
	private float animationBackswingPoint;
	private String weaponSound;
	/**
	 * Parsed once in the constructor from the weapon's targs list and handed out as is by
	 * getTargetsAllowed. Whoever changes the returned set changes it for this weapon and for every
	 * copy made from it, because copy is shallow.
	 */
	private final EnumSet<CTargetType> targetsAllowed;
	/** Whether the interface shows the weapon. */
	private boolean showUI;
	/** Damage that buffs add to each strike for a while. */
	private int temporaryDamageBonus;
	/** Damage that a hero's primary attribute adds to each strike. */
	private int primaryAttributePermanentDamageBonus;

	/**
	 * @param row   the unit type's row of the unit data
	 * @param index the weapon's number there, 1 or 2
	 */
	public CUnitAttack(final GameObject row, final int index) {
		// Every field name ends in the weapon's number, so index 2 reads atkType2, dmgplus2, dice2
		// and so on. The 0 after each name picks the field's first value, unlike the missile
		// fields, which hold both weapons in one list.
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
		this.showUI = row.getFieldAsInteger("showUI" + index, 0) != 0;
	}

	/**
	 * Matches the text to a CAttackType name without regard to case. A null value, or one that
	 * matches no name, gives NORMAL, so the weapon always ends up with a type.
	 */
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
		// Both bonuses add to the base before the dice are thrown. A base of 10 with a
		// primary-attribute bonus of 3 and a temporary bonus of 2 starts at 15, and two six-sided
		// dice then make the result fall between 17 and 27.
		int damage = this.damageBase + this.primaryAttributePermanentDamageBonus + this.temporaryDamageBonus;
		for (int i = 0; i < this.damageDice; i++) {
			// Each die adds 1 plus a number below its sides, which is 1 to sides. A weapon with
			// dice but 0 or fewer sides counts each die as 1, since nextInt is given a bound of at
			// least 1.
			damage += 1 + random.nextInt(Math.max(1, this.damageSidesPerDie));
		}
		return damage;
	}

	/**
	 * Sends the strike from the unit at the target, which takes the damage when it arrives.
	 */
	public abstract void launch(CSimulation simulation, CUnit unit, AbilityTarget target, float damage,
			CBehaviorAttackListener attackListener);

	/**
	 * The weapon's missile reached the target at x, y: a living widget takes the damage. Weapons
	 * whose strike reaches more than their target do more.
	 */
	public void hit(final CSimulation simulation, final CUnit source, final AbilityTarget target, final float x,
			final float y, final float damage, final CBehaviorAttackListener attackListener) {
		final float dealt = strike(simulation, source, target, damage);
		// strike returns -1 for a miss, so a strike that deals 0 still counts as a hit. The
		// listener hears of the hit only when damageWidget found a living widget and hurt it.
		if ((dealt >= 0) && damageWidget(simulation, source, target, dealt)) {
			attackListener.onHit(target, dealt);
		}
	}

	/**
	 * The strike of the source reaches the target: the source's pre-damage listeners act on it
	 * (they may change its damage, or make it miss), then the target's evasion may make it miss.
	 *
	 * @return the damage that the strike deals, or -1 when it misses
	 */
	protected float strike(final CSimulation simulation, final CUnit source, final AbilityTarget target,
			final float damage) {
		// The target is passed both as the target and as the place where the strike lands. The
		// result carries the listeners' damage and whether one of them made the strike miss.
		final CUnitAttackPreDamageListenerDamageModResult result = source.firePreDamageListeners(simulation, target,
				target, this, damage);
		// Evasion is asked only of a unit target, and only when no listener already made the
		// strike miss. It is told whether the weapon is ranged, which is true for any weapon that
		// is not a CUnitAttackInstant, and it gets both the damage offered and the damage after
		// the listeners.
		if (result.isMiss() || ((target instanceof CUnit) && ((CUnit) target).checkForMiss(simulation, source, true,
				!(this instanceof CUnitAttackInstant), this.attackType, CDamageType.NORMAL, damage, result.getDamage()))) {
			return -1;
		}
		return result.getDamage();
	}

	/** A living widget target takes the damage of a ranged strike; whether it was one. */
	protected boolean damageWidget(final CSimulation simulation, final CUnit source, final AbilityTarget target,
			final float damage) {
		// A dead widget or a point target takes nothing and gives false, and hit then keeps the
		// listener quiet. The flags here differ in their second value from those the instant
		// weapon passes.
		if ((target instanceof CWidget) && !((CWidget) target).isDead()) {
			((CWidget) target).damage(simulation, source, new CGenericDamageFlags(true, true), this.attackType,
					CDamageType.NORMAL, this.weaponSound, damage);
			return true;
		}
		return false;
	}

	public CAttackType getAttackType() {
		return this.attackType;
	}

	public void setAttackType(final CAttackType attackType) {
		this.attackType = attackType;
	}

	/** A copy of the weapon for one unit, whose bonuses then are that unit's own. */
	public CUnitAttack copy() {
		try {
			// Object.clone copies each field as it stands, so the numbers and bonuses are the
			// copy's own from here on, while the targetsAllowed set stays shared. The class
			// implements Cloneable, so the catch only wraps the checked exception.
			return (CUnitAttack) clone();
		}
		catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getDamageBase() {
		return this.damageBase;
	}

	public void setDamageBase(final int damageBase) {
		this.damageBase = damageBase;
	}

	public int getDamageDice() {
		return this.damageDice;
	}

	public void setDamageDice(final int damageDice) {
		this.damageDice = damageDice;
	}

	public int getDamageSidesPerDie() {
		return this.damageSidesPerDie;
	}

	public void setDamageSidesPerDie(final int damageSidesPerDie) {
		this.damageSidesPerDie = damageSidesPerDie;
	}

	public int getPrimaryAttributePermanentDamageBonus() {
		return this.primaryAttributePermanentDamageBonus;
	}

	public void setPrimaryAttributePermanentDamageBonus(final int primaryAttributePermanentDamageBonus) {
		this.primaryAttributePermanentDamageBonus = primaryAttributePermanentDamageBonus;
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

	public void setRange(final int range) {
		this.range = range;
	}

	public float getCooldownTime() {
		return this.cooldownTime;
	}

	/** The weapon's own cooldown; the unit's attack speed shortens it as it strikes. */
	public float getCooldownTimeBase() {
		return this.cooldownTime;
	}

	public void setCooldownTime(final float cooldownTime) {
		this.cooldownTime = cooldownTime;
	}

	public float getAnimationDamagePoint() {
		return this.animationDamagePoint;
	}

	public void setAnimationDamagePoint(final float animationDamagePoint) {
		this.animationDamagePoint = animationDamagePoint;
	}

	public float getAnimationBackswingPoint() {
		return this.animationBackswingPoint;
	}

	public void setAnimationBackswingPoint(final float animationBackswingPoint) {
		this.animationBackswingPoint = animationBackswingPoint;
	}

	public String getWeaponSound() {
		return this.weaponSound;
	}

	public void setWeaponSound(final String weaponSound) {
		this.weaponSound = weaponSound;
	}

	public boolean isShowUI() {
		return this.showUI;
	}

	public void setShowUI(final boolean showUI) {
		this.showUI = showUI;
	}
}
