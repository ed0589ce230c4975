package com.normerel.zalsalix.viewer5.handlers.w3x;

import java.util.ArrayList;
import java.util.List;

/**
 * Limits how many plays may run at once, tracking the end time of each.
 */
final class PlayLimit {
	/**
	 * The end times of running plays, each start + duration.
	 */
	private final List<Long> ends = new ArrayList<>();

	public PlayLimit() {
	}

	/**
	 * Starts the play, or refuses it when the limit of running plays is reached.
	 *
	 * @param duration zero or less never counts and is always let through
	 */
	public boolean tryStart(final long start, final long duration, final int limit) {
		if (duration <= 0) {
			return true;
		}
		// drop plays that have ended by the start time
		for (int i = this.ends.size() - 1; i >= 0; i--) {
			// A play that ends exactly at the new start no longer counts. For example, with ends
			// {100, 300}, limit 2 and start 100, the play is let in.
			if (this.ends.get(i).longValue() <= start) {
				this.ends.remove(i);
			}
		}
		// A limit of zero or less refuses every play with a positive duration.
		if (this.ends.size() >= limit) {
			return false;
		}
		this.ends.add(start + duration);
		return true;
	}
}
