package net.zalsalix.lan.transport;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import net.zalsalix.lan.client.DeferredAction;

/**
 * The stock {@link LanNetwork}: enumerates the host's interfaces, derives each broadcast from the
 * interface address and its prefix, caches that enumeration briefly and serves it stale while a
 * refresh runs; the locks are no-ops.
 */
public class DefaultLanNetwork implements LanNetwork {
	/** Below this age a snapshot is served as-is. */
	private static final long FRESH_MS = 2000;
	/** Beyond this age a snapshot is discarded and the enumeration run again. */
	private static final long STALE_OK_MS = 30000;

	private DefaultLanNetwork.Snapshot snapshot;
	/** A refresh is in flight; further lookups serve the stale snapshot instead of piling up. */
	private boolean renewing;

	/** Lets the next stale lookup start another background refresh. */
	public static void clearRenewing(final DefaultLanNetwork network) {
		network.renewing = false;
	}

	public static InetAddress broadcastOf(final InetAddress address, final int prefix) {
		// Java masks int shift counts to five bits, so a prefix of 0 would shift by 0 rather than
		// 32. A /32 has no host bits. Both are therefore refused.
		if (!(address instanceof Inet4Address) || prefix < 1 || prefix > 31) {
			return null;
		}
		final byte[] octets = address.getAddress();
		final int ip = ((octets[0] & 0xff) << 24) | ((octets[1] & 0xff) << 16) | ((octets[2] & 0xff) << 8)
				| (octets[3] & 0xff);
		final int broadcast = ip | ~(0xffffffff << (32 - prefix));
		try {
			return InetAddress.getByAddress(new byte[] { (byte) (broadcast >>> 24), (byte) (broadcast >>> 16),
					(byte) (broadcast >>> 8), (byte) broadcast });
		} catch (final UnknownHostException impossible) {
			// From a literal 4-octet array.
			return null;
		}
	}

	/** Whether this interface's addresses form part of the game network. */
	public boolean acceptInterface(final NetworkInterface nif) {
		return true;
	}

	@Override
	public boolean isNetworkAvailable() {
		// True only when some up, non-loopback interface has a site-local IPv4 address. This may
		// run a blocking enumeration.
		return !localAddresses().isEmpty();
	}

	@Override
	public List broadcastAddresses() {
		// Returns a copy, so callers never mutate the snapshot's shared list.
		return new ArrayList<>(snapshot(true).broadcast);
	}

	public List localAddresses() {
		return new ArrayList<>(snapshot(false).local);
	}

	public final DefaultLanNetwork.Snapshot snapshot(final boolean includeBroadcast) {
		final DefaultLanNetwork.Snapshot current;
		synchronized (this) {
			current = this.snapshot;
		}
		// No snapshot yet counts as infinitely old and forces a synchronous enumeration. nanoTime
		// is used for the age so that wall-clock changes cannot distort it.
		final long ageMs = (current == null) ? Long.MAX_VALUE : (System.nanoTime() - current.taken) / 1000000;
		if (ageMs < FRESH_MS) {
			return current;
		}
		// Local-address lookups never take the stale path: past FRESH_MS they always enumerate
		// synchronously.
		if (!includeBroadcast || ageMs >= STALE_OK_MS) {
			return renew();
		}
		// A listing a little past its date is still served while a background refresh replaces it;
		// only a long-stale one blocks on a fresh enumeration.
		synchronized (this) {
			if (this.renewing) {
				return current;
			}
			this.renewing = true;
		}
		// The thread is started outside the monitor, so enumeration never runs while this lock is
		// held. As a daemon, it does not keep the process alive.
		final Thread thread = new Thread(new DeferredAction(this, (byte) 3), "lan-interfaces");
		thread.setDaemon(true);
		thread.start();
		return current;
	}

	public final DefaultLanNetwork.Snapshot renew() {
		final DefaultLanNetwork.Snapshot fresh = new DefaultLanNetwork.Snapshot();
		try {
			// The limited broadcast address always comes first, so the list is never empty, even
			// if enumeration fails.
			fresh.broadcast.add(InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 }));
			final Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			if (nifs != null) {
				for (final NetworkInterface nif : Collections.list(nifs)) {
					if (!nif.isUp() || nif.isLoopback() || !acceptInterface(nif)) {
						continue;
					}
					for (final InetAddress address : Collections.list(nif.getInetAddresses())) {
						if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
							fresh.local.add(address);
						}
					}
					// The OS-reported broadcast is preferred. The prefix-derived one is a
					// fallback, and contains() drops duplicates across interfaces.
					for (final InterfaceAddress bound : nif.getInterfaceAddresses()) {
						final InetAddress candidate;
						if (bound.getBroadcast() != null) {
							candidate = bound.getBroadcast();
						} else {
							candidate = broadcastOf(bound.getAddress(), bound.getNetworkPrefixLength());
						}
						if (candidate != null && !fresh.broadcast.contains(candidate)) {
							fresh.broadcast.add(candidate);
						}
					}
				}
			}
		} catch (final IOException e) {
			// Whatever was gathered before the failure is still published as the new snapshot.
			LanLog.warn("cannot enumerate interfaces", e);
		}
		synchronized (this) {
			// If two refreshes overlap, the one finishing last wins.
			this.snapshot = fresh;
		}
		return fresh;
	}

	@Override
	public void acquireDiscoveryLock() {
	}

	@Override
	public void releaseDiscoveryLock() {
	}

	@Override
	public void acquireSessionLock() {
	}

	@Override
	public void releaseSessionLock() {
	}

	/**
	 * One enumeration of this device's interfaces, dated so that a stale one can be told from an
	 * absent one.
	 */
	public static final class Snapshot {
		public final ArrayList local = new ArrayList<>();
		public final ArrayList broadcast = new ArrayList<>();
		/**
		 * Comparable only with other System.nanoTime readings, never with wall-clock time.
		 */
		public final long taken = System.nanoTime();
	}
}
