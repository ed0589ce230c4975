/*
 * Deals one damage amount to each unit within a radius of a fixed point when the timer fires. The
 * units are found at fire time, not when the timer is built, so only units inside the circle at
 * that moment are hit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CGenericDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

import java.util.ArrayList;

public class CTimerDamagePoint extends CTimer {
	private final CUnit source;
	private final float x;
	private final float y;
	private final float radius;
	private final float amount;
	private final boolean attack;
	private final boolean ranged;
	private final CAttackType attackType;
	private final CDamageType damageType;
	private final String weaponType;

	public CTimerDamagePoint(final CUnit source, final float x, final float y, final float radius, final float amount,
			final boolean attack, final boolean ranged, final CAttackType attackType, final CDamageType damageType, final String weaponType) {
		this.source = source;
		this.x = x;
		this.y = y;
		this.radius = radius;
		this.amount = amount;
		this.attack = attack;
		this.ranged = ranged;
		this.attackType = attackType;
		this.damageType = damageType;
		this.weaponType = weaponType;
	}

	/**
	 * Gathers every unit in range into a list first and only then deals damage, so damaging a unit
	 * never runs while the collision enumeration is still in progress.
	 */
	public void damage(final CSimulation simulation) {
		final ArrayList<CUnit> unitsInRadius = new ArrayList<>();
		simulation.getWorldCollision().enumUnitsInRange(this.x, this.y, this.radius, unit -> {
			unitsInRadius.add(unit);
			return false;
		});
		for (final CUnit unit : unitsInRadius) {
			// Each unit takes the full amount, whatever its distance from the centre, and receives
			// its own flags object built from the attack and ranged settings.
			unit.damage(simulation, this.source, new CGenericDamageFlags(this.attack, this.ranged), this.attackType, this.damageType, this.weaponType, this.amount);
		}
	}

	@Override
	public void onFire(final CSimulation simulation) {
		this.damage(simulation);
	}

}
