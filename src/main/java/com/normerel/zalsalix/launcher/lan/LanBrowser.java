package com.normerel.zalsalix.launcher.lan;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanTimings;
import net.zalsalix.lan.transport.LanDiscovery;
import net.zalsalix.lan.transport.LanDiscovery.Found;
import net.zalsalix.lan.transport.LanLoop;
import net.zalsalix.lan.transport.LanNetwork;

/**
 * The client half of the Local panel: runs LAN discovery on its own loop,
 * searches periodically and collects the games found.
 */
public final class LanBrowser
{

	/**
	 * Milliseconds between periodic searches.
	 */
	private static final int SEARCH_MS = 2500;

	private long lastSearch;
	private final LanNetwork network;
	private final LanLoop loop;
	private final LanDiscovery discovery;

	public LanBrowser(final LanNetwork network, final LanTimings timings) throws IOException
	{
		// Listens and sends on port 6112.
		this(network, timings, LanProtocol.DEFAULT_PORT, LanProtocol.DEFAULT_PORT);
	}

	public LanBrowser(final LanNetwork network, final LanTimings timings, final int listenPort, final int sendPort)
		throws IOException
	{
		this.network = network;
		this.loop = new LanLoop("lan-browse", timings);
		this.discovery = new LanDiscovery(this.loop, network, listenPort, sendPort);
	}

	public void close()
	{
		this.loop.shutdown(400);
	}

	/**
	 * The games found so far, or an empty list when the loop cannot answer.
	 */
	public List<Found> games()
	{
		try
		{
			// Any exception, not only I/O, yields an empty list.
			return this.discovery.getGames();
		}
		catch (final Exception e)
		{
			return new ArrayList<>();
		}
	}

	public LanNetwork network()
	{
		return this.network;
	}

	/**
	 * Sends a search when at least {@link #SEARCH_MS} have passed since the last.
	 */
	public void poll(final long nowMs)
	{
		// lastSearch starts at 0, so before start() the first poll at 2500 or later sends. nowMs
		// must come from the same clock as start() uses. With a last search at 8000, a poll at
		// 10000 is 2000 ms later and sends nothing.
		if (nowMs - this.lastSearch < SEARCH_MS)
		{
			return;
		}
		this.lastSearch = nowMs;
		this.discovery.sendSearchOnly();
	}

	/**
	 * Asks each given host directly for its game.
	 */
	public void probe(final Collection<InetAddress> hosts)
	{
		for (final InetAddress host : hosts)
		{
			this.discovery.probeAddress(host);
		}
	}

	public void start() throws IOException
	{
		final LanLoop loop = this.loop;
		// The flags are set before the thread starts, so the thread sees them once it runs.
		loop.started = true;
		loop.running = true;
		loop.thread.start();
		try
		{
			// Discovery is opened only after the loop thread is running.
			this.discovery.open();
		}
		catch (final IOException e)
		{
			// The loop is already running; stop it before giving up.
			this.loop.shutdown(5000);
			throw e;
		}
		// The first search goes out at once, and the time is recorded so poll() waits a full
		// interval.
		this.discovery.sendSearchOnly();
		this.lastSearch = System.currentTimeMillis();
	}
}
