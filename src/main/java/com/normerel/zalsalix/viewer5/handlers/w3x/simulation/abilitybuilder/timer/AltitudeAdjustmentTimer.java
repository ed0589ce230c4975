/*
 * Changes a unit's height in even steps. start fixes the number of steps, and the change per step,
 * from the unit's height at that moment. The timer fires once per step and adds the change each
 * time, until the last firing sets the exact height and kills the timer.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Moves a unit to a height above the ground in even steps over a duration, as a transformation
 * into a unit that flies higher or lower does; it reaches the height on the last step. It stops
 * when the unit dies.
 */
public class AltitudeAdjustmentTimer extends CTimer {
	private final CUnit unit;
	private final float targetHeight;
	private final float duration;
	private float stepChange;
	private int stepsLeft;

	public AltitudeAdjustmentTimer(final CUnit unit, final float targetHeight, final float duration) {
		this.unit = unit;
		this.targetHeight = targetHeight;
		this.duration = duration;
		setTimeoutTime(STEP_TIME);
		setRepeats(true);
	}

	@Override
	public void start(final CSimulation simulation) {
		// Example: from 0 to 300 over 3 steps, the change is 100 and the height goes 100, 200,
		// then exactly 300. Using at least one step means a duration that rounds to none moves the
		// unit there on its first firing, with no division by zero.
		this.stepsLeft = Math.max(1, wholeSteps(this.duration));
		this.stepChange = (this.targetHeight - this.unit.getFlyHeight()) / this.stepsLeft;
		super.start(simulation);
	}

	@Override
	public void onFire(final CSimulation simulation) {
		if (this.unit.isDead()) {
			kill(simulation);
			return;
		}
		this.stepsLeft--;
		if (this.stepsLeft <= 0) {
			this.unit.setFlyHeight(this.targetHeight);
			kill(simulation);
		}
		else {
			this.unit.setFlyHeight(this.unit.getFlyHeight() + this.stepChange);
		}
	}
}
