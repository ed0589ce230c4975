/*
 * Chains a missile from target to target. The first hit goes through the normal hit path, and then
 * bounce picks the nearest fresh, living, strikable unit around the landing point and launches a
 * Bounce missile at it. That missile's arrival hurts the unit and calls bounce again. One list of
 * units already hit is shared by the whole chain; it grows by one per launch and ends the chain
 * once it reaches the maximum.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAttackProjectileMissile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * A missile weapon whose missile bounces on (a glaive): from each unit it hits it flies to the
 * nearest unit it has not hit that the weapon may strike, within the weapon's range, until it has
 * hit the maximum number of targets; each bounce deals less by the damage loss factor.
 */
public class CUnitAttackMissileBounce extends CUnitAttackMissile {
	private int maximumNumberOfTargets;
	private float damageLossFactor;

	public CUnitAttackMissileBounce(final GameObject row, final int index) {
		super(row, index);
		this.maximumNumberOfTargets = row.getFieldAsInteger("targCount" + index, 0);
		this.damageLossFactor = row.getFieldAsFloat("damageLoss" + index, 0);
	}

	@Override
	public void hit(final CSimulation simulation, final CUnit source, final AbilityTarget target, final float x,
			final float y, final float damage, final CBehaviorAttackListener attackListener) {
		super.hit(simulation, source, target, x, y, damage, attackListener);
		// Each first hit gets a fresh list, so each attack's chain keeps its own record of who was
		// struck. The first target goes in so that no bounce comes back to it.
		final List<AbilityTarget> hit = new ArrayList<>();
		hit.add(target);
		bounce(simulation, source, x, y, damage, hit);
	}

	/** The missile flies on from x, y to the next unit, if it has hit fewer than it may. */
	private void bounce(final CSimulation simulation, final CUnit source, final float x, final float y,
			final float damage, final List<AbilityTarget> hit) {
		// The count includes the first target, so a maximum of 3 gives two bounces and a maximum
		// of 1 or less gives none.
		if (hit.size() >= this.maximumNumberOfTargets) {
			return;
		}
		// A one-slot array lets the lambda keep the nearest unit found so far, because the lambda
		// may not assign a local variable.
		final CUnit[] nearest = new CUnit[1];
		simulation.getWorldCollision().enumUnitsInRange(x, y, getRange(), (unit) -> {
			if (!hit.contains(unit) && !unit.isDead()
					&& unit.canBeTargetedBy(simulation, source, false, getTargetsAllowed(),
							BooleanAbilityTargetCheckReceiver.getInstance().reset())
					&& ((nearest[0] == null) || (unit.distance(x, y) < nearest[0].distance(x, y)))) {
				nearest[0] = unit;
			}
			return false;
		});
		if (nearest[0] != null) {
			hit.add(nearest[0]);
			// The target joins the list before the missile flies, so no later search in the chain
			// picks it. Each bounce deals less than the one before: with a loss factor of 0.2, a
			// hit of 100 becomes 80, then 64. The bounce index is 1 for the first bounce.
			launchMissile(simulation, new Bounce(source, x, y, nearest[0], this, damage * (1 - this.damageLossFactor),
					hit), hit.size() - 1);
		}
	}

	public int getMaximumNumberOfTargets() {
		return this.maximumNumberOfTargets;
	}

	public void setMaximumNumberOfTargets(final int maximumNumberOfTargets) {
		this.maximumNumberOfTargets = maximumNumberOfTargets;
	}

	public float getDamageLossFactor() {
		return this.damageLossFactor;
	}

	public void setDamageLossFactor(final float damageLossFactor) {
		this.damageLossFactor = damageLossFactor;
	}

	/** The missile on a bounce: it hurts the unit it reaches and bounces on. */
	private static final class Bounce extends CAttackProjectileMissile {
		private final CUnitAttackMissileBounce attack;
		private final float damage;
		private final List<AbilityTarget> hit;

		private Bounce(final CUnit source, final float x, final float y, final CUnit target,
				final CUnitAttackMissileBounce attack, final float damage, final List<AbilityTarget> hit) {
			// Bounces always home and take the do-nothing listener, so the attacker's listener
			// hears only of the first target.
			super(source, x, y, attack.getProjectileSpeed(), target, true, attack, damage,
					CBehaviorAttackListener.DO_NOTHING);
			this.attack = attack;
			this.damage = damage;
			this.hit = hit;
		}

		@Override
		protected void onHitTarget(final CSimulation game) {
			// The damage goes straight to damageWidget without strike, so pre-damage listeners and
			// evasion act only on the first target. The next bounce starts from where this missile
			// is when it lands.
			this.attack.damageWidget(game, getSource(), getTarget(), this.damage);
			this.attack.bounce(game, getSource(), getX(), getY(), this.damage, this.hit);
		}
	}
}
