/*
 * Turns a unit toward a target facing over a fixed number of repeating steps, one step per
 * simulation step. It stops early if the unit dies, if something else changes its facing, or if
 * the simulation has registered a different turn timer for the unit.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public class CTimerFacing extends CTimer {
	private static final float STOP_ANGLE = 12;

	private final CUnit unit;
	private int stepsLeft;
	private final float stepAngle;
	private float angleLeft;
	private float lastFacing;

	public CTimerFacing(final CUnit unit, final float facing, final float turnRate) {
		this.unit = unit;
		// Maps the difference to the shortest signed turn in (-180, 180]: from 350 to 10 gives
		// +20, and from 10 to 350 gives 340, which becomes -20.
		float angleDelta = ((facing - unit.getFacing()) % 360 + 360) % 360;
		if (angleDelta > 180) {
			angleDelta -= 360;
		}
		// At least one step, so the division below never divides by zero.
		this.stepsLeft = Math.max(1, CTimer.wholeSteps(turnRate));
		this.stepAngle = angleDelta / this.stepsLeft;
		this.angleLeft = Math.abs(angleDelta);
		this.lastFacing = unit.getFacing();

		this.setTimeoutTime(STEP_TIME);
		this.setRepeats(true);
	}

	private void stop(final CSimulation simulation) {
		this.setRepeats(false);
		simulation.endFacingTurn(this);
	}

	public CUnit getUnit() {
		return this.unit;
	}

	@Override
	public void onFire(final CSimulation simulation) {
		// A facing that differs from the last value set here means another source moved the unit,
		// so this turn gives up.
		if (this.unit.isDead() || (this.unit.getFacing() != this.lastFacing)
				|| (simulation.getFacingTurn(this.unit) != this)) {
			this.stop(simulation);
		}
		else {
			// Once less than 12 degrees remain, it stops without turning the rest.
			if (this.angleLeft < STOP_ANGLE) {
				this.stop(simulation);
			}
			else {
				this.unit.setFacingAndDrawnFacing(this.unit.getFacing() + this.stepAngle);
				this.lastFacing = this.unit.getFacing();
				this.angleLeft -= Math.abs(this.stepAngle);
				if (--this.stepsLeft <= 0) {
					this.stop(simulation);
				}
			}
		}
	}

}
