/*
 * Schedules simulation work on fixed 0.05 s steps. start, startAt, resume and the repeat path of
 * fire each compute engineFireTick, either by rounding the timeout to whole steps or, for exact
 * timing, by keeping fireTime in seconds and taking the first step that reaches it. Each of these
 * unregisters the timer from the simulation before recomputing and registers it again afterwards.
 * The timeout is temporarily swapped with a delay or leftover time for a single start. Subclasses
 * supply onFire and may turn on exact timing.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * A timer of the simulation. It fires on a step of the game: a started timer waits its timeout,
 * rounded to whole steps of {@value #STEP_TIME} s, and the simulation calls {@link #onFire} on the
 * step it is due. A repeating timer is then due again one timeout later. A timer with exact timing
 * keeps its due time in seconds and fires on the first step that reaches it, so it never fires
 * early and does not drift when its timeout is no whole number of steps.
 */
public abstract class CTimer {
	/** Seconds of game time in one simulation step. */
	public static final float STEP_TIME = 0.05f;
	/**
	 * Lets a quotient that float error leaves just above a whole number, such as
	 * 3.0000000000000004, give that step rather than the next.
	 */
	private static final double TIME_EPSILON = 0.000000001;

	private float timeoutTime;
	private boolean running;
	private boolean paused;
	private boolean repeats;
	/** The step on which the timer fires next. */
	private int engineFireTick;
	/** For exact timing, the game time in seconds at which the timer fires next. */
	private double fireTime;
	/** The seconds that a paused timer had left. */
	private float remainingWhenPaused;

	/** Whole steps in a time, rounded to the nearest step. */
	public static int wholeSteps(final float seconds) {
		// For example, 0.07 s is 1.4 steps and gives 1, and 0.13 s is 2.6 steps and gives 3.
		return Math.round(seconds / STEP_TIME);
	}

	public static int wholeSteps(final double seconds) {
		return (int) Math.round(seconds / STEP_TIME);
	}

	/** Steps in a time, rounded up, so that the steps are never shorter than the time. */
	public static int ceilSteps(final float seconds) {
		// For example, 0.07 s gives 2 steps, where wholeSteps gives 1.
		return (int) Math.ceil(seconds / STEP_TIME);
	}

	/** The game time in seconds at the current step. */
	public static double currentTime(final CSimulation simulation) {
		// The time is derived from the step counter, so it moves in 0.05 s jumps and is the same
		// on every machine at the same step.
		return simulation.getGameTurnTick() * (double) STEP_TIME;
	}

	/**
	 * The length that a duration stands for. A duration that came from a float, such as a script
	 * real widened to double, is taken as the decimal it was written as (0.8f gives 0.8, not
	 * 0.800000011920929), so that expiries added up from such durations land on whole steps.
	 */
	public static double exactLength(final double duration) {
		// Only a double that exactly equals a float can have come from one; any other double,
		// infinities and NaN are returned unchanged.
		final float asFloat = (float) duration;
		if ((asFloat != duration) || Float.isInfinite(asFloat) || Float.isNaN(asFloat)) {
			return duration;
		}
		// Float.toString gives the shortest decimal that reads back as the same float, and
		// parseDouble then reads that decimal at double precision.
		return Double.parseDouble(Float.toString(asFloat));
	}

	/** The first step whose game time reaches the time, and at least the next step. */
	private static int stepAt(final CSimulation simulation, final double time) {
		// ceil picks the first step at or after the time. The max keeps a time already past, or
		// due on the current step, from landing before the next step: at step 10, a time of 0.2 s
		// (step 4) gives step 11.
		final int tick = (int) Math.ceil((time / STEP_TIME) - TIME_EPSILON);
		return Math.max(simulation.getGameTurnTick() + 1, tick);
	}

	/** Runs the timer's work; the simulation calls it on the step the timer is due. */
	public abstract void onFire(CSimulation simulation);

	/** Whether the timer keeps its due time in seconds instead of in whole steps. */
	public boolean isExactTiming() {
		// A plain repeating timer of 0.07 s rounds to 1 step and so fires every 0.05 s. With exact
		// timing, 0.07 s is added to fireTime on each repeat instead.
		return false;
	}

	/**
	 * Whether the timer only serves the view (the game's state does not depend on it), so that
	 * the desync checksum leaves it out.
	 */
	public boolean isRenderOnly() {
		return false;
	}

	/**
	 * Starts the timer for its timeout from the current step. A timer that is already running
	 * starts over; a paused one is no longer paused. A timeout under one step still waits one
	 * step.
	 */
	public void start(final CSimulation simulation) {
		// The timer is taken out of the simulation before its step is recomputed and is put back
		// only after engineFireTick is set.
		simulation.unregisterTimer(this);
		if (isExactTiming()) {
			// Counts from the current step's time. At step 100 (about 5.0 s) with a 0.8 s timeout,
			// fireTime is about 5.8 and the timer fires on step 116.
			this.fireTime = currentTime(simulation) + exactLength(this.timeoutTime);
			this.engineFireTick = stepAt(simulation, this.fireTime);
		}
		else {
			// The max also covers timeouts of zero and below: at step 100, a timeout of 0 fires on
			// step 101.
			this.engineFireTick = simulation.getGameTurnTick() + Math.max(1, wholeSteps(this.timeoutTime));
		}
		this.running = true;
		this.paused = false;
		simulation.registerTimer(this);
	}

	/** Starts the timer repeating: it fires first after the delay in seconds, then each timeout. */
	public void startRepeatingTimerWithDelay(final CSimulation simulation, final float delay) {
		// The delay replaces the timeout for this one start and is then swapped back, so the
		// repeats in fire use the real timeout.
		final float timeout = this.timeoutTime;
		this.repeats = true;
		this.timeoutTime = delay;
		start(simulation);
		this.timeoutTime = timeout;
	}

	/** Starts the timer so that it fires at the game time given in seconds. */
	public void startAt(final CSimulation simulation, final double time) {
		simulation.unregisterTimer(this);
		this.fireTime = time;
		// A time already reached fires on the next step, through stepAt.
		this.engineFireTick = stepAt(simulation, time);
		this.running = true;
		this.paused = false;
		simulation.registerTimer(this);
	}

	/** Stops the timer and holds it: it does not fire, and it does not repeat. */
	public void pause(final CSimulation simulation) {
		if (this.running) {
			// The remaining time is read while running is still true, because getRemainingTime
			// uses the due step only for a running timer.
			this.remainingWhenPaused = getRemainingTime(simulation);
			simulation.unregisterTimer(this);
			this.running = false;
			this.paused = true;
		}
	}

	/** A paused timer goes on for the time it had left, then repeats as it was started to. */
	public void resume(final CSimulation simulation) {
		if (this.paused) {
			final float timeout = this.timeoutTime;
			// Uses the same swap as startRepeatingTimerWithDelay: the leftover time drives this
			// one start, and later repeats use the full timeout.
			this.timeoutTime = this.remainingWhenPaused;
			start(simulation);
			this.timeoutTime = timeout;
		}
	}

	/** The seconds until the timer fires; those it had left while paused; 0 when it is stopped. */
	public float getRemainingTime(final CSimulation simulation) {
		if (this.running) {
			// Exact timers subtract game times directly, while others count the steps left: due on
			// step 116 at step 110 gives 6 * 0.05 = 0.3 s. The max keeps a timer that is due now
			// from reporting a negative time.
			return (float) Math.max(0, isExactTiming() ? this.fireTime - currentTime(simulation)
					: (this.engineFireTick - simulation.getGameTurnTick()) * (double) STEP_TIME);
		}
		return this.paused ? this.remainingWhenPaused : 0;
	}

	/** Stops the timer for good, paused or not. */
	public void kill(final CSimulation simulation) {
		// Unlike pause, nothing is kept, so a later resume does nothing; repeats stays set for any
		// later start.
		simulation.unregisterTimer(this);
		this.running = false;
		this.paused = false;
	}

	/**
	 * Called by the simulation on the step the timer is due. A repeating timer is due again one
	 * timeout after the step it was due on, and the simulation queues it again when it is still
	 * running after {@link #onFire}, which may pause, kill or restart it.
	 */
	public void fire(final CSimulation simulation) {
		// The next step is set before onFire, so a start, pause or kill inside onFire overrides
		// it.
		if (this.repeats) {
			if (isExactTiming()) {
				// Adds to the previous due time, not to the current time, so lateness does not
				// build up: 0.8 s repeats from step 0 fall on steps 16, 32 and 48.
				this.fireTime += exactLength(this.timeoutTime);
				this.engineFireTick = stepAt(simulation, this.fireTime);
			}
			else {
				// Plain timers add whole steps to the step they were due on.
				this.engineFireTick += Math.max(1, wholeSteps(this.timeoutTime));
			}
		}
		else {
			// Cleared before onFire, so a one-shot timer that onFire starts again stays running.
			this.running = false;
		}
		onFire(simulation);
	}

	public float getTimeoutTime() {
		return this.timeoutTime;
	}

	public void setTimeoutTime(final float timeoutTime) {
		// Takes effect at the next start or repeat; the step already set does not change.
		this.timeoutTime = timeoutTime;
	}

	/** The step on which the timer fires next. */
	public int getEngineFireTick() {
		return this.engineFireTick;
	}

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

	public void setRepeats(final boolean repeats) {
		// Changing this on a running timer only changes what the next fire does.
		this.repeats = repeats;
	}
}
