/*
 * Runs the transport over loopback with two event loops, a and b, started in the constructor and
 * shut down after each test; JUnit makes a new instance for every test, so each test gets fresh
 * loops. Listener callbacks push messages, close reasons and errors into blocking queues. The test
 * thread polls those queues with timeouts, so a missing event fails within seconds instead of
 * hanging. The tests cover connecting, ping round-trip time, closing seen from both ends, an
 * injected delay, failed connects and game discovery over UDP.
 */
package net.zalsalix.lan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import net.zalsalix.lan.ConnectTask;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessage;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanTimings;

public class LanTransportTest {
	/** This machine as the whole network: broadcasts go to 127.0.0.1. */
	public static final class LoopbackNetwork implements LanNetwork {
		@Override
		public List<InetAddress> broadcastAddresses() {
			return Collections.singletonList(InetAddress.getLoopbackAddress());
		}

		@Override
		public void acquireSessionLock() {
		}

		@Override
		public void releaseSessionLock() {
		}

		@Override
		public void acquireDiscoveryLock() {
		}

		@Override
		public void releaseDiscoveryLock() {
		}

		@Override
		public boolean isNetworkAvailable() {
			return true;
		}
	}

	private final LanLoop a = new LanLoop("a", new LanTimings()), b = new LanLoop("b", new LanTimings());

	public LanTransportTest() throws Exception {
		a.start();
		b.start();
	}

	@After
	public void stop() {
		a.shutdown(1000);
		b.shutdown(1000);
	}

	/**
	 * Messages and close reasons share one queue; a String taken from it is a close reason.
	 */
	private static LanConnection.Listener recorder(final BlockingQueue<Object> events) {
		return new LanConnection.Listener() {
			@Override
			public void onMessage(final LanConnection connection, final LanMessage message) {
				events.add(message);
			}

			@Override
			public void onClosed(final LanConnection connection, final String reason) {
				events.add(reason);
			}
		};
	}

	@Test
	public void pingGetsPongAndCloseReachesThePeer() throws Exception {
		final BlockingQueue<Object> served = new LinkedBlockingQueue<>(), dialled = new LinkedBlockingQueue<>();
		// Port 0 lets the system choose a free port, which server.port() reads back; the accept
		// callback gives each incoming connection the recording listener.
		final LanLoop.ServerHandle server = a.listen(0, c -> c.listener = recorder(served));
		final BlockingQueue<LanConnection> connected = new LinkedBlockingQueue<>();
		b.run(new ConnectTask(b, new LanLoop.ConnectCallback() {
			@Override
			public void onConnected(final LanConnection connection) {
				connection.listener = recorder(dialled);
				connected.add(connection);
			}

			@Override
			public void onFailed(final java.io.IOException error) {
				dialled.add(error);
			}
		}, new InetSocketAddress("127.0.0.1", server.port()), (byte) 2));
		final LanConnection conn = connected.poll(3, TimeUnit.SECONDS);
		assertNotNull(conn);
		conn.send(new LanMessages.Ping(LanLoop.nowMs()));
		conn.send(new LanMessages.Chat(0, 1, "hi"));
		assertEquals("hi", ((LanMessages.Chat) served.poll(3, TimeUnit.SECONDS)).text);
		final long until = System.currentTimeMillis() + 3000;
		// rttMs stays below zero until the Pong to the Ping above comes back; the wait checks
		// every 10 ms for up to 3 s.
		while (conn.rttMs < 0 && System.currentTimeMillis() < until) {
			Thread.sleep(10);
		}
		assertTrue(conn.rttMs >= 0);
		conn.close("bye");
		// The side that closes sees its own reason, and the other side sees the fixed text "closed
		// by peer".
		assertEquals("bye", dialled.poll(3, TimeUnit.SECONDS));
		assertEquals("closed by peer", served.poll(3, TimeUnit.SECONDS));
	}

	@Test
	public void anInjectedDelayHoldsMessagesBackInOrder() throws Exception {
		final LanFaultInjector faults = new LanFaultInjector(1);
		// The delay is set on loop a, which receives both chats; the check below accepts 250 of
		// the 300 ms, and the second chat must still arrive after the first.
		faults.delayMs = 300;
		a.setFaultInjector(faults);
		final BlockingQueue<Object> served = new LinkedBlockingQueue<>();
		final LanLoop.ServerHandle server = a.listen(0, c -> c.listener = recorder(served));
		final BlockingQueue<Object> dialled = new LinkedBlockingQueue<>();
		b.run(new ConnectTask(b, new LanLoop.ConnectCallback() {
			@Override
			public void onConnected(final LanConnection connection) {
				connection.listener = recorder(dialled);
				connection.send(new LanMessages.Chat(0, 1, "first"));
				connection.send(new LanMessages.Chat(0, 1, "second"));
			}

			@Override
			public void onFailed(final java.io.IOException error) {
			}
		}, new InetSocketAddress("127.0.0.1", server.port()), (byte) 2));
		final long sent = System.nanoTime();
		assertEquals("first", ((LanMessages.Chat) served.poll(3, TimeUnit.SECONDS)).text);
		assertTrue((System.nanoTime() - sent) / 1_000_000 >= 250);
		assertEquals("second", ((LanMessages.Chat) served.poll(3, TimeUnit.SECONDS)).text);
	}

	@Test
	public void connectToANonListeningPortFails() throws Exception {
		final LanLoop.ServerHandle server = a.listen(0, c -> {
		});
		final int port = server.port();
		// call runs the close on loop a and waits for it, so the port is already closed when b
		// dials it.
		a.call(() -> {
			server.closeOnLoop();
			return null;
		});
		assertConnectFails(new InetSocketAddress("127.0.0.1", port));
	}

	@Test
	public void connectToAnUnresolvedNameFails() throws Exception {
		// Names under .invalid never resolve, so this connect cannot succeed.
		assertConnectFails(InetSocketAddress.createUnresolved("lan-host.invalid", 6112));
	}

	/** A connect to the address reports a failure within 3 s. */
	private void assertConnectFails(final InetSocketAddress address) throws Exception {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		b.run(new ConnectTask(b, new LanLoop.ConnectCallback() {
			@Override
			public void onConnected(final LanConnection connection) {
				events.add(connection);
			}

			@Override
			public void onFailed(final java.io.IOException error) {
				events.add(error);
			}
		}, address, (byte) 2));
		// Either a connection or no event within 3 s (poll then gives null) fails this check.
		assertTrue(events.poll(3, TimeUnit.SECONDS) instanceof java.io.IOException);
	}

	@Test
	public void hostedGameIsFoundAndDroppedWhenItCloses() throws Exception {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
		// Two ports that no other run holds: the host's and the searcher's.
		final int hostPort, searchPort;
		// Binding to port 0 takes two free ports from the system; the sockets close at the end of
		// the block, which leaves those numbers for the discovery instances.
		try (DatagramSocket one = new DatagramSocket(0); DatagramSocket two = new DatagramSocket(0)) {
			hostPort = one.getLocalPort();
			searchPort = two.getLocalPort();
		}
		// The two instances get the same two ports in opposite order, so each one's first port is
		// the other's second.
		final LanDiscovery host = new LanDiscovery(a, new LoopbackNetwork(), hostPort, searchPort);
		final LanDiscovery searcher = new LanDiscovery(b, new LoopbackNetwork(), searchPort, hostPort);
		searcher.setListener(new LanDiscovery.Listener() {
			@Override
			public void onGameFound(final LanDiscovery.Found found) {
				events.add(found);
			}

			@Override
			public void onGameLost(final long gameId) {
				events.add(gameId);
			}
		});
		host.open();
		searcher.open();
		final LanData.GameInfo info = new LanData.GameInfo();
		info.gameId = 5;
		info.gameName = "Loopback game";
		info.tcpPort = 6200;
		searcher.search();
		// The search has run (and emptied the list) before the game is announced.
		b.call(() -> null);
		a.run(() -> host.announceOnLoop(info, false));
		// The first event the searcher reports must be this announcement, and it must arrive
		// within 2.5 s.
		final LanDiscovery.Found found = (LanDiscovery.Found) events.poll(2500, TimeUnit.MILLISECONDS);
		assertNotNull(found);
		assertEquals("Loopback game", found.info.gameName);
		assertEquals(6200, found.info.tcpPort);
		assertEquals(1, searcher.getGames().size());
		host.close();
		Object next;
		// The loop stops at the first event that is not a Found, or at null after 2.5 s of quiet;
		// that event must be the lost game's id, boxed as a Long.
		while ((next = events.poll(2500, TimeUnit.MILLISECONDS)) instanceof LanDiscovery.Found) {
			// Portrait and repeated announcements may still arrive before the goodbye.
		}
		assertEquals(5L, next);
		assertTrue(searcher.getGames().isEmpty());
		// No second loss or late find may follow within 100 ms.
		assertNull(events.poll(100, TimeUnit.MILLISECONDS));
	}
}
