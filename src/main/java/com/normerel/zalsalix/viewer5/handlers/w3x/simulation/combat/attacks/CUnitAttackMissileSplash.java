/*
 * After the missile's usual hit, hurts every other living unit around the landing point that the
 * splash targets allow. Each unit's share of the damage is set by the innermost area its collision
 * circle reaches. The search goes as far as the widest of the three areas, and each unit then gets
 * one factor: full, medium, small or none.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import java.util.EnumSet;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * A missile weapon whose strike splashes (a cannon ball, a catapult's stone): the target takes the
 * damage, and the units of the area-of-effect targets around the point where it lands take all of
 * it within the full-damage area, the medium factor of it within the medium area and the small
 * factor within the small area.
 */
public class CUnitAttackMissileSplash extends CUnitAttackMissile {
	private int areaOfEffectFullDamage;
	private int areaOfEffectMediumDamage;
	private int areaOfEffectSmallDamage;
	private float damageFactorMedium;
	private float damageFactorSmall;
	private final EnumSet<CTargetType> areaOfEffectTargets;

	public CUnitAttackMissileSplash(final GameObject row, final int index) {
		super(row, index);
		this.areaOfEffectFullDamage = row.getFieldAsInteger("Farea" + index, 0);
		this.areaOfEffectMediumDamage = row.getFieldAsInteger("Harea" + index, 0);
		this.areaOfEffectSmallDamage = row.getFieldAsInteger("Qarea" + index, 0);
		this.damageFactorMedium = row.getFieldAsFloat("Hfact" + index, 0);
		this.damageFactorSmall = row.getFieldAsFloat("Qfact" + index, 0);
		// The splash uses its own target list, splashTargs, rather than the weapon's targs.
		this.areaOfEffectTargets = CTargetType.parseTargetTypeSet(row.getFieldAsList("splashTargs" + index));
	}

	@Override
	public void hit(final CSimulation simulation, final CUnit source, final AbilityTarget target, final float x,
			final float y, final float damage, final CBehaviorAttackListener attackListener) {
		super.hit(simulation, source, target, x, y, damage, attackListener);
		// Taking the largest area keeps the search wide enough even if the data lists the areas
		// out of order.
		final int reach = Math.max(this.areaOfEffectFullDamage,
				Math.max(this.areaOfEffectMediumDamage, this.areaOfEffectSmallDamage));
		simulation.getWorldCollision().enumUnitsInRange(x, y, reach, (unit) -> {
			if ((unit != target) && !unit.isDead() && unit.canBeTargetedBy(simulation, source, false,
					this.areaOfEffectTargets, BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
				// The areas are checked from full to small, and the first one that reaches wins.
				// With areas 25, 50 and 100, factors 0.5 and 0.25, collision size 16 and 80
				// damage, a unit 60 away misses 41 but is within 66, so it takes 40. A unit 110
				// away takes 20 from the small area.
				final float factor = reaches(unit, x, y, this.areaOfEffectFullDamage) ? 1
						: reaches(unit, x, y, this.areaOfEffectMediumDamage) ? this.damageFactorMedium
								: reaches(unit, x, y, this.areaOfEffectSmallDamage) ? this.damageFactorSmall : 0;
				// A unit past all three areas, or one in an area whose factor is 0 or less, takes
				// nothing.
				if (factor > 0) {
					damageWidget(simulation, source, unit, damage * factor);
				}
			}
			return false;
		});
	}

	/** Whether the unit's collision circle reaches within the area around the point. */
	private static boolean reaches(final CUnit unit, final float x, final float y, final int area) {
		// Adding the collision size lets a unit whose centre lies outside the area still count
		// once its edge is inside.
		return unit.distance(x, y) <= (area + unit.getUnitType().getCollisionSize());
	}

	public int getAreaOfEffectFullDamage() {
		return this.areaOfEffectFullDamage;
	}

	public void setAreaOfEffectFullDamage(final int areaOfEffectFullDamage) {
		this.areaOfEffectFullDamage = areaOfEffectFullDamage;
	}

	public int getAreaOfEffectMediumDamage() {
		return this.areaOfEffectMediumDamage;
	}

	public void setAreaOfEffectMediumDamage(final int areaOfEffectMediumDamage) {
		this.areaOfEffectMediumDamage = areaOfEffectMediumDamage;
	}

	public int getAreaOfEffectSmallDamage() {
		return this.areaOfEffectSmallDamage;
	}

	public void setAreaOfEffectSmallDamage(final int areaOfEffectSmallDamage) {
		this.areaOfEffectSmallDamage = areaOfEffectSmallDamage;
	}

	public float getDamageFactorMedium() {
		return this.damageFactorMedium;
	}

	public void setDamageFactorMedium(final float damageFactorMedium) {
		this.damageFactorMedium = damageFactorMedium;
	}

	public float getDamageFactorSmall() {
		return this.damageFactorSmall;
	}

	public void setDamageFactorSmall(final float damageFactorSmall) {
		this.damageFactorSmall = damageFactorSmall;
	}

	/** The kinds of units that the splash hurts. */
	public EnumSet<CTargetType> getAreaOfEffectTargets() {
		return this.areaOfEffectTargets;
	}
}
