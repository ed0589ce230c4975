package net.zalsalix.lan.transport;

import androidx.tracing.Trace;

/** Both callbacks run on the loop thread. */
public interface LanConnection$Listener {
	/**
	 * Ping and Pong never reach here; deliver answers and consumes them.
	 */
	void onMessage(LanConnection connection, Trace message);

	void onClosed(LanConnection connection, String reason);
}
