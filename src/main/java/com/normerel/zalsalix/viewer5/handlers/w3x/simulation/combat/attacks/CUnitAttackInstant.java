/*
 * Carries out a strike with no flight time. launch runs the shared strike step for listeners and
 * evasion, then hurts the widget and tells the attack listener, all in one call. The projectile
 * art is only stored and handed out.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CGenericDamageFlags;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;

/**
 * A weapon whose strike lands at once (a sword, a claw): the target takes the damage in the turn of
 * the strike.
 */
public class CUnitAttackInstant extends CUnitAttack {
	/** The art shown where the strike lands. */
	private String projectileArt;

	public CUnitAttackInstant(final GameObject row, final int index) {
		super(row, index);
		// Missileart holds one entry per weapon, so weapon 1 reads position 0 and weapon 2 reads
		// position 1.
		this.projectileArt = row.getFieldAsString("Missileart", index - 1);
	}

	@Override
	public void launch(final CSimulation simulation, final CUnit unit, final AbilityTarget target, final float damage,
			final CBehaviorAttackListener attackListener) {
		// A point target (an attack on the ground) takes no damage.
		final float dealt = (target instanceof CWidget) ? strike(simulation, unit, target, damage) : -1;
		// Any result of 0 or more is a hit, including 0. A miss (-1) or a point target skips both
		// the damage and the listener.
		if (dealt >= 0) {
			((CWidget) target).damage(simulation, unit, new CGenericDamageFlags(true, false), getAttackType(),
					CDamageType.NORMAL, getWeaponSound(), dealt);
			attackListener.onHit(target, dealt);
		}
	}

	public String getProjectileArt() {
		return this.projectileArt;
	}

	public void setProjectileArt(final String projectileArt) {
		this.projectileArt = projectileArt;
	}
}
