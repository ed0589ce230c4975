/*
 * Runs one queued action on a target chosen by kind: closing a standby's server, reporting a
 * finished map, renewing the network, closing a connection, firing a timer, failing a timed-out
 * connect, or closing a server socket. The target is cast to the type its kind expects, so each
 * kind must come with its matching target.
 */
package net.zalsalix.lan.client;

import java.io.IOException;

import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.transport.CloseTask;
import net.zalsalix.lan.transport.DefaultLanNetwork;
import net.zalsalix.lan.transport.LanLoop;
import net.zalsalix.lan.transport.LanLog;
import net.zalsalix.lan.transport.TimedTask;

public final class DeferredAction implements Runnable {
	private static final byte HOST_CLOSE = 0;
	private static final byte MAP_LOADED = 2;
	private static final byte NETWORK_RENEW = 3;
	private static final byte CLOSE = 4;
	private static final byte TIMER_FIRE = 5;
	private static final byte CONNECT_TIMEOUT = 6;
	private static final byte SERVER_CLOSE = 7;

	public final byte kind;
	public final Object target;

	public DeferredAction(Object target, byte kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {
			case HOST_CLOSE -> {
				LanStandby standby = (LanStandby) target;
				LanLoop.ServerHandle server = standby.server;
				if (server != null) {
					// The socket is closed on the server's own loop by a second action of kind
					// SERVER_CLOSE, while the standby drops its reference at once.
					server.loop.run(new DeferredAction(server, SERVER_CLOSE));
					standby.server = null;
				}
			}
			case MAP_LOADED -> {
				MapDownloadCallback callback = (MapDownloadCallback) target;
				LanClient.Listener listener = ((LanClient) callback.owner).listener;
				int size = ((LanData.MapInfo) callback.info).size;
				listener.onMapProgress(size, size);
			}
			case NETWORK_RENEW -> {
				DefaultLanNetwork network = (DefaultLanNetwork) target;
				try {
					network.renew();
				} finally {
					// finally clears the renewing flag even when renew throws, so it never stays
					// set.
					DefaultLanNetwork.clearRenewing(network);
				}
			}
			case CLOSE -> {
				CloseTask task = (CloseTask) target;
				task.connection.doClose(task.reason);
			}
			case TIMER_FIRE -> {
				TimedTask task = (TimedTask) target;
				// Cancelling only sets a flag, so the check here is what skips the task.
				if (!task.handle.cancelled) {
					task.task.run();
				}
			}
			case CONNECT_TIMEOUT -> ((LanLoop.ConnectOp) target).fail(new IOException("connect timed out"));
			default -> {
				LanLoop.ServerHandle handle = (LanLoop.ServerHandle) target;
				// The handle leaves the loop's server list before its channel closes; a close
				// failure is only logged.
				handle.loop.servers.remove(handle);
				try {
					handle.channel.close();
				} catch (IOException e) {
					LanLog.warn("closing server socket", e);
				}
			}
		}
	}
}
