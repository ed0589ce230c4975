/*
 * Records the checksum reported for one tick and sends it to the host, both skipped while the
 * client is held after a resync. The record stops growing at 200000 ticks, after which only ticks
 * already present are overwritten.
 */
package net.zalsalix.lan.client;

import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.transport.LanConnection;

public final class ChecksumReport implements Runnable {
	public final LanClient owner;
	public final int tick;
	public final int crc;

	public ChecksumReport(LanClient owner, int tick, int crc) {
		this.owner = owner;
		this.tick = tick;
		this.crc = crc;
	}

	@Override
	public final void run() {
		if (!owner.held && (owner.reportedSums.size() < 200000 || owner.reportedSums.containsKey(tick))) {
			owner.reportedSums.put(tick, crc);
		}
		if (!owner.held) {
			LanConnection c = owner.conn;
			if (c != null) c.send(new LanMessages.Checksum(tick, crc));
		}
	}
}
