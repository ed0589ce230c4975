/*
 * Keeps the process-wide LAN session, the network used to make new ones and the rejoin store. The
 * fields are volatile, so appState(), current() and onControlSchemeChanged() read them without
 * locking, while begin(), end() and endNow() synchronize to swap the current session. begin()
 * hands the new session the rejoin store held at that moment, so a store set later reaches only
 * sessions begun after it.
 */
package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.input.touch.ControlScheme;

import net.zalsalix.lan.RejoinStore;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.protocol.LanMessages.PlayerState;
import net.zalsalix.lan.transport.DefaultLanNetwork;
import net.zalsalix.lan.transport.LanNetwork;

/**
 * Holds the current LAN session, the network it uses and the rejoin store.
 */
public final class LanSessions
{
	private static volatile LanSession current;
	private static volatile RejoinStore rejoinStore;
	private static volatile LanNetwork network = new DefaultLanNetwork();

	private LanSessions()
	{
	}

	public static void appState(final boolean focused)
	{
		final LanSession session = LanSessions.current;
		if (session != null)
		{
			session.appState(focused);
		}
	}

	/** Publishes a session, closing the one it replaces. */
	public static synchronized void begin(final LanSession session)
	{
		final LanSession previous = LanSessions.current;
		LanSessions.current = session;
		session.setRejoinStore(LanSessions.rejoinStore);
		// Re-beginning the current session does not close it.
		if (previous != null && previous != session)
		{
			previous.close();
		}
	}

	public static LanSession current()
	{
		return LanSessions.current;
	}

	public static synchronized void end(final LanSession session)
	{
		// Another session may already be current; it stays current, and only the one passed in is
		// closed.
		if (LanSessions.current == session)
		{
			LanSessions.current = null;
		}
		// The session is closed here only if retire() returns false.
		if (!session.retire())
		{
			session.close();
		}
	}

	/** Clears the session and closes it at once, without retiring it. */
	public static synchronized void endNow(final LanSession session)
	{
		if (LanSessions.current == session)
		{
			LanSessions.current = null;
		}
		session.close();
	}

	public static LanNetwork network()
	{
		return LanSessions.network;
	}

	public static void onControlSchemeChanged(final ControlScheme scheme)
	{
		final LanSession session = LanSessions.current;
		final LanClient client = session == null ? null : session.client();
		if (client != null)
		{
			// Sends the new scheme as protocolScheme() encodes it; nothing is sent while no
			// session or client exists.
			client.send(new PlayerState(0, protocolScheme(scheme)));
		}
	}

	public static int protocolScheme(final ControlScheme scheme)
	{
		// 1 for mouse and keyboard and 0 for every other scheme, matching the value LanPlay reads
		// as keyboard and mouse.
		return scheme == ControlScheme.MOUSE_KEYBOARD ? 1 : 0;
	}

	public static RejoinStore rejoinStore()
	{
		return LanSessions.rejoinStore;
	}

	public static void setNetwork(final LanNetwork network)
	{
		LanSessions.network = network;
	}

	public static void setRejoinStore(final RejoinStore rejoinStore)
	{
		LanSessions.rejoinStore = rejoinStore;
	}
}
