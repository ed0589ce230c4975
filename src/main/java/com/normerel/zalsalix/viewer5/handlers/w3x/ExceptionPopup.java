/*
 * Reports an error by passing it to the logger and returning, without rethrowing it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.normerel.zalsalix.util.Log;

/**
 * Tells of an error that the game goes on after. Without an interface to show it in, the game's
 * log holds it.
 */
final class ExceptionPopup {
	private ExceptionPopup() {
	}

	static void display(final Throwable error) {
		Log.error(error);
	}
}
