package net.zalsalix.lan.transport;

import java.net.InetAddress;
import java.util.List;

/**
 * The host environment the presence announcer needs: broadcast addresses and
 * power locks.
 */
public interface LanNetwork {
	/**
	 * Broadcast addresses worth a probe.
	 */
	List<InetAddress> broadcastAddresses();

	/**
	 * Session and discovery locks are separate acquire/release pairs.
	 */
	void acquireSessionLock();

	void releaseSessionLock();

	void acquireDiscoveryLock();

	void releaseDiscoveryLock();

	/**
	 * Whether a network usable for discovery is present.
	 *
	 * @return whether discovery is possible at all
	 */
	boolean isNetworkAvailable();
}
