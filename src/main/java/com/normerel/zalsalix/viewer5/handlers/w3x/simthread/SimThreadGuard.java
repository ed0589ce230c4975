package com.normerel.zalsalix.viewer5.handlers.w3x.simthread;

/**
 * Hooks for thread-ownership checks between the GL and simulation threads. All
 * of them are inert.
 */
public final class SimThreadGuard {
	/**
	 * Checks guarded by this constant never run.
	 */
	public static final boolean ENABLED = false;

	private SimThreadGuard() {
	}

	/**
	 * Every hook returns at once without doing anything or throwing.
	 */
	public static void assertGl() {
	}

	public static void assertSim() {
	}

	public static void count(final String name, final String point) {
	}

	public static void registerGl(final Thread thread) {
	}

	public static void registerSim(final Thread thread) {
	}

	public static void renderHoldsSimulation(final boolean held) {
	}

	public static void renderOwnsSimulation(final boolean owned) {
	}

	public static void reset() {
	}
}
