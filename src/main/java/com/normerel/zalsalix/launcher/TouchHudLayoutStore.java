package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.input.touch.TouchHudLayout;
import com.normerel.zalsalix.input.touch.TouchLayout;

/**
 * Persistence seam for the touch HUD's saved state: the {@link TouchHudLayout} plus menu
 * preference bits that are not part of it (multiboard presentation mode and the
 * experimental-controls gate). An implementation is installed through {@link Holder}.
 */
public interface TouchHudLayoutStore {
	/** Persist the current touch-HUD layout. */
	void save(TouchHudLayout layout);

	/** Whether multiboard presentation is in arena mode. Default {@code false}. */
	default boolean arenaMultiboard() {
		// Without an override, saveArenaMultiboard is a no-op, so this stays false.
		return false;
	}

	/** Persist arena-vs-per-player multiboard presentation mode. See {@link #arenaMultiboard}. */
	default void saveArenaMultiboard(boolean arena) {
	}

	/** Whether the experimental-controls gate is open. Default {@code false}. */
	default boolean experimentalControls() {
		return false;
	}

	/**
	 * Persist the current touch-controls {@code TouchLayout}, kept separate from
	 * {@link #save(TouchHudLayout)}'s layout.
	 */
	default void saveTouchLayout(TouchLayout layout) {
	}

	/** Static bridge to the installed store; {@link #get()} returns {@code null} until one is installed. */
	final class Holder {
		/**
		 * volatile so a store installed on one thread is seen by get() on any other.
		 */
		private static volatile TouchHudLayoutStore installed = null;

		private Holder() {
		}

		public static TouchHudLayoutStore get() {
			// Callers must handle null, both before any install and after install(null).
			return installed;
		}

		public static void install(final TouchHudLayoutStore store) {
			// Replaces any earlier store; passing null uninstalls it.
			installed = store;
		}
	}
}
