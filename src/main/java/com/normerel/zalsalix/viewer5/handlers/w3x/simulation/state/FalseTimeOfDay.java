/*
 * Holds an hour and minute that read back as a fractional hour and counts down ticks; tick marks
 * the object initialized and reports whether any ticks remain.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.state;

public class FalseTimeOfDay {
	boolean initialized = false;
	int hour;
	int minute;
	int ticksRemaining;

	public FalseTimeOfDay(final int hour, final int minute, final int ticksRemaining) {
		this.hour = hour;
		this.minute = minute;
		this.ticksRemaining = ticksRemaining;
	}

	public float getTimeOfDay() {
		return (float) (this.hour + (this.minute / 60.0));
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	public void setTimeOfDay(final float timeOfDay) {
		this.hour = (int) timeOfDay;
		// Truncates rather than rounds, so 13.5 gives hour 13 and minute 30.
		this.minute = (int) ((timeOfDay - this.hour) * 60);
	}

	public boolean tick() {
		this.initialized = true;
		// Pre-decrement, so a count of 1 makes the first tick return false.
		return --this.ticksRemaining > 0;
	}
}
