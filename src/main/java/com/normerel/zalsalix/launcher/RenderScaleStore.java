package com.normerel.zalsalix.launcher;

/** Persistence hook for the render scale preference. */
public interface RenderScaleStore {
	/** Whole percent. */
	int percent();

	/** Writes the preference. */
	void set(int percent);

	/** Install-once registry for the store. */
	final class Holder {
		/**
		 * Volatile so a store installed on one thread is seen by get on another. get returns null
		 * until install is called, and a later install replaces the store.
		 */
		private static volatile RenderScaleStore installed;

		private Holder() { }

		public static RenderScaleStore get() { return installed; }

		public static void install(RenderScaleStore store) { installed = store; }
	}
}
