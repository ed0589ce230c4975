package net.zalsalix.lan.client;

import java.io.IOException;
import java.net.InetSocketAddress;

import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;

/**
 * One connection attempt during a migration: kind 0 dials another candidate, kind 1 our own promoted
 * host. By the time the socket opens, another attempt may already have succeeded.
 */
public final class ConnectAttempt implements LanLoop.ConnectCallback {
	public final byte kind;
	public final LanClient owner;
	public final InetSocketAddress addr;

	public ConnectAttempt(LanClient owner, InetSocketAddress addr, byte kind) {
		this.kind = kind;
		this.owner = owner;
		this.addr = addr;
	}

	@Override
	public final void onConnected(LanConnection c) {
		switch (kind) {
			case 0 -> {
				// Kept only if the migration is still waiting for a connection; otherwise a late
				// socket is closed.
				if (owner.migrating && owner.conn == null) {
					owner.lastAddress = addr;
					owner.attach(c, true, true);
					LanLoop loop = owner.loop;
					// Watchdog for this candidate: hostGoneMs plus migrateWaitMs to get past the
					// handshake.
					owner.candidateTimer = loop.schedule(loop.timings.hostGoneMs + owner.loop.timings.migrateWaitMs,
						new HostTask(this, c, (byte) 15));
				} else {
					c.close("not needed");
				}
			}
			default -> {
				// Our own host is attached whenever there is no connection, even if the migration
				// has already stopped.
				if (owner.conn != null) {
					c.close("not needed");
				} else {
					owner.lastAddress = addr;
					owner.attach(c, true, true);
				}
			}
		}
	}

	@Override
	public final void onFailed(IOException e) {
		// Failures that come after the migration ended, or once a connection exists, are ignored.
		if (owner.migrating && owner.conn == null) {
			owner.nextCandidate();
		}
	}
}
