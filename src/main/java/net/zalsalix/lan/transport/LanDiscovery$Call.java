package net.zalsalix.lan.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.zalsalix.lan.host.HostTask;

/**
 * Loop-thread calls of {@link LanDiscovery}: kind 0 opens the socket and starts the expiry timer,
 * any other kind returns a copy of the found games.
 */
public final class LanDiscovery$Call implements Callable<Object> {
	public final byte kind;
	public final LanDiscovery discovery;

	public LanDiscovery$Call(LanDiscovery discovery, byte kind) {
		this.kind = kind;
		this.discovery = discovery;
	}

	@Override
	public Object call() throws IOException {
		LanDiscovery discovery = this.discovery;
		switch (kind) {
		case 0: {
			LanNetwork network = discovery.network;
			LanLoop loop = discovery.loop;
			// Opening when a socket already exists does nothing.
			if (discovery.channel == null) {
				// The lock is taken before the socket and released again if any setup step fails.
				network.acquireDiscoveryLock();
				discovery.lockHeld = true;
				DatagramChannel socket = DatagramChannel.open();
				try {
					// Address reuse lets other sockets bind the same discovery port.
					socket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
					socket.setOption(StandardSocketOptions.SO_BROADCAST, true);
					socket.bind(new InetSocketAddress(discovery.bindPort));
					// Non-blocking mode is required before registering with the selector.
					socket.configureBlocking(false);
					discovery.key = socket.register(loop.selector, SelectionKey.OP_READ, discovery);
				} catch (IOException e) {
					socket.close();
					if (discovery.lockHeld) {
						discovery.lockHeld = false;
						network.releaseDiscoveryLock();
					}
					throw e;
				}
				// Assigned only after setup succeeded, so a failed open leaves channel null.
				discovery.channel = socket;
				loop.run(new HostTask(loop, new LanDiscovery$Task(discovery, (byte) 0), (byte) 26));
				// The first expiry sweep runs 1000 ms after opening.
				discovery.expiryTimer = loop.schedule(1000, new LanDiscovery$Task(discovery, (byte) 1));
			}
			return null;
		}
		default:
			// Returns a copy so callers off the loop thread never iterate the live map.
			return new ArrayList<>(discovery.games.values());
		}
	}
}
