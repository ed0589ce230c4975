package net.zalsalix.lan.transport;

import androidx.tracing.Trace;

/** A frame held off the wire by the injector, with the moment it may move. */
public final class LanConnection$Delayed {
	/**
	 * Measured in LanLoop.nowMs time. Inbound entries use message, and outbound entries use frame.
	 */
	public final long release;
	public final Trace message;
	public final byte[] frame;

	public LanConnection$Delayed(final long release, final Trace message, final byte[] frame) {
		this.release = release;
		this.message = message;
		this.frame = frame;
	}
}
