package com.normerel.zalsalix.util;

/**
 * A way for code far from the display to ask for a maximum rendering rate.
 *
 * <p>The receiver is published through the static {@link Holder}; requests made before one is installed are ignored.
 */
public interface DisplayRateHint {

	/**
	 * Requests at most the given rate.
	 *
	 * @param fps maximum frames per second
	 */
	void frameCap(int fps);

	/**
	 * Holds the currently installed receiver.
	 */
	final class Holder {
		/**
		 * volatile makes an install on one thread visible to callers on any thread without
		 * locking.
		 */
		private static volatile DisplayRateHint installed;

		private Holder() {
		}

		/**
		 * Forwards to the installed receiver, if one has been registered yet.
		 */
		public static void frameCap(final int fps) {
			// Reading the field once means a concurrent re-install cannot swap the receiver
			// between the null check and the call.
			final DisplayRateHint target = installed;
			if (target != null) {
				target.frameCap(fps);
			}
		}

		public static void install(final DisplayRateHint target) {
			installed = target;
		}
	}
}
