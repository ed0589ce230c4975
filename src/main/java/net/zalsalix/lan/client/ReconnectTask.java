/*
 * Opens a new connection to a host address, closing any current one, and hands it to attach as a
 * join or rejoin. It clears the leaving, closed, rejected and ended flags so onClosed may retry on
 * the new connection.
 */
package net.zalsalix.lan.client;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.zalsalix.lan.ConnectTask;
import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;

public final class ReconnectTask implements Runnable {
	public final LanClient owner;
	public final InetSocketAddress address;
	public final boolean rejoin;

	public ReconnectTask(LanClient owner, InetSocketAddress address, boolean rejoin) {
		this.owner = owner;
		this.address = address;
		this.rejoin = rejoin;
	}

	@Override
	public final void run() {
		LanConnection old = owner.conn;
		if (old != null) {
			// conn is cleared before close, so the old connection's onClosed does nothing.
			owner.conn = null;
			old.close("reconnecting");
		}
		owner.leaving = false;
		owner.userClosed = false;
		owner.rejectedWhileReconnecting = false;
		owner.ended = false;
		owner.lastAddress = address;
		LanLoop loop = owner.loop;
		loop.run(new ConnectTask(loop, new LanLoop.ConnectCallback() {
			@Override
			public void onConnected(final LanConnection c) {
				owner.attach(c, rejoin, false);
			}

			@Override
			public void onFailed(final IOException error) {
				// Within the reconnect window a failed attempt is only retried.
				if (owner.reconnectUntil != 0L) {
					owner.retryLater("connect failed: " + error.getMessage());
				} else {
					// Outside a reconnect window the failure goes to the listener as an event of
					// kind 18.
					owner.fire(new HostTask((byte) 18, error, ReconnectTask.this, false));
				}
			}
		}, address, (byte) 3));
	}
}
