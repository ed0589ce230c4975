package net.zalsalix.lan.transport;

import java.net.InetAddress;

import net.zalsalix.lan.protocol.LanData$GameInfo;

/** A discovered game, the address it came from and when it was last seen. */
public final class LanDiscovery$Found {
	public final LanData$GameInfo info;
	public final InetAddress address;
	/**
	 * A LanLoop.nowMs() time refreshed only by announcements, not by portrait updates.
	 */
	public final long lastSeen;

	public LanDiscovery$Found(LanData$GameInfo info, InetAddress address, long lastSeen) {
		this.info = info;
		this.address = address;
		this.lastSeen = lastSeen;
	}
}
