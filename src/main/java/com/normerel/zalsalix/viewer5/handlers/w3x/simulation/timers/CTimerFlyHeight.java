/*
 * Moves a unit's fly height toward a target by at most one fixed step per simulation step. It
 * stops when the unit dies, when the simulation holds a different height timer for the unit, or
 * when the target is reached.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public class CTimerFlyHeight extends CTimer {

	private final CUnit unit;
	private final float targetHeight;
	private final float stepChange;

	public CTimerFlyHeight(final CUnit unit, final float targetHeight, final float maxVerticalSpeed) {
		this.unit = unit;
		this.targetHeight = targetHeight;
		// Per-step limit derived from the speed per unit of time.
		this.stepChange = maxVerticalSpeed * STEP_TIME;

		this.setTimeoutTime(STEP_TIME);
		this.setRepeats(true);
	}

	private void stop(final CSimulation simulation) {
		this.setRepeats(false);
		simulation.endFlyHeightChange(this);
	}

	public float getTargetHeight() {
		return this.targetHeight;
	}

	public CUnit getUnit() {
		return this.unit;
	}

	@Override
	public void onFire(final CSimulation simulation) {
		if (this.unit.isDead() || (simulation
				.getFlyHeightChange(this.unit) != this)) {
			this.stop(simulation);
		}
		else {
			final float currentUnitHeight = this.unit.getFlyHeight();
			final float remainingDelta = (this.targetHeight - currentUnitHeight);
			// Snaps to the target to avoid overshoot: from 100 toward 110 in steps of 4, it sets
			// 104 and 108, then 2 remains, so it sets 110 and stops.
			if (Math.abs(remainingDelta) <= this.stepChange) {
				this.unit.setFlyHeight(this.targetHeight);
				this.stop(simulation);
			}
			else {
				// copySign picks the direction, up or down.
				this.unit.setFlyHeight(currentUnitHeight + Math.copySign(this.stepChange, remainingDelta));
			}
		}
	}

}
