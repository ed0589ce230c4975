/*
 * Checks the LAN codec end to end. One sample of every message is framed, the frames are joined
 * and fed to a streaming FrameDecoder in small pieces, and each decoded message must encode back
 * to the same bytes. Discovery datagrams get the same round trip. The second test checks that an
 * oversized frame length, truncated or magic-only datagrams and an out-of-range field all throw
 * LanProtocolException, while a datagram without the magic gives null.
 */
package net.zalsalix.lan.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.protocol.LanMessages.*;

public class LanCodecTest {
	/**
	 * Builds a turn with one command and one presence entry, so the Turn, TurnBlock and TurnFill
	 * samples carry non-empty lists; n becomes the turn's first value, so the two turns in the
	 * block differ.
	 */
	private static LanData.TurnData turn(final int n) {
		final List<LanData.CmdEntry> cmds = new ArrayList<>();
		cmds.add(new LanData.CmdEntry(1, 7, new byte[] { 9, 8, 7 }));
		final List<LanData.PresenceEntry> presence = new ArrayList<>();
		presence.add(new LanData.PresenceEntry(2, 1));
		return new LanData.TurnData(n, 2, cmds, presence);
	}

	/**
	 * The order is fixed: the round-trip test reads index 0 as a Hello and index 19 as a Start.
	 */
	static List<LanMessage> everyMessage() throws Exception {
		final Hello hello = new Hello();
		hello.engineVersion = "1.2";
		hello.playerName = "Alice";
		hello.rejoin = new RejoinData();
		hello.rejoin.gameId = 77;
		final Welcome welcome = new Welcome();
		welcome.participantId = 3;
		// Filling the lobby's slot list and portrait map sends the nested collections through the
		// codec; the same lobby is also sent alone later in the list.
		welcome.lobby.rev = 5;
		welcome.lobby.slots.add(new LanData.SlotInfo());
		welcome.lobby.portraits.put(3, "c:1");
		final LanGameSetup setup = new LanGameSetup();
		setup.seed = 123456789L;
		setup.participants.add(new LanData.ParticipantInfo());
		setup.hostOrder = new int[] { 0 };
		final List<LanData.ChecksumGroup> groups = Arrays.asList(new LanData.ChecksumGroup(5, new int[] { 1, 2 }));
		return Arrays.asList(hello, welcome, new Reject(1, "old"), new Ping(42), new Pong(43), new PlayerState(1, 1),
				welcome.lobby, new SlotRequest(1, 2, 3, 4, 100), new HostSlot(1, 4, 2), new HostSetup(1, 2, 3, 4, 50),
				new HostOptions(new LanData.Options()), new Ready(true), new Chat(1, 2, "hello world"),
				new MapRequest(10), new MapChunk(0, 3, new byte[] { 1, 2, 3 }), new MapStatus(2, 100),
				new StartRequest(), new Countdown(5), new CountdownCancel(), new Start(setup), new LoadProgress(1, 50),
				new Loaded(), new Go(), new Leave(1), new Kicked("bye"), new Cmd(1, new byte[] { 4 }), new TurnDone(9),
				new Checksum(4, -5), new AppState(2), new Vote(1), new Turn(turn(3)),
				new Lag(Arrays.asList(new LanData.LagEntry(1, 2, 300))), new LagEnd(), new Presence(1, 3),
				new Desync(4, groups), new HostChanged(2, 10), new GameEnd(1), new Resync(1, -1),
				new Rejoin(setup, 1, 2, 3, 4), new CaughtUp(5, 6), TurnBlock.of(Arrays.asList(turn(1), turn(2))),
				new MigrateHello(1, new byte[16], 5, Arrays.asList(new LanData.CmdEntry(1, 2, new byte[1])), 6113),
				new MigrateWelcome(12), new Redirect("10.0.0.2", 6112), new TurnFillRequest(1, 5),
				new TurnFill(Arrays.asList(turn(1))));
	}

	@Test
	public void everyMessageAndDatagramRoundTrips() throws Exception {
		final List<LanMessage> all = everyMessage();
		final TreeSet<Integer> types = new TreeSet<>();
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (final LanMessage m : all) {
			// The TreeSet collapses duplicate type ids, so two samples of one type count once.
			types.add(m.type());
			stream.write(LanCodec.encodeFrame(m));
		}
		// Equality means every known type has a sample and no sample uses a type the codec does
		// not list, so a new message type without a sample fails here.
		assertEquals(new TreeSet<>(LanCodec.knownTypes()), types);
		// The whole stream, fed three bytes at a time, gives back each message with the same bytes.
		final byte[] bytes = stream.toByteArray();
		final List<LanMessage> decoded = new ArrayList<>();
		final LanCodec.FrameDecoder decoder = new LanCodec.FrameDecoder();
		// Three-byte pieces cut across headers and bodies, so the decoder must keep partial frames
		// between feed calls; the last piece may be shorter, e.g. 10 bytes are fed as 3, 3, 3 and
		// 1.
		for (int i = 0; i < bytes.length; i += 3) {
			decoder.feed(bytes, i, Math.min(3, bytes.length - i), decoded::add);
		}
		assertEquals(all.size(), decoded.size());
		for (int i = 0; i < all.size(); i++) {
			assertEquals(all.get(i).getClass(), decoded.get(i).getClass());
			// Comparing re-encoded bytes checks every field the codec writes in one assertion.
			assertArrayEquals(LanCodec.encodeFrame(all.get(i)), LanCodec.encodeFrame(decoded.get(i)));
		}
		assertEquals("Alice", ((Hello) decoded.get(0)).playerName);
		assertEquals(123456789L, ((Start) decoded.get(19)).setup.seed);

		final LanData.GameInfo info = new LanData.GameInfo();
		info.gameId = 99;
		info.gameName = "Test";
		info.tcpPort = 6112;
		final LanCodec.Datagram[] datagrams = { new LanCodec.Search(2), new LanCodec.GameAnnounce(info),
				new LanCodec.GameGone(99), new LanCodec.GamePortrait(99, "r:2") };
		for (final LanCodec.Datagram d : datagrams) {
			final byte[] data = LanCodec.encodeDatagram(d);
			final LanCodec.Datagram back = LanCodec.decodeDatagram(data, 0, data.length);
			assertEquals(d.getClass(), back.getClass());
			assertArrayEquals(data, LanCodec.encodeDatagram(back));
		}
		final byte[] announce = LanCodec.encodeDatagram(datagrams[1]);
		assertEquals("Test", ((LanCodec.GameAnnounce) LanCodec.decodeDatagram(announce, 0, announce.length)).info.gameName);
	}

	@Test
	public void badInputIsRefusedAndForeignDatagramsIgnored() throws Exception {
		// A frame that says its body is 65537 bytes long.
		try {
			// The consumer fails if any message comes out, so the refusal must come from the
			// length alone: the bytes 0, 1, 0, 1 read big-endian give 0x00010001 = 65537.
			new LanCodec.FrameDecoder().feed(new byte[] { 16, 0, 1, 0, 1 }, 0, 5, m -> fail());
			fail("oversized frame accepted");
		} catch (final LanProtocolException expected) {
		}
		final byte[] announce = LanCodec.encodeDatagram(new LanCodec.GameAnnounce(new LanData.GameInfo()));
		try {
			// Three bytes short of a full announcement must throw rather than decode with missing
			// fields.
			LanCodec.decodeDatagram(announce, 0, announce.length - 3);
			fail("truncated datagram accepted");
		} catch (final LanProtocolException expected) {
		}
		try {
			LanCodec.decodeDatagram(announce, 0, 4);
			fail("magic alone accepted");
		} catch (final LanProtocolException expected) {
		}
		final byte[] foreign = "M-SEARCH * HTTP/1.1".getBytes("UTF-8");
		// Traffic without the leading magic gives null, not an exception, so unrelated UDP
		// arriving on the port can be skipped.
		assertNull(LanCodec.decodeDatagram(foreign, 0, foreign.length));
		// A bad body: a chat on channel 3 of 0 to 2.
		try {
			LanCodec.decodeBody(16, new byte[] { 3, 1, 0, 0 }, 0, 4);
			fail("bad chat accepted");
		} catch (final LanProtocolException expected) {
			assertTrue(expected.getMessage().contains("range"));
		}
	}
}
