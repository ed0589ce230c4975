/*
 * Runs whole LAN games inside one process over loopback networks and checks what each machine
 * hears. Each Peer owns its own session, joins a host's port and queues every listener callback it
 * receives, and the tests wait on those queues. The helpers build on one another in a fixed order:
 * lobby() opens the host and joins guests one at a time, start() readies the guests and has the
 * owner start, and turn() plays turns while acknowledging on behalf of everyone else. The tests
 * then cover chat and version rejection, command broadcast, desync reports, map download,
 * rejoining after a drop and host migration.
 */
package com.normerel.zalsalix.lan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.client.ChecksumReport;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.host.CountdownEvent;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.maps.MapHash;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanTimings;
import net.zalsalix.lan.transport.LanTransportTest.LoopbackNetwork;

public class LanSessionTest {
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();
	private final List<LanSession> sessions = new ArrayList<>();
	/**
	 * Every Peer made in the running test; turn() walks this list to acknowledge turns on behalf
	 * of the other peers.
	 */
	private final List<Peer> all = new ArrayList<>();
	/**
	 * Every session in a test shares this one object, so a test that changes a timing before
	 * building its peers changes it for all of them.
	 */
	private final LanTimings timings = new LanTimings();

	/** One machine: a session, its client, and what the client heard, in order. */
	final class Peer extends LanClient.Listener {
		/**
		 * Each Peer gets a fresh session with its own LoopbackNetwork and the test's shared
		 * timings.
		 */
		final LanSession session = new LanSession(timings, new LoopbackNetwork());
		/**
		 * Listener callbacks append here in arrival order. await() removes entries as it scans, so
		 * an event skipped by one await can't be found by a later one.
		 */
		final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
		final LanClient.Config config = new LanClient.Config();
		LanClient client;

		Peer(final String name) {
			sessions.add(session);
			all.add(this);
			config.engineVersion = "1.0";
			config.playerName = name;
			// Events run on the client's loop: no render thread here.
			config.events = Runnable::run;
			// Registered in the constructor, ahead of join(), so the queue sees callbacks from the
			// start of the connection.
			session.addListener(this);
		}

		/**
		 * Connects to the loopback host at the given port and keeps the client; id() and turn()
		 * need join() to have been called first.
		 */
		Peer join(final int port) throws Exception {
			client = session.connect(config, new InetSocketAddress("127.0.0.1", port));
			return this;
		}

		/**
		 * Only valid after join(), since it reads the participant id that the client holds.
		 */
		int id() {
			return client.participantId();
		}

		/**
		 * Polls the event queue in 100 ms steps for up to 8 seconds and returns the first event of
		 * the given type that the predicate accepts. Every other event polled meanwhile is
		 * dropped, so callers must await events in the order they arrive. On timeout fail() throws
		 * with the player's name, so the return after it is never reached.
		 */
		@SuppressWarnings("unchecked")
		<T> T await(final Class<T> type, final Predicate<T> wanted) throws InterruptedException {
			final long until = System.currentTimeMillis() + 8000;
			while (System.currentTimeMillis() < until) {
				final Object e = events.poll(100, TimeUnit.MILLISECONDS);
				if (type.isInstance(e) && wanted.test((T) e)) {
					return (T) e;
				}
			}
			fail(config.playerName + " never heard a " + type.getSimpleName());
			return null;
		}

		/**
		 * Plays turns as the game does: takes them from the client's queue and acknowledges each.
		 * The others meanwhile acknowledge what they received, as their games would.
		 */
		LanData.TurnData turn(final Predicate<LanData.TurnData> wanted) throws InterruptedException {
			// Uses the same 8-second deadline as await(). When this client has no queued turn,
			// each other connected peer acknowledges its own lastTurn with a CountdownEvent; the
			// loop then waits 5 ms and polls again.
			final long until = System.currentTimeMillis() + 8000;
			while (System.currentTimeMillis() < until) {
				final LanData.TurnData t = client.turns.poll();
				if (t == null) {
					for (final Peer other : all) {
						if (other != this && other.client != null) {
							other.client.loop.run(new CountdownEvent(other.client, other.client.lastTurn, (byte) 2));
						}
					}
					Thread.sleep(5);
					continue;
				}
				// Each turn taken is acknowledged on the client's own loop before the predicate is
				// checked, so the turns passed over on the way to the wanted one are still
				// acknowledged.
				client.loop.run(new CountdownEvent(client, t.n, (byte) 2));
				if (wanted.test(t)) {
					return t;
				}
			}
			fail(config.playerName + " never got the turn");
			return null;
		}

		@Override
		public void onLobby(final LanMessages.LobbyState lobby) {
			events.add(lobby);
		}

		@Override
		public void onChat(final LanMessages.Chat chat) {
			events.add(chat);
		}

		@Override
		public void onReject(final LanMessages.Reject reject) {
			events.add(reject);
		}

		@Override
		public void onCountdown(final int seconds) {
			events.add("countdown " + seconds);
		}

		@Override
		public void onStart(final LanGameSetup setup) {
			// The setup is queued before Loaded is sent, so start() can await it.
			events.add(setup);
			// The map is "loaded" at once.
			client.send(new LanMessages.Loaded());
		}

		@Override
		public void onDesync(final LanMessages.Desync desync) {
			events.add(desync);
		}

		@Override
		public void onMapState(final int state, final LanData.MapInfo map, final File file, final int failure) {
			// Records only the state and the file, as a two-element array; the map test matches
			// element 0 as the state and reads element 1 as the file.
			events.add(new Object[] { state, file });
		}

		@Override
		public void onMapProgress(final long received, final int total) {
			// Queues the byte count as a Long; the map test takes the absence of any Long to mean
			// that no download happened.
			events.add(received);
		}

		@Override
		public void onRejoin(final LanGameSetup setup, final int from, final int total) {
			// Queued as a string so that a test can match it with startsWith, whatever turn the
			// rejoin resumes from.
			events.add("rejoin from " + from);
		}

		@Override
		public void onPromoted(final LanHost host) {
			events.add(host);
		}

		@Override
		public void onHostChanged(final int newHost, final int firstTurn) {
			events.add("host " + newHost);
		}
	}

	/**
	 * Closes every recorded session after each test, including the owner session that the
	 * migration test already closed mid-test.
	 */
	@After
	public void close() {
		for (final LanSession s : sessions) {
			s.close();
		}
	}

	/**
	 * openHost returns the port it actually uses, and lobby() passes that port to join(). The 200
	 * ms countdown keeps start() short.
	 */
	private LanHost.Config hostConfig() {
		final LanHost.Config config = new LanHost.Config();
		config.engineVersion = "1.0";
		config.port = 0;
		config.countdownMs = 200;
		return config;
	}

	/** The host's own player and {@code count} others in one lobby; returns them, the host's first. */
	private List<Peer> lobby(final LanHost.Config config, final int count) throws Exception {
		final Peer owner = new Peer("Host");
		final int port = owner.session.openHost(config);
		final List<Peer> peers = new ArrayList<>();
		peers.add(owner.join(port));
		// The owner's first lobby state shows that it has joined before any guest connects.
		owner.await(LanMessages.LobbyState.class, l -> true);
		for (int i = 1; i <= count; i++) {
			final Peer p = new Peer("Guest" + i).join(port);
			// Each guest waits until the lobby shows i + 1 humans; for example, the second guest
			// waits for 3. Guests therefore join strictly one after another, and peers lists them
			// in join order.
			final int players = i + 1;
			p.await(LanMessages.LobbyState.class, l -> humans(l) == players);
			peers.add(p);
		}
		return peers;
	}

	/**
	 * Counts the slots whose kind is 2; lobby() and the first test use this count to tell how many
	 * players have joined.
	 */
	private static int humans(final LanMessages.LobbyState lobby) {
		int n = 0;
		for (final LanData.SlotInfo s : lobby.slots) {
			n += s.kind == 2 ? 1 : 0;
		}
		return n;
	}

	/** Everyone ready, the owner starts; returns the setup each one got. */
	private List<LanGameSetup> start(final List<Peer> peers) throws Exception {
		// Readies the guests one at a time and waits until the owner's lobby shows each one ready,
		// so the start request goes out only after every guest is marked ready.
		for (final Peer p : peers.subList(1, peers.size())) {
			p.client.setReady(true);
			peers.get(0).await(LanMessages.LobbyState.class, l -> {
				for (final LanData.SlotInfo s : l.slots) {
					if (s.participantId == p.id() && s.ready) {
						return true;
					}
				}
				return false;
			});
		}
		peers.get(0).client.send(new LanMessages.StartRequest());
		final List<LanGameSetup> setups = new ArrayList<>();
		for (final Peer p : peers) {
			// "countdown 1" has to be awaited before the setup, because await drops whatever it
			// skips and the setup is expected after the countdown.
			p.await(String.class, "countdown 1"::equals);
			setups.add(p.await(LanGameSetup.class, s -> true));
		}
		return setups;
	}

	@Test
	public void hostAndJoinThenTurnsEveryHundredMs() throws Exception {
		final List<Peer> peers = lobby(hostConfig(), 1);
		final Peer host = peers.get(0), guest = peers.get(1);
		host.await(LanMessages.LobbyState.class, l -> humans(l) == 2);
		guest.client.send(new LanMessages.Chat(0, 0, "hi all"));
		for (final Peer p : peers) {
			assertEquals(guest.id(), p.await(LanMessages.Chat.class, c -> c.text.equals("hi all")).from);
		}
		final List<LanGameSetup> setups = start(peers);
		// The host and the guest must get the same seed, and the setup must list both
		// participants.
		assertEquals(setups.get(0).seed, setups.get(1).seed);
		assertEquals(2, setups.get(1).participants.size());
		final long first = System.nanoTime();
		guest.turn(t -> t.n == 0);
		guest.turn(t -> t.n == 5);
		final long ms = (System.nanoTime() - first) / 1_000_000;
		// Turn 0 to turn 5 is five intervals, which at 100 ms each makes 500 ms; the check allows
		// 350 to 1500 ms for timer slack.
		assertTrue("5 turns took " + ms + " ms", ms >= 350 && ms < 1500);
		host.turn(t -> t.n == 5);

		// A peer with an older engine version tries to join after the game has begun and must be
		// refused with reason 1.
		final Peer stranger = new Peer("Old");
		stranger.config.engineVersion = "0.9";
		stranger.join(host.session.host().server.port());
		assertEquals(1, stranger.await(LanMessages.Reject.class, r -> true).reason);
	}

	@Test
	public void commandsReachEveryoneAndADesyncNamesTheOddOne() throws Exception {
		final List<Peer> peers = lobby(hostConfig(), 2);
		start(peers);
		// Everyone reaches turn 1 first, so the command is sent into a running game.
		for (final Peer p : peers) {
			p.turn(t -> t.n == 1);
		}
		final Peer sender = peers.get(1);
		sender.client.sendCommand(new byte[] { 7, 7, 7 });
		for (final Peer p : peers) {
			final LanData.TurnData t = p.turn(x -> !x.cmds.isEmpty());
			assertArrayEquals(new byte[] { 7, 7, 7 }, t.cmds.get(0).bytes);
			// The test expects the command's slot to be the sender's participant id minus one.
			assertEquals(sender.id(), t.cmds.get(0).slot + 1);
		}
		final Peer odd = peers.get(2);
		for (final Peer p : peers) {
			// Every peer reports 1234 for tick 2. For tick 4 only the odd peer reports 999, so
			// tick 4 is the only tick the desync may name.
			p.client.loop.run(new ChecksumReport(p.client, 2, 1234));
			p.client.loop.run(new ChecksumReport(p.client, 4, p == odd ? 999 : 1234));
		}
		for (final Peer p : peers) {
			final LanMessages.Desync d = p.await(LanMessages.Desync.class, x -> true);
			assertEquals("only the step with different checksums", 4, d.tick);
			for (final LanData.ChecksumGroup g : d.groups) {
				// The group holding 999 must contain exactly the odd peer, and no other group may
				// consist of that peer alone.
				assertEquals(g.crc == 999, g.participants.length == 1 && g.participants[0] == odd.id());
			}
		}
	}

	@Test
	public void aSuspendedPlayersChecksumDoesNotStandInForAnActiveOnes() throws Exception {
		final List<Peer> peers = lobby(hostConfig(), 2);
		start(peers);
		for (final Peer p : peers) {
			p.turn(t -> t.n == 1);
		}
		final LanHost host = peers.get(0).session.host();
		final Peer owner = peers.get(0), odd = peers.get(1), suspended = peers.get(2);
		// setPresence runs on the host's own loop, and call() waits for it, so the suspended
		// player has presence 1 before any checksum report is made.
		host.loop.call(() -> {
			host.setPresence(host.participants.get(suspended.id()), 1);
			return null;
		});
		suspended.client.loop.run(new ChecksumReport(suspended.client, 2, 1234));
		owner.client.loop.run(new ChecksumReport(owner.client, 2, 1234));
		// The suspended peer and the owner both report 1234, then the 300 ms pause gives the host
		// time to act on those reports. The desync must still name tick 2 once the odd active
		// player's 999 arrives, so the suspended player's matching value must not have settled the
		// tick early.
		Thread.sleep(300);
		odd.client.loop.run(new ChecksumReport(odd.client, 2, 999));
		assertEquals(2, owner.await(LanMessages.Desync.class, x -> true).tick);
	}

	@Test
	public void aClientWithoutTheMapDownloadsItAndOneWithItFindsItByHash() throws Exception {
		final File folder = temp.newFolder("maps");
		final File map = new File(folder, "Two Rivers.w3x");
		final byte[] bytes = new byte[40000];
		// 40000 bytes from a fixed-seed Random, with a fixed four-byte header copied over the
		// start, make a repeatable map file.
		new Random(1).nextBytes(bytes);
		System.arraycopy(new byte[] { 'M', 'P', 'Q', 0x1A }, 0, bytes, 0, 4);
		Files.write(map.toPath(), bytes);
		final LanHost.Config config = hostConfig();
		config.mapFile = map;
		// The host advertises the map with a description built from its computed hash.
		config.map = MapHash.describe(map, MapHash.compute(map, null));

		final Peer owner = new Peer("Host");
		final int port = owner.session.openHost(config);
		owner.config.mapIndex = new LanMapIndex(null, temp.newFolder("host-downloads"));
		// The owner's index scans the folder that holds the map, so the owner is expected to find
		// the map there rather than download it.
		owner.config.mapIndex.addRoot(folder);
		owner.join(port);
		// Reaching state 3 with this very file, and with no progress Long queued, shows that the
		// owner found the map locally.
		assertEquals(map, owner.await(Object[].class, s -> (int) s[0] == 3)[1]);
		assertTrue(owner.events.stream().noneMatch(e -> e instanceof Long));

		final LinkedBlockingQueue<Long> sent = new LinkedBlockingQueue<>();
		// Set after the owner has the map and before the guest joins, so only the guest's transfer
		// is reported here.
		owner.session.host().mapListener = new LanHost.MapListener() {
			@Override
			public void onMapStatus(final int participantId, final int status, final int percent) {
			}

			@Override
			public void onMapSending(final int participantId, final long bytes, final int total) {
				sent.add(bytes);
			}
		};
		final Peer guest = new Peer("Guest");
		guest.config.mapIndex = new LanMapIndex(null, temp.newFolder("downloads"));
		guest.join(port);
		// The guest's index has no roots, so it must download the map: state 1 comes first, then
		// progress reaching all 40000 bytes, then state 3. The awaits follow that order because
		// await drops whatever it skips.
		guest.await(Object[].class, s -> (int) s[0] == 1);
		guest.await(Long.class, n -> n == 40000);
		final File got = (File) guest.await(Object[].class, s -> (int) s[0] == 3)[1];
		// The downloaded file must hash to the same SHA-256 as the original map.
		assertArrayEquals(config.map.sha256, MapHash.compute(got, null).sha256);
		assertTrue("the host saw the upload end", sent.contains(40000L));
	}

	@Test
	public void aDroppedClientRejoinsAndCatchesUp() throws Exception {
		// Set before any session is built, so the dropped guest is allowed 5000 ms to return.
		timings.reconnectMs = 5000;
		final List<Peer> peers = lobby(hostConfig(), 1);
		start(peers);
		final Peer guest = peers.get(1);
		guest.turn(t -> t.n == 3);
		// Closing the connection on the client's own loop simulates a dropped link.
		guest.client.loop.run(() -> guest.client.conn.close("cable pulled"));
		guest.await(String.class, s -> s.startsWith("rejoin from "));
		// Every turn after the last one played comes, missed ones first, and the game goes on.
		for (int last = 3; last < 25; last++) {
			// The turns must arrive strictly in order, 4 through 25, with none skipped or
			// repeated, including those missed while the guest was disconnected.
			assertEquals(last + 1, guest.turn(t -> true).n);
		}
		peers.get(0).turn(t -> t.n == 25);
	}

	@Test
	public void whenTheHostGoesTheLowestKeyTakesOverAndTurnsGoOn() throws Exception {
		// Set before any session exists, since every session shares this timings object.
		timings.hostGoneMs = 300;
		timings.migrateWaitMs = 3000;
		final LanHost.Config config = hostConfig();
		// The map offers slots 0, 2 and 3 only.
		config.playerMask = 0b1101;
		final Peer owner = new Peer("Host");
		final int port = owner.session.openHost(config);
		owner.join(port);
		owner.await(LanMessages.LobbyState.class, l -> true);
		final List<Peer> peers = new ArrayList<>();
		peers.add(owner);
		for (int i = 1; i <= 2; i++) {
			final Peer p = new Peer("Guest" + i);
			// Only the guests get a host template, so either one could take over.
			p.session.setHostTemplate(hostConfig());
			p.join(port);
			final int players = i + 1;
			p.await(LanMessages.LobbyState.class, l -> humans(l) == players);
			peers.add(p);
		}
		start(peers);
		final Peer first = peers.get(1), second = peers.get(2);
		second.turn(t -> t.n == 3);
		// Closes the owner's session while the second guest is at turn 3.
		owner.session.close();
		// The first guest hears onPromoted, and its LanHost keeps the mask 0b1101, which sets bits
		// 0, 2 and 3.
		assertEquals("the new host keeps the map's slots", 0b1101, first.await(LanHost.class, h -> true).config.playerMask);
		final String changed = "host " + first.id();
		second.await(String.class, changed::equals);
		// The new host may resume from any turn; both remaining players must then reach five turns
		// past it.
		final int after = second.turn(t -> true).n;
		first.turn(t -> t.n == after + 5);
		second.turn(t -> t.n == after + 5);
	}
}
