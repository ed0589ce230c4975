/*
 * Signals malformed or oversized wire data; callers must catch it.
 */
package net.zalsalix.lan.protocol;

public final class LanProtocolException extends Exception {
	public LanProtocolException(final String reason) {
		super(reason);
	}
}
