/*
 * Runs a close on a LanConnection: kind 0 closes at once, and any other kind closes after queued
 * output drains.
 */
package net.zalsalix.lan.transport;

import net.zalsalix.lan.client.DeferredAction;

public final class CloseTask implements Runnable
{
	public final byte kind;
	public final LanConnection connection;
	public final String reason;

	public CloseTask(final LanConnection connection, final String reason, byte kind)
	{
		this.kind = kind;
		this.connection = connection;
		this.reason = reason;
	}

	public final void run()
	{
	switch (kind)
	{
	case 0:
		connection.doClose(reason);
	break;
	default:
		// A flush-close request on a closed connection does nothing.
		if (!connection.closed)
		{
			connection.closeAfterFlushReason = reason;
			connection.loop.schedule(2000, new DeferredAction(this, (byte) 4));
			// Half-closes at once if no output is queued or delayed.
			connection.maybeFinishClose();
		}
	break;
	} }
}
