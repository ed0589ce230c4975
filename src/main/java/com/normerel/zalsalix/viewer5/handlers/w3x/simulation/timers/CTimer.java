package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

/**
 * A timer of the simulation. This holds the state that the Lua path reads when it sweeps
 * finished timers: whether the timer is counting down, held, or starts again when it fires. The
 * simulation's scheduling (starting, pausing, firing) joins it with the simulation.
 */
public abstract class CTimer {
	private boolean running;
	private boolean paused;
	private boolean repeats;

	/** Whether the timer is counting down. */
	public boolean isRunning() {
		return this.running;
	}

	/** Whether the timer is held with time left. */
	public boolean isPaused() {
		return this.paused;
	}

	/** Whether the timer starts again each time it fires. */
	public boolean isRepeats() {
		return this.repeats;
	}
}
