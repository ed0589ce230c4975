/*
 * Runs one deferred client action picked by kind: a listener notice, a reconnect retry, another
 * pass over migration candidates, or a restart of the game from its first turn.
 */
package net.zalsalix.lan.client;

import java.net.InetSocketAddress;

public final class ClientTask implements Runnable {
	public final byte kind;
	public final LanClient owner;

	public ClientTask(LanClient owner, byte kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0 -> owner.cancelDownload();
			case 1 -> {
				// Retries only while the reconnect window is open and no connection was made
				// meanwhile.
				if (owner.reconnectUntil != 0L && owner.conn == null) {
					InetSocketAddress addr = owner.lastAddress;
					owner.loop.run(new ReconnectTask(owner, addr, true));
				}
			}
			case 2 -> owner.listener.onReconnected();
			case 3 -> owner.listener.onCountdownCancel();
			case 4 -> owner.listener.onGo();
			case 5 -> owner.listener.onLagEnd();
			case 6 -> owner.listener.onCaughtUp();
			case 7 -> owner.finishCatchUp();
			case 8 -> owner.listener.onMigrating();
			case 9 -> {
				// Kind 9 restarts the candidate round unless a dial is under way; kind 10, the
				// wait for canHost, does not check that.
				if (owner.migrating && owner.conn == null && !owner.attempting) owner.nextCandidate();
			}
			case 10 -> {
				if (owner.migrating && owner.conn == null) owner.nextCandidate();
			}
			case 11 -> owner.loadedSent = true;
			// Clearing lastTurn to -1 makes attach ask for turns from 0, since it sends lastTurn +
			// 1.
			case 12 -> {
				owner.turns.clear();
				owner.lastTurn = -1;
				owner.ackedSentTo = -1;
				owner.pending.clear();
				owner.runningJoin = false;
				owner.held = false;
				owner.resetHistory();
				InetSocketAddress addr = owner.lastAddress;
				if (addr != null) owner.loop.run(new ReconnectTask(owner, addr, true));
			}
			default -> owner.listener.onReconnecting();
		}
	}
}
