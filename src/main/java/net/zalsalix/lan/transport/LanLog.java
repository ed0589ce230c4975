package net.zalsalix.lan.transport;

import com.normerel.zalsalix.util.Log;

/**
 * Log output for the LAN layer. Without a sink, messages go to the engine
 * log with a "LAN: " prefix.
 */
public final class LanLog {

	public interface Sink {
		void log(boolean warn, String message, Throwable t);
	}

	private static volatile Sink sink;
	private LanLog() {
	}

	/**
	 * Passing null sends output back to the engine log.
	 */
	public static void setSink(final Sink sink) {
		LanLog.sink = sink;
	}

	/** Informational message. */
	public static void info(final String message) {
		// The volatile is read once, so a concurrent setSink cannot null it between check and
		// call.
		final Sink s = sink;
		if (s != null) {
			s.log(false, message, null);
		}
		else {
			Log.info("LAN: " + message);
		}
	}

	public static void warn(final String message, final Throwable t) {
		final Sink s = sink;
		if (s != null) {
			s.log(true, message, t);
		}
		else {
			Log.warn("LAN: " + message, t);
		}
	}

	public static void warn(final String message) {
		warn(message, null);
	}
}
