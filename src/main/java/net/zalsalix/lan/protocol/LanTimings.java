package net.zalsalix.lan.protocol;

/** Mutable liveness thresholds, in milliseconds. */
public final class LanTimings {
	/**
	 * Every field is volatile so that a change from another thread is seen without locking.
	 */
	public volatile int loadTimeoutMs = 180000;
	public volatile int lagAfterMs = 2000;
	public volatile int absentAfterMs = 60000;
	public volatile int continueAfterMs = 30000;
	public volatile int claimAfterMs = 60000;
	public volatile int hostGoneMs = 5000;
	public volatile int migrateWaitMs = 5000;
	/** How long a client keeps trying to get back to its host. */
	public volatile int reconnectMs = 20000;
}
