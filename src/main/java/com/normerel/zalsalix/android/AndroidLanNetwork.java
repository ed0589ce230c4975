/*
 * Wires the LAN transport to Android. The discovery and session locks are each counted per caller
 * under this object's lock. The first acquire takes the system locks, and only the release that
 * brings the count back to zero frees them. The system locks are made non reference counted, so
 * that one release frees them. Address lists from the base class are extended with Wi-Fi and
 * Ethernet link addresses read from ConnectivityManager, skipping duplicates. Transport log lines
 * go to the Android log.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zalsalix.lan.transport.DefaultLanNetwork;
import net.zalsalix.lan.transport.LanLog;

/**
 * The Android wiring of the LAN transport.
 *
 * The discovery lock is a multicast lock, so broadcasts are received. The
 * session lock holds a Wi-Fi lock and a partial wake lock and starts
 * {@link LanSessionService}.
 *
 * Interfaces whose names start like mobile data interfaces (rmnet, tun and
 * the like) are refused, and the Wi-Fi and Ethernet link addresses are added
 * to the addresses found by the base class.
 */
public final class AndroidLanNetwork extends DefaultLanNetwork {
	private static final String TAG = "ZalsalixLan";
	/**
	 * Checked as prefixes of the lower-cased interface name: "rmnet_data0" is refused and "wlan0"
	 * is accepted.
	 */
	private static final String[] MOBILE_DATA = {"rmnet", "ccmni", "pdp", "tun", "dummy", "v4-", "ipsec"};

	private final Context context;
	/**
	 * Number of outstanding discovery acquires; the multicast lock is wanted while this is above
	 * zero.
	 */
	private int discoveryHolds;
	/**
	 * Number of outstanding session acquires; the Wi-Fi lock, wake lock and service are wanted
	 * while this is above zero.
	 */
	private int sessionHolds;
	private WifiManager.MulticastLock multicastLock;
	private WifiManager.WifiLock wifiLock;
	private PowerManager.WakeLock cpuLock;

	public AndroidLanNetwork(final Context context) {
		this.context = context.getApplicationContext();
		// Warnings are logged with their error; other messages are logged at info level and their
		// error is dropped.
		LanLog.setSink((warning, message, error) -> {
			if (warning) {
				Log.w(TAG, message, error);
			}
			else {
				Log.i(TAG, message);
			}
		});
	}

	@Override
	public boolean acceptInterface(final NetworkInterface ni) {
		// Locale.ROOT keeps the lower-casing the same on every device locale, so the prefix match
		// does not change with the language.
		final String name = ni.getName().toLowerCase(Locale.ROOT);
		for (final String prefix : MOBILE_DATA) {
			if (name.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<InetAddress> localAddresses() {
		final List<InetAddress> result = super.localAddresses();
		for (final LinkAddress link : linkAddresses()) {
			if (link.getAddress().isSiteLocalAddress() && !result.contains(link.getAddress())) {
				result.add(link.getAddress());
			}
		}
		return result;
	}

	@Override
	public List<InetAddress> broadcastAddresses() {
		final List<InetAddress> result = super.broadcastAddresses();
		for (final LinkAddress link : linkAddresses()) {
			// Link addresses with no broadcast address (null) are skipped, as are ones the base
			// class already found.
			final InetAddress broadcast = broadcastOf(link.getAddress(), link.getPrefixLength());
			if ((broadcast != null) && !result.contains(broadcast)) {
				result.add(broadcast);
			}
		}
		return result;
	}

	/** The IPv4 link addresses of the Wi-Fi and Ethernet networks, with their prefix lengths. */
	private List<LinkAddress> linkAddresses() {
		final List<LinkAddress> result = new ArrayList<>();
		try {
			final ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
			for (final Network network : manager.getAllNetworks()) {
				final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
				final LinkProperties properties = manager.getLinkProperties(network);
				// Networks missing capabilities or properties, or lacking both Wi-Fi and Ethernet
				// transport, are skipped, so mobile data links add nothing here.
				if ((capabilities == null) || (properties == null)
					|| !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
						|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
					continue;
				}
				for (final LinkAddress link : properties.getLinkAddresses()) {
					// IPv6 link addresses are dropped.
					if (link.getAddress() instanceof Inet4Address) {
						result.add(link);
					}
				}
			}
		}
		catch (final RuntimeException exc) {
			// the addresses found so far are still returned
			Log.w(TAG, "Cannot read the networks", exc);
		}
		return result;
	}

	@Override
	public synchronized void acquireDiscoveryLock() {
		// Post-increment: only the call that moves the count from 0 to 1 goes on; a second call
		// sees 1 and returns. A failed acquire still counts, so later releases stay balanced.
		if (discoveryHolds++ != 0) {
			return;
		}
		try {
			final WifiManager wifi = context.getSystemService(WifiManager.class);
			multicastLock = wifi.createMulticastLock("zalsalix:lan-search");
			multicastLock.setReferenceCounted(false);
			multicastLock.acquire();
		}
		catch (final RuntimeException exc) {
			Log.w(TAG, "Cannot take the multicast lock", exc);
		}
	}

	@Override
	public synchronized void releaseDiscoveryLock() {
		// A release with no hold is ignored, so the count never goes negative; only the release
		// that reaches zero frees the lock.
		if ((discoveryHolds <= 0) || (--discoveryHolds != 0)) {
			return;
		}
		if (multicastLock != null) {
			if (multicastLock.isHeld()) {
				multicastLock.release();
			}
			multicastLock = null;
		}
	}

	@Override
	public synchronized void acquireSessionLock() {
		if (sessionHolds++ > 0) {
			return;
		}
		try {
			final WifiManager wifi = context.getSystemService(WifiManager.class);
			// Low-latency mode on Android 10 and later, high-performance mode before it.
			final int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
				: WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			wifiLock = wifi.createWifiLock(mode, "zalsalix:lan-game");
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();

			final PowerManager power = context.getSystemService(PowerManager.class);
			cpuLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalsalix:lan-game");
			cpuLock.setReferenceCounted(false);
			// If the Wi-Fi step throws, this wake lock is not taken, yet the service start below
			// is still tried.
			cpuLock.acquire();
		}
		catch (final RuntimeException exc) {
			Log.w(TAG, "Cannot take the Wi-Fi or CPU lock", exc);
		}
		try {
			LanSessionService.start(context);
		}
		catch (final RuntimeException exc) {
			// the session goes on without the service
			Log.w(TAG, "Cannot start the session service", exc);
		}
	}

	@Override
	public synchronized void releaseSessionLock() {
		// An unmatched release is ignored; only the last matching release frees the locks and
		// stops the service.
		if ((sessionHolds == 0) || (--sessionHolds > 0)) {
			return;
		}
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if ((cpuLock != null) && cpuLock.isHeld()) {
			cpuLock.release();
		}
		// Cleared so the next first acquire creates new locks.
		wifiLock = null;
		cpuLock = null;
		LanSessionService.stop(context);
	}
}
