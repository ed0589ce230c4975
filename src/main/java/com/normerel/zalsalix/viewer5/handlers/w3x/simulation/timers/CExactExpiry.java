/*
 * Keeps an exact expiry time and reports it through two paths: check returns true once the current
 * time reaches it, and when the expiry falls inside the next simulation step, check also schedules
 * an exact-timing timer that calls the Action at that time. Every reschedule or stop goes through
 * cancel, so at most one timer is pending.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;

/**
 * Remembers an expiration time exactly, and schedules a timer to notify it of
 * the expiration when it has time.
 */
public final class CExactExpiry {

	/**
	 * Tolerance for floating-point drift when comparing simulation times.
	 */
	private static final double TIME_EPSILON = 0.000000001;

	private CTimer pendingTimer;
	/**
	 * Infinity means no expiry, so check never returns true and never schedules a timer.
	 */
	private double expireTime = Double.POSITIVE_INFINITY;

	public void cancel(final CSimulation game) {
		if (this.pendingTimer != null) {
			final CTimer timer = this.pendingTimer;
			this.pendingTimer = null;
			timer.kill(game);
		}
	}

	public boolean check(final CSimulation game, final Action action) {
		final double curTime = CTimer.currentTime(game);
		if (curTime >= this.expireTime - TIME_EPSILON) {
			this.cancel(game);
			return true;
		}
		// expiry falls within the next simulation step
		if ((this.pendingTimer == null) && ((curTime + CTimer.STEP_TIME) > (this.expireTime + TIME_EPSILON))) {
			this.pendingTimer = new CTimer() {
				@Override
				public boolean isExactTiming() {
					return true;
				}

				@Override
				public void onFire(final CSimulation simulation) {
					// A cancelled or replaced timer no longer matches the field, so a stale fire
					// does nothing.
					if (CExactExpiry.this.pendingTimer == this) {
						CExactExpiry.this.pendingTimer = null;
						action.expire(simulation);
					}
				}

			};
			this.pendingTimer.startAt(game, this.expireTime);
		}
		return false;
	}

	public double getRemaining(final CSimulation game) {
		// Clamped at zero once expired; stays infinite after never.
		return Math.max(0, this.expireTime - CTimer.currentTime(game));
	}

	public void never(final CSimulation game) {
		this.cancel(game);
		this.expireTime = Double.POSITIVE_INFINITY;
	}

	public void postpone(final CSimulation game, final double delta) {
		// The pending timer was aimed at the old time, so it is dropped; a later check schedules
		// the new one.
		this.cancel(game);
		this.expireTime += delta;
	}

	public void start(final CSimulation game, final double duration) {
		this.startRemaining(game, CTimer.exactLength(duration));
	}

	public void startRemaining(final CSimulation game, final double duration) {
		this.cancel(game);
		this.expireTime = CTimer.currentTime(game) + duration;
	}

	public interface Action {
		void expire(CSimulation game);
	}

}
