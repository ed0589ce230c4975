package net.zalsalix.lan.transport;

import java.util.Random;

/**
 * Fault injection for {@link LanLoop}; inert unless a knob is set. All knobs are volatile and may
 * be set from any thread.
 *
 * <p>A delivery is released at {@code now + delay + jitter}, but no earlier than the end of a
 * freeze and no earlier than the given floor.
 */
public final class LanFaultInjector {
	public volatile int delayMs, jitterMs;
	public volatile long frozenUntil;
	public volatile LanLoop loop;
	public final Random random;

	public LanFaultInjector(long seed) {
		this.random = new Random(seed);
	}

	public boolean isActive() {
		// A freeze counts as active only while its end still lies in the future.
		return delayMs > 0 || jitterMs > 0 || frozenUntil > LanLoop.nowMs();
	}

	/** {@code floorMs} is the earliest allowed release time. */
	public long releaseTime(long nowMs, long floorMs) {
		int jitter = 0;
		if (jitterMs > 0) {
			synchronized (random) {
				// nextInt(jitterMs + 1) yields 0 to jitterMs inclusive.
				jitter = random.nextInt(jitterMs + 1);
			}
		}
		// For example, now 1000, delay 50 and jitter 20 give 1070. A freeze until 1200 lifts that
		// to 1200, and a floor of 1300 lifts it to 1300.
		return Math.max(Math.max(nowMs + delayMs + jitter, frozenUntil), floorMs);
	}
}
