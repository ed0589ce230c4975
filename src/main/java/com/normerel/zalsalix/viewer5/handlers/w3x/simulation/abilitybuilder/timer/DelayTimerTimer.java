/*
 * Chains two timers: this one only waits out the delay, then starts the other, which runs on its
 * own timeout and repeat settings.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilitybuilder.timer;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

/**
 * Starts another timer once a delay is over, so that the other timer's own timeout counts from
 * then.
 */
public class DelayTimerTimer extends CTimer {
	private final CTimer timer;

	public DelayTimerTimer(final CTimer timer, final float delay) {
		this.timer = timer;
		setTimeoutTime(delay);
	}

	@Override
	public void onFire(final CSimulation simulation) {
		this.timer.start(simulation);
	}
}
