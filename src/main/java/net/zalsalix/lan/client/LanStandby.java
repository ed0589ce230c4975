/*
 * Receives connections during a host change. onAccept makes this the listener of each new
 * connection until a host exists. onMessage then either holds the connection with its first
 * message and a timer, or passes it to this machine's host with that message replayed. onClosed
 * drops a held entry and cancels its timer, and redirect answers a held player with the address of
 * the followed host. Everything runs on the loop thread, so held needs no lock.
 */
package net.zalsalix.lan.client;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import net.zalsalix.lan.host.ConnectionAcceptor;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.protocol.LanMessage;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;

/**
 * A client's listening port for taking the game over. Players who lost the host and dial this
 * machine are held here until it is clear who hosts: this machine, which then hands them to its
 * new host, or another, to which they are redirected. Loop thread.
 */
public final class LanStandby implements LanLoop.AcceptListener, LanConnection.Listener {
	/** A connection waiting with the first message it sent. */
	public static final class Held {
		public final LanConnection connection;
		public final LanMessage first;
		public LanLoop.Timer timer;

		public Held(final LanConnection connection, final LanMessage first) {
			this.connection = connection;
			this.first = first;
		}
	}

	public final LanLoop loop;
	public final ConnectionListener listener;
	public final ArrayList<Held> held = new ArrayList<>();
	public LanLoop.ServerHandle server;
	/** This machine's host once it took the game over; null before. */
	public LanHost host;

	public LanStandby(final LanLoop loop, final ConnectionListener listener) {
		this.loop = loop;
		this.listener = listener;
	}

	@Override
	public void onAccept(final LanConnection connection) {
		// Once a host exists, new connections go straight to its acceptor and never reach held.
		if (this.host != null) {
			new ConnectionAcceptor(this.host).onAccept(connection);
		} else {
			connection.listener = this;
		}
	}

	@Override
	public void onMessage(final LanConnection connection, final LanMessage message) {
		// Accepted before this machine took over, heard from after: the new host answers.
		if (this.host != null) {
			this.host.connections.add(connection);
			final LanHost.Handler handler = new LanHost.Handler(this.host);
			connection.listener = handler;
			handler.onMessage(connection, message);
			return;
		}
		// Only the first message of a connection is kept; later ones are ignored while it waits.
		for (final Held h : this.held) {
			if (h.connection == connection) {
				return;
			}
		}
		final Held h = new Held(connection, message);
		// A held player waits hostGoneMs plus migrateWaitMs, then is dropped from held and closed
		// with "no host".
		h.timer = this.loop.schedule(this.loop.timings.hostGoneMs + this.loop.timings.migrateWaitMs, () -> {
			this.held.remove(h);
			connection.close("no host");
		});
		this.held.add(h);
	}

	@Override
	public void onClosed(final LanConnection connection, final String reason) {
		// Iterates over a copy because entries are removed inside the loop.
		for (final Held h : new ArrayList<>(this.held)) {
			if (h.connection == connection) {
				h.timer.cancelled = true;
				this.held.remove(h);
			}
		}
	}

	/** Sends a held player to the host this client follows now. */
	public void redirect(final LanConnection connection) {
		final InetSocketAddress to = this.listener.owner.lastAddress;
		// A missing or loopback address sends no Redirect; the player is still closed once pending
		// output is flushed.
		if (to != null && to.getAddress() != null && !to.getAddress().isLoopbackAddress()) {
			connection.send(new LanMessages.Redirect(to.getAddress().getHostAddress(), to.getPort()));
		}
		connection.closeAfterFlush("redirected");
	}
}
