/*
 * Handles each new connection to a LanHost. A retired host closes it, and a host already holding
 * 32 connections rejects it. Otherwise the connection is stored, given a fresh Handler as its
 * listener, and a 5000 ms HostTask is scheduled with the handler as helloTimer.
 */
package net.zalsalix.lan.host;

import java.util.HashSet;

import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;

public final class ConnectionAcceptor implements LanLoop.AcceptListener {
    public final LanHost host;

    public ConnectionAcceptor(final LanHost lanHost) {
        host = lanHost;
    }

    @Override
    public final void onAccept(final LanConnection connection) {
        final LanHost lanHost = host;
        final HashSet<LanConnection> connections = lanHost.connections;
        // Retirement is checked before the count, so a retired host closes every new connection
        // however many are open.
        if (lanHost.retired) {
            connection.close("host left");
        }
        else if (connections.size() >= 32) {
            lanHost.reject(connection, new LanMessages.Reject(3, "Too many connections"));
        }
        else {
            connections.add(connection);
            final LanHost.Handler handler = new LanHost.Handler(host);
            connection.listener = handler;
            // time limit for the peer's hello
            handler.helloTimer = lanHost.loop.schedule(5000L, new HostTask((byte) 21, handler, connection, false));
        }
    }
}
