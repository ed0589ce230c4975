/*
 * Answers one read of client state for LanClient.query, which runs it on the loop thread and
 * waits; the kind picks the field.
 */
package net.zalsalix.lan.client;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import net.zalsalix.lan.RejoinKey;

public final class QueryTask implements Callable {
	public final byte kind;
	public final LanClient owner;

	public QueryTask(LanClient owner, byte kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final Object call() {
		return switch (kind) {
			// A client that is leaving no longer counts as in game.
			case 0 -> owner.inGame && !owner.leaving;
			case 1 -> owner.participantId;
			case 2 -> owner.mapFile;
			case 3 -> {
				RejoinKey k = null;
				// Before a Welcome there is no token and the key is null; a loopback host gives a
				// key without an address.
				if (owner.token != null) {
					// A loopback address is of no use to anyone else.
					String addr = null;
					InetSocketAddress a = owner.lastAddress;
					if (a != null && a.getAddress() != null && !a.getAddress().isLoopbackAddress()) {
						addr = a.getAddress().getHostAddress() + ":" + a.getPort();
					}
					k = new RejoinKey(owner.gameId, owner.token, addr);
				}
				yield k;
			}
			case 4 -> owner.promotedHost;
			default -> owner.setup;
		};
	}
}
