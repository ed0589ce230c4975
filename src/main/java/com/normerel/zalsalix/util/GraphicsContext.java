package com.normerel.zalsalix.util;

/**
 * Keeps a generation counter that is bumped whenever a GL context is created
 * or lost.
 */
public final class GraphicsContext {
	private static volatile int generation;

	private GraphicsContext() {
	}

	public static void contextCreated() {
		generation++;
	}

	/**
	 * The generation is bumped before dispose runs, so it changes even if dispose throws. The
	 * exception is logged and not rethrown.
	 */
	public static void disposeLost(final Runnable dispose) {
		generation++;
		try {
			dispose.run();
		}
		catch (final RuntimeException e) {
			Log.error(e);
		}
	}

	public static int generation() {
		return generation;
	}
}
