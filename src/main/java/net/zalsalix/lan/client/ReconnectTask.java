package net.zalsalix.lan.client;

import java.net.InetSocketAddress;

import mpq.HashTable;

import net.zalsalix.lan.ConnectTask;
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
		// conn is cleared before closing, so onClosed ignores the old connection.
		LanConnection old = owner.conn;
		if (old != null) {
			owner.conn = null;
			old.close("reconnecting");
		}
		// Clears every flag that stops reconnecting, so this attempt starts fresh.
		owner.leaving = false;
		owner.userClosed = false;
		owner.rejectedWhileReconnecting = false;
		owner.ended = false;
		owner.lastAddress = address;
		LanLoop loop = owner.loop;
		HashTable table = new HashTable(this);
		loop.run(new ConnectTask(loop, table, address, (byte) 3));
	}
}
