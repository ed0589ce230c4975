/*
 * Extends the missile hit with a spill. After the target is struck as usual, every unit in a strip
 * beyond the landing point takes the same damage; the strip runs along the line from the source's
 * current position through that point. Each unit is placed by its distance along that line and its
 * distance to either side of it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehaviorAttackListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * A missile weapon whose strike spills on in a line (a breath, a spear through its target): the
 * target takes the damage, and so does each unit the weapon may strike that stands on the line of
 * flight behind the point where it lands, up to the spill distance and within the spill radius of
 * that line.
 */
public class CUnitAttackMissileLine extends CUnitAttackMissile {
	private float damageSpillDistance;
	private float damageSpillRadius;

	public CUnitAttackMissileLine(final GameObject row, final int index) {
		super(row, index);
		this.damageSpillDistance = row.getFieldAsFloat("spillDist" + index, 0);
		this.damageSpillRadius = row.getFieldAsFloat("spillRadius" + index, 0);
	}

	@Override
	public void hit(final CSimulation simulation, final CUnit source, final AbilityTarget target, final float x,
			final float y, final float damage, final CBehaviorAttackListener attackListener) {
		super.hit(simulation, source, target, x, y, damage, attackListener);
		final double length = StrictMath.hypot(x - source.getX(), y - source.getY());
		// A source standing on the landing point gives no direction to spill in, and the division
		// below would be by 0, so nothing spills.
		if (length == 0) {
			return;
		}
		// The way on, in the direction the missile flew.
		final float dirX = (float) ((x - source.getX()) / length);
		final float dirY = (float) ((y - source.getY()) / length);
		simulation.getWorldCollision().enumUnitsInRange(x, y, this.damageSpillDistance + this.damageSpillRadius,
				(unit) -> {
					// along is how far the unit lies past the landing point in the flight's
					// direction, and across is its distance to either side of the line. With the
					// source at 0,0 and the landing at 100,0, a unit at 150,30 has along 50 and
					// across 30. With spill distance 200, radius 20 and collision size 16, that
					// unit is hit, since 30 is within 36.
					final float along = ((unit.getX() - x) * dirX) + ((unit.getY() - y) * dirY);
					final float across = Math.abs(((unit.getX() - x) * dirY) - ((unit.getY() - y) * dirX));
					// Units behind the landing point (negative along) and the target itself are
					// left out. Each unit that passes takes the full damage, with no falloff.
					if ((unit != target) && (along >= 0) && (along <= this.damageSpillDistance)
							&& (across <= (this.damageSpillRadius + unit.getUnitType().getCollisionSize()))
							&& !unit.isDead() && unit.canBeTargetedBy(simulation, source, false, getTargetsAllowed(),
									BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
						damageWidget(simulation, source, unit, damage);
					}
					return false;
				});
	}

	public float getDamageSpillDistance() {
		return this.damageSpillDistance;
	}

	public void setDamageSpillDistance(final float damageSpillDistance) {
		this.damageSpillDistance = damageSpillDistance;
	}

	public float getDamageSpillRadius() {
		return this.damageSpillRadius;
	}

	public void setDamageSpillRadius(final float damageSpillRadius) {
		this.damageSpillRadius = damageSpillRadius;
	}
}
