/*
 * Defines the message set of a LAN game protocol and the binary layout of each message body. Each
 * message class reports a fixed type number and writes its fields in order through a ByteWriter.
 * The static read method picks the decoder for a type number and reads the same fields in the same
 * order from a ByteReader. After decoding, almost every body must be fully consumed. Message kinds
 * cover the handshake, lobby setup, map transfer, game start, turn and command traffic, desync and
 * lag reporting, rejoining and host migration. TurnBlock adds a Deflater/Inflater step so that a
 * run of consecutive turns travels as one compressed body.
 */
package net.zalsalix.lan.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.zalsalix.lan.LanGameSetup;

/**
 * The messages of the LAN protocol. Each message class writes its own body; read maps a type
 * number to the matching decoder.
 */
public final class LanMessages {
	/**
	 * The class only holds the message types and the decoder, so it is never instantiated.
	 */
	private LanMessages() {
	}

	/** Decodes one message body of the given type. */
	static LanMessage read(final int type, final ByteReader r) throws LanProtocolException {
		switch (type) {
		case 1:
			// A peer on another protocol version gets no body check: the rest is skipped.
			final Hello hello = Hello.read(r);
			// Only a version-2 hello has its full body decoded, so only then must the reader be
			// exactly at the end.
			if (hello.protocolVersion == 2) {
				r.expectEnd();
			} else {
				r.skipRest();
			}
			return hello;
		case 2:
			return end(Welcome.read(r), r);
		case 3:
			return end(Reject.read(r), r);
		case 4:
			return end(new Ping(r.i64()), r);
		case 5:
			return end(new Pong(r.i64()), r);
		case 10:
			// Java evaluates constructor arguments left to right, so the order of the reader calls
			// here is the wire order. Swapping two arguments changes which bytes land in which
			// field.
			return end(new PlayerState(r.u8(), r.u8(1)), r);
		case 11:
			return end(LobbyState.read(r), r);
		case 12:
			return end(new SlotRequest(r.u8(), r.u8(), r.u8(), r.u8(), r.u8(100)), r);
		case 13:
			return end(new HostSlot(r.u8(), r.u8(4), r.u8(2)), r);
		case 14:
			return end(new HostOptions(LanData.Options.read(r)), r);
		case 15:
			return end(new Ready(r.bool()), r);
		case 16:
			return end(new Chat(r.u8(2), r.u8(), r.string(255)), r);
		case 17:
			// The requested offset is bounded to the same 0 to 134217728 range as a chunk's offset
			// and total in type 18.
			return end(new MapRequest(r.i32(0, 134217728)), r);
		case 18:
			// Offset and total go into locals first, so their read order before the data bytes is
			// explicit.
			final int offset = r.i32(0, 134217728);
			final int total = r.i32(0, 134217728);
			// At most 16384 data bytes are accepted, the same cap MapChunk.write enforces when
			// sending.
			return end(new MapChunk(offset, total, r.bytes(16384)), r);
		case 19:
			return end(new MapStatus(r.u8(2), r.u8(100)), r);
		case 20:
			return end(new StartRequest(), r);
		case 21:
			return end(new Countdown(r.u8()), r);
		case 22:
			return end(new CountdownCancel(), r);
		case 23:
			return end(new Start(LanGameSetup.read(r)), r);
		case 24:
			return end(new LoadProgress(r.u8(), r.u8(100)), r);
		case 25:
			return end(new Loaded(), r);
		case 26:
			return end(new Go(), r);
		case 27:
			return end(new Leave(r.u8(1)), r);
		case 28:
			return end(new Kicked(r.string(80)), r);
		case 29:
			return end(new HostSetup(r.u8(), r.u8(), r.u8(), r.u8(), r.u8(100)), r);
		case 40:
			// A command sequence number of 0 or below is rejected here, and the payload is capped
			// at the 2048 bytes Cmd.write allows.
			return end(new Cmd(r.i32(1, Integer.MAX_VALUE), r.bytes(2048)), r);
		case 41:
			return end(new TurnDone(r.i32(0, Integer.MAX_VALUE)), r);
		case 42:
			return end(new Checksum(r.i32(0, Integer.MAX_VALUE), r.i32()), r);
		case 43:
			return end(new AppState(r.u8(3)), r);
		case 44:
			return end(new Vote(r.u8(1)), r);
		case 45:
			return end(new Turn(LanData.TurnData.read(r)), r);
		case 46:
			// Here 6 equals the encoded size of one entry as Lag.write emits it: u8, u8 and i32.
			final int n = r.count(24, 6);
			final List<LanData.LagEntry> list = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				// The three readers run left to right, so the fields arrive as participant, reason
				// and waited milliseconds.
				list.add(new LanData.LagEntry(r.u8(), r.u8(3), r.i32(0, Integer.MAX_VALUE)));
			}
			return end(new Lag(list), r);
		case 47:
			return end(new LagEnd(), r);
		case 48:
			return end(new Presence(r.u8(), r.u8(3)), r);
		case 49:
			final int tick = r.i32(0, Integer.MAX_VALUE);
			// For each group, 6 equals the i32 checksum plus the u16 participant count that
			// Desync.write emits ahead of the ids.
			final int groupCount = r.count(24, 6);
			final List<LanData.ChecksumGroup> groups = new ArrayList<>(groupCount);
			for (int i = 0; i < groupCount; i++) {
				final int crc = r.i32();
				// Each participant id is one u8, which matches the 1 passed here.
				final int pc = r.count(24, 1);
				final int[] ids = new int[pc];
				for (int j = 0; j < pc; j++) {
					ids[j] = r.u8();
				}
				groups.add(new LanData.ChecksumGroup(crc, ids));
			}
			return end(new Desync(tick, groups), r);
		case 50:
			return end(new HostChanged(r.u8(), r.i32(0, Integer.MAX_VALUE)), r);
		case 51:
			return end(new GameEnd(r.u8()), r);
		case 52:
			// The tick range starts at -1 rather than 0, so -1 is a legal value for this field.
			return end(new Resync(r.u8(3), r.i32(-1, Integer.MAX_VALUE)), r);
		case 60:
			// The game setup comes first because Rejoin.write writes it before the four integers.
			// The integers then arrive as turnsFrom, totalTurns, lastSeq and totalSteps.
			final LanGameSetup setup = LanGameSetup.read(r);
			return end(new Rejoin(setup, r.i32(0, Integer.MAX_VALUE), r.i32(0, Integer.MAX_VALUE),
					r.i32(0, Integer.MAX_VALUE), r.i32(0, Integer.MAX_VALUE)), r);
		case 61:
			return end(new CaughtUp(r.i32(0, Integer.MAX_VALUE), r.i32()), r);
		case 62:
			return end(TurnBlock.read(r), r);
		case 70:
			// The read order is id, token, last turn, listen port, then the pending list. The port
			// is read before the list even though it is the last constructor argument, which
			// mirrors MigrateHello.write.
			final int id = r.u8();
			final byte[] token = r.fixed(16);
			final int lastTurn = r.i32(-1, Integer.MAX_VALUE);
			final int listenPort = r.u16();
			final int pn = r.count(4096, 7);
			// Preallocation is capped at 64 so that a large declared count does not reserve a big
			// list before any entry is actually read.
			final List<LanData.CmdEntry> pending = new ArrayList<>(Math.min(pn, 64));
			for (int i = 0; i < pn; i++) {
				pending.add(LanData.CmdEntry.read(r));
			}
			return end(new MigrateHello(id, token, lastTurn, pending, listenPort), r);
		case 71:
			return end(new MigrateWelcome(r.i32(0, Integer.MAX_VALUE)), r);
		case 72:
			return end(new Redirect(r.name(64), r.u16()), r);
		case 73:
			return end(new TurnFillRequest(r.i32(0, Integer.MAX_VALUE), r.i32(0, Integer.MAX_VALUE)), r);
		case 74:
			// The 9 here is the same per-turn byte figure that TurnBlock.read uses to reject
			// blocks whose raw length is too small.
			final int tn = r.count(4096, 9);
			final List<LanData.TurnData> turns = new ArrayList<>(Math.min(tn, 64));
			for (int i = 0; i < tn; i++) {
				turns.add(LanData.TurnData.read(r));
			}
			return end(new TurnFill(turns), r);
		default:
			throw new LanProtocolException("unknown message type " + type);
		}
	}

	/**
	 * This helper is shared by all cases except hello. It makes a body with trailing bytes fail
	 * instead of being silently accepted.
	 */
	private static LanMessage end(final LanMessage message, final ByteReader r) throws LanProtocolException {
		r.expectEnd();
		return message;
	}

	//
	// Connection and lobby.
	//

	public static final class Hello extends LanMessage {
		/**
		 * Defaults to 2, the only version whose full body is written and decoded by this class.
		 */
		public int protocolVersion = 2;
		public String engineVersion = "";
		public String buildCommit = "";
		public boolean officialBuild;
		public long dataChecksum;
		public String playerName = "";
		public String portrait = "";
		public int listenPort;
		public int controlScheme;
		public int wantedRole;
		/** Present when the hello carries rejoin data; null otherwise. */
		public RejoinData rejoin;

		@Override
		public int type() {
			return 1;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// The fixed 32-bit magic value goes first, so Hello.read can reject a stream from
			// another protocol before reading any other field.
			w.i32(1462976844).u16(this.protocolVersion);
			// Everything below is only read for protocol version 2.
			w.string(this.engineVersion, 32).string(this.buildCommit, 48).bool(this.officialBuild)
					.i64(this.dataChecksum).string(this.playerName, 15).string(this.portrait, 64)
					.u16(this.listenPort).u8(this.controlScheme).u8(this.wantedRole);
			// A boolean presence flag precedes the optional rejoin data, so the reader knows
			// whether to decode RejoinData.
			w.bool(this.rejoin != null);
			if (this.rejoin != null) {
				this.rejoin.write(w);
			}
		}

		static Hello read(final ByteReader r) throws LanProtocolException {
			// A wrong magic value fails the whole message before the version is looked at.
			if (r.i32() != 1462976844) {
				throw new LanProtocolException("bad magic");
			}
			final Hello h = new Hello();
			h.protocolVersion = r.u16();
			// For any other version, only the version is filled in and the remaining fields keep
			// their defaults. The caller in LanMessages.read then skips the unread bytes.
			if (h.protocolVersion != 2) {
				return h;
			}
			h.engineVersion = r.name(32);
			h.buildCommit = r.name(48);
			h.officialBuild = r.bool();
			h.dataChecksum = r.i64();
			h.playerName = r.name(15);
			h.portrait = r.name(64);
			h.listenPort = r.u16();
			h.controlScheme = r.u8(1);
			h.wantedRole = r.u8(2);
			if (r.bool()) {
				h.rejoin = RejoinData.read(r);
			}
			return h;
		}
	}

	/**
	 * Carries a game id, a 16-byte token and a turn count inside a hello. It has no type number of
	 * its own and is only written and read as part of Hello.
	 */
	public static final class RejoinData {
		public long gameId;
		public byte[] token = new byte[16];
		public int haveTurns;

		void write(final ByteWriter w) throws LanProtocolException {
			// The reader takes exactly 16 token bytes, so a token of any other length would shift
			// every later field. It is refused before anything is written.
			if (this.token.length != 16) {
				throw new LanProtocolException("bad token length");
			}
			w.i64(this.gameId).bytes(this.token).i32(this.haveTurns);
		}

		static RejoinData read(final ByteReader r) throws LanProtocolException {
			final RejoinData d = new RejoinData();
			d.gameId = r.i64();
			d.token = r.fixed(16);
			// A negative turn count fails decoding.
			d.haveTurns = r.i32(0, Integer.MAX_VALUE);
			return d;
		}
	}

	/**
	 * The server's answer to a hello. It carries the participant id, a 16-byte slot token, the
	 * game id, owner and state, followed by a full lobby state written inline without a type
	 * number.
	 */
	public static final class Welcome extends LanMessage {
		public int participantId;
		public byte[] slotToken = new byte[16];
		public long gameId;
		public int ownerId;
		public int gameState;
		public LobbyState lobby = new LobbyState();

		@Override
		public int type() {
			return 2;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// Same 16-byte rule as RejoinData: the reader uses fixed(16).
			if (this.slotToken.length != 16) {
				throw new LanProtocolException("bad token length");
			}
			w.u8(this.participantId).bytes(this.slotToken).i64(this.gameId).u8(this.ownerId).u8(this.gameState);
			this.lobby.write(w);
		}

		static Welcome read(final ByteReader r) throws LanProtocolException {
			final Welcome m = new Welcome();
			m.participantId = r.u8();
			m.slotToken = r.fixed(16);
			m.gameId = r.i64();
			m.ownerId = r.u8();
			m.gameState = r.u8(3);
			// The lobby is decoded by the same routine used for a standalone type-11 message. Its
			// bytes simply continue the welcome body.
			m.lobby = LobbyState.read(r);
			return m;
		}
	}

	/**
	 * A refusal carrying a reason code, text, a version string and an optional host and port.
	 */
	public static final class Reject extends LanMessage {
		public int reason;
		public String text = "";
		public String hostVersion = "";
		public String redirectHost = "";
		public int redirectPort;

		public Reject() {
		}

		/**
		 * Only reason and text are set here. hostVersion and redirectHost stay empty strings and
		 * redirectPort stays 0 when written.
		 */
		public Reject(final int reason, final String text) {
			this.reason = reason;
			this.text = text;
		}

		@Override
		public int type() {
			return 3;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.reason).string(this.text, 80).string(this.hostVersion, 32).string(this.redirectHost, 64)
					.u16(this.redirectPort);
		}

		static Reject read(final ByteReader r) throws LanProtocolException {
			final Reject m = new Reject();
			// The reason is read with the bounded form u8(8), while write sends any value through
			// plain u8.
			m.reason = r.u8(8);
			m.text = r.string(80);
			m.hostVersion = r.name(32);
			m.redirectHost = r.name(64);
			m.redirectPort = r.u16();
			return m;
		}
	}

	/**
	 * Used both as a standalone message of type 11 and embedded inside Welcome. Its write and read
	 * therefore have to stay in step for both uses.
	 */
	public static final class LobbyState extends LanMessage {
		public int rev;
		/**
		 * 255 is the default owner id before any owner is set.
		 */
		public int ownerId = 255;
		public final List<LanData.SlotInfo> slots = new ArrayList<>();
		public final List<LanData.ObserverInfo> observers = new ArrayList<>();
		public final List<LanData.MemberInfo> members = new ArrayList<>();
		public LanData.Options options = new LanData.Options();
		public LanData.MapInfo map = new LanData.MapInfo();
		public boolean syncWarning;
		/**
		 * A TreeMap iterates in ascending id order, so the portraits are always written sorted by
		 * participant id.
		 */
		public final TreeMap<Integer, String> portraits = new TreeMap<>();

		@Override
		public int type() {
			return 11;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// The list sizes are written as u16 before each list so the reader knows how many
			// entries follow. The reader then limits each count with its own count call.
			w.i32(this.rev).u8(this.ownerId).u16(this.slots.size());
			for (final LanData.SlotInfo s : this.slots) {
				s.write(w);
			}
			w.u16(this.observers.size());
			for (final LanData.ObserverInfo o : this.observers) {
				o.write(w);
			}
			w.u16(this.members.size());
			for (final LanData.MemberInfo o : this.members) {
				o.write(w);
			}
			this.options.write(w);
			this.map.write(w);
			w.bool(this.syncWarning);
			w.u16(this.portraits.size());
			// Each portrait goes out as a u8 id followed by a string of at most 64 characters.
			for (final Map.Entry<Integer, String> e : this.portraits.entrySet()) {
				w.u8(e.getKey()).string(e.getValue(), 64);
			}
		}

		static LobbyState read(final ByteReader r) throws LanProtocolException {
			final LobbyState m = new LobbyState();
			// Revision numbers below zero are rejected.
			m.rev = r.i32(0, Integer.MAX_VALUE);
			m.ownerId = r.u8();
			int n = r.count(24, 14);
			for (int i = 0; i < n; i++) {
				m.slots.add(LanData.SlotInfo.read(r));
			}
			n = r.count(24, 7);
			for (int i = 0; i < n; i++) {
				m.observers.add(LanData.ObserverInfo.read(r));
			}
			n = r.count(24, 5);
			for (int i = 0; i < n; i++) {
				m.members.add(LanData.MemberInfo.read(r));
			}
			m.options = LanData.Options.read(r);
			m.map = LanData.MapInfo.read(r);
			m.syncWarning = r.bool();
			n = r.count(24, 2);
			for (int i = 0; i < n; i++) {
				final int id = r.u8();
				final String portrait = r.name(64);
				// Map.put returns the previous value, so a second entry for the same id is
				// detected and rejected rather than overwriting the first.
				if (m.portraits.put(id, portrait) != null) {
					throw new LanProtocolException("portrait listed twice");
				}
			}
			return m;
		}
	}

	/**
	 * A participant's slot change: slot, race, team, color and handicap, each sent as one byte. On
	 * read the handicap is bounded by u8(100).
	 */
	public static final class SlotRequest extends LanMessage {
		public final int slot;
		public final int race;
		public final int team;
		public final int color;
		public final int handicap;

		public SlotRequest(final int slot, final int race, final int team, final int color, final int handicap) {
			this.slot = slot;
			this.race = race;
			this.team = team;
			this.color = color;
			this.handicap = handicap;
		}

		@Override
		public int type() {
			return 12;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.slot).u8(this.race).u8(this.team).u8(this.color).u8(this.handicap);
		}
	}

	/**
	 * A host action on a slot. On read the action is bounded by u8(4) and the level by u8(2).
	 */
	public static final class HostSlot extends LanMessage {
		public final int slot;
		public final int action;
		public final int level;

		public HostSlot(final int slot, final int action, final int level) {
			this.slot = slot;
			this.action = action;
			this.level = level;
		}

		@Override
		public int type() {
			return 13;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.slot).u8(this.action).u8(this.level);
		}
	}

	/**
	 * Same five-byte layout as SlotRequest but with type number 29. The two decode through
	 * separate cases.
	 */
	public static final class HostSetup extends LanMessage {
		public final int slot;
		public final int race;
		public final int team;
		public final int color;
		public final int handicap;

		public HostSetup(final int slot, final int race, final int team, final int color, final int handicap) {
			this.slot = slot;
			this.race = race;
			this.team = team;
			this.color = color;
			this.handicap = handicap;
		}

		@Override
		public int type() {
			return 29;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.slot).u8(this.race).u8(this.team).u8(this.color).u8(this.handicap);
		}
	}

	/**
	 * Wraps lobby options. The body is just the options' own encoding.
	 */
	public static final class HostOptions extends LanMessage {
		public final LanData.Options options;

		public HostOptions(final LanData.Options options) {
			this.options = options;
		}

		@Override
		public int type() {
			return 14;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			this.options.write(w);
		}
	}

	public static final class Ready extends LanMessage {
		public final boolean ready;

		public Ready(final boolean ready) {
			this.ready = ready;
		}

		@Override
		public int type() {
			return 15;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.bool(this.ready);
		}
	}

	/**
	 * On read, the channel is limited by u8(2) and the text is limited to 255 characters, matching
	 * the 255 passed to string on write.
	 */
	public static final class Chat extends LanMessage {
		public final int channel;
		public final int from;
		public final String text;

		public Chat(final int channel, final int from, final String text) {
			this.channel = channel;
			this.from = from;
			this.text = text;
		}

		@Override
		public int type() {
			return 16;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.channel).u8(this.from).string(this.text, 255);
		}
	}

	/** One part of a map, with the whole map's size. */
	public static final class MapChunk extends LanMessage {
		public final int offset;
		public final int total;
		public final byte[] data;

		public MapChunk(final int offset, final int total, final byte[] data) {
			this.offset = offset;
			this.total = total;
			this.data = data;
		}

		@Override
		public int type() {
			return 18;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// The decoder rejects more than 16384 bytes, so oversized data fails here on the
			// sending side.
			if (this.data.length > 16384) {
				throw new LanProtocolException("map chunk too long");
			}
			w.i32(this.offset).i32(this.total).bytes(this.data);
		}

		@Override
		public int sizeHint() {
			return this.data.length + 10;
		}
	}

	public static final class MapStatus extends LanMessage {
		public final int status;
		public final int percent;

		public MapStatus(final int status, final int percent) {
			this.status = status;
			this.percent = percent;
		}

		@Override
		public int type() {
			return 19;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.status).u8(this.percent);
		}
	}

	public static final class MapRequest extends LanMessage {
		/**
		 * A byte offset into the map. Read bounds it to 0..134217728.
		 */
		public final int offset;

		public MapRequest(final int offset) {
			this.offset = offset;
		}

		@Override
		public int type() {
			return 17;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.offset);
		}
	}

	/**
	 * Carries the game setup. Its bytes are whatever LanGameSetup.write emits and
	 * LanGameSetup.read consumes.
	 */
	public static final class Start extends LanMessage {
		public final LanGameSetup setup;

		public Start(final LanGameSetup setup) {
			this.setup = setup;
		}

		@Override
		public int type() {
			return 23;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			this.setup.write(w);
		}
	}

	/**
	 * A body-less message. Its decode case only calls end, so any body bytes make it fail.
	 */
	public static final class Loaded extends Empty {
		@Override
		public int type() {
			return 25;
		}
	}

	public static final class LoadProgress extends LanMessage {
		public final int participant;
		public final int percent;

		public LoadProgress(final int participant, final int percent) {
			this.participant = participant;
			this.percent = percent;
		}

		@Override
		public int type() {
			return 24;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.participant).u8(this.percent);
		}
	}

	public static final class Go extends Empty {
		@Override
		public int type() {
			return 26;
		}
	}

	public static final class StartRequest extends Empty {
		@Override
		public int type() {
			return 20;
		}
	}

	public static final class Countdown extends LanMessage {
		public final int seconds;

		public Countdown(final int seconds) {
			this.seconds = seconds;
		}

		@Override
		public int type() {
			return 21;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.seconds);
		}
	}

	public static final class CountdownCancel extends Empty {
		@Override
		public int type() {
			return 22;
		}
	}

	//
	// Gameplay.
	//

	public static final class Cmd extends LanMessage {
		/**
		 * The read side accepts only seq values of 1 or more.
		 */
		public final int seq;
		public final byte[] bytes;

		public Cmd(final int seq, final byte[] bytes) {
			this.seq = seq;
			this.bytes = bytes;
		}

		@Override
		public int type() {
			return 40;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// This matches the 2048-byte cap applied by bytes(2048) on read.
			if (this.bytes.length > 2048) {
				throw new LanProtocolException("command too long");
			}
			w.i32(this.seq).bytes(this.bytes);
		}
	}

	public static final class TurnDone extends LanMessage {
		public final int turn;

		public TurnDone(final int turn) {
			this.turn = turn;
		}

		@Override
		public int type() {
			return 41;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.turn);
		}
	}

	/**
	 * A single turn's data. Several turns travel together as TurnFill or TurnBlock.
	 */
	public static final class Turn extends LanMessage {
		public final LanData.TurnData turn;

		public Turn(final LanData.TurnData turn) {
			this.turn = turn;
		}

		@Override
		public int type() {
			return 45;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			this.turn.write(w);
		}
	}

	public static final class TurnFillRequest extends LanMessage {
		/**
		 * Both bounds are read as non-negative i32 values, in from-then-to order.
		 */
		public final int from;
		public final int to;

		public TurnFillRequest(final int from, final int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public int type() {
			return 73;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.from).i32(this.to);
		}
	}

	public static final class TurnFill extends LanMessage {
		public final List<LanData.TurnData> turns;

		public TurnFill(final List<LanData.TurnData> turns) {
			this.turns = turns;
		}

		@Override
		public int type() {
			return 74;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// The list size is written as u16. On read it is taken with count(4096, 9), and each
			// turn is then decoded one after another.
			w.u16(this.turns.size());
			for (final LanData.TurnData t : this.turns) {
				t.write(w);
			}
		}
	}

	/** Several consecutive turns as one compressed message. */
	public static final class TurnBlock extends LanMessage {
		/**
		 * The decoded turns are kept next to the compressed bytes, so write resends the packed
		 * form without compressing again.
		 */
		public final List<LanData.TurnData> turns;
		/**
		 * The uncompressed byte length. The reader needs it to size the inflate buffer and to
		 * check that inflation produced exactly that many bytes.
		 */
		private final int rawLength;
		private final byte[] packed;

		private TurnBlock(final List<LanData.TurnData> turns, final int rawLength, final byte[] packed) {
			this.turns = turns;
			this.rawLength = rawLength;
			this.packed = packed;
		}

		/**
		 * Returns null, not a block, in three cases: an empty list, more than 1024 turns, or a
		 * compressed size above 60000 bytes. Callers must handle null by sending the turns some
		 * other way. The 1024 limit matches the count check in read.
		 */
		public static TurnBlock of(final List<LanData.TurnData> turns) throws LanProtocolException {
			if (turns.isEmpty() || turns.size() > 1024) {
				return null;
			}
			// The writer is created with 1048576, the same figure read accepts as the largest raw
			// length.
			final ByteWriter raw = new ByteWriter(1048576);
			for (final LanData.TurnData t : turns) {
				t.write(raw);
			}
			// The fastest compression level is chosen, trading size for speed when turns are
			// packed.
			final Deflater d = new Deflater(Deflater.BEST_SPEED);
			try {
				d.setInput(raw.toByteArray());
				d.finish();
				// Gives up with null when the compressed turns would not fit in one message.
				final byte[] out = new byte[60001];
				int n = 0;
				// The buffer is one byte larger than the 60000 limit. For example, a stream that
				// needs 60001 bytes or more either leaves the deflater unfinished or ends with n =
				// 60001. Both cases fail the check below, while exactly 60000 bytes passes.
				while (!d.finished() && n < out.length) {
					n += d.deflate(out, n, out.length - n);
				}
				if (!d.finished() || n > 60000) {
					return null;
				}
				// copyOf trims the 60001-byte buffer down to the n bytes actually produced.
				return new TurnBlock(turns, raw.size(), Arrays.copyOf(out, n));
			} finally {
				// end frees the Deflater's native resources on every path, including the early
				// null return.
				d.end();
			}
		}

		public int packedLength() {
			return this.packed.length;
		}

		@Override
		public int type() {
			return 62;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// Count, raw length, then packed bytes, in the order read expects them.
			w.u16(this.turns.size()).i32(this.rawLength).bytes(this.packed);
		}

		@Override
		public int sizeHint() {
			// Packed length plus 8 for the header fields: a 1000-byte packed block hints 1008.
			return this.packed.length + 8;
		}

		static TurnBlock read(final ByteReader r) throws LanProtocolException {
			final int count = r.u16();
			// The raw length is capped at 1048576 before allocating, which bounds the buffer
			// created below.
			final int rawLen = r.i32(0, 1048576);
			final byte[] packed = r.bytes(60000);
			// A block must hold between 1 and 1024 turns and at least 9 raw bytes per turn. For
			// example, a count of 100 with a rawLen of 800 is rejected because 100 * 9 = 900 >
			// 800.
			if (count == 0 || count > 1024 || count * 9L > rawLen) {
				throw new LanProtocolException("bad turn block");
			}
			final byte[] raw = new byte[rawLen];
			final Inflater inf = new Inflater();
			try {
				inf.setInput(packed);
				int n = 0;
				// Inflates into the fixed-size buffer until it is full or the stream ends.
				while (n < rawLen && !inf.finished()) {
					final int got = inf.inflate(raw, n, rawLen - n);
					// With no progress and a need for more input or a dictionary, nothing more can
					// be produced, so the loop stops instead of spinning forever.
					if (got == 0 && (inf.needsInput() || inf.needsDictionary())) {
						break;
					}
					n += got;
				}
				// The block must inflate to exactly its declared size.
				if (n != rawLen || !inf.finished()) {
					throw new LanProtocolException("turn block does not match its size");
				}
			}
			catch (final DataFormatException e) {
				// A corrupt deflate stream is reported as a protocol error with the Inflater's
				// message.
				throw new LanProtocolException("turn block damaged: " + e.getMessage());
			}
			finally {
				// The Inflater's native resources are released whether decoding succeeds or
				// throws.
				inf.end();
			}
			// The inflated bytes are parsed as turns with a second reader, independent of the
			// outer message reader.
			final ByteReader in = new ByteReader(raw);
			final List<LanData.TurnData> turns = new ArrayList<>(Math.min(count, 256));
			for (int i = 0; i < count; i++) {
				final LanData.TurnData t = LanData.TurnData.read(in);
				// Each turn's n must be exactly one more than the previous turn's. For example,
				// turns 5, 6, 7 pass, but 5, 7 throws.
				if ((!turns.isEmpty()) && (t.n != turns.get(turns.size() - 1).n + 1)) {
					throw new LanProtocolException("turn block is not consecutive");
				}
				turns.add(t);
			}
			// Raw bytes left over after the declared count of turns make the block invalid.
			in.expectEnd();
			// The original packed bytes are kept, so re-sending this block writes them unchanged.
			return new TurnBlock(turns, rawLen, packed);
		}
	}

	public static final class Checksum extends LanMessage {
		public final int tick;
		public final int crc;

		public Checksum(final int tick, final int crc) {
			this.tick = tick;
			this.crc = crc;
		}

		@Override
		public int type() {
			return 42;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.tick).i32(this.crc);
		}
	}

	public static final class Desync extends LanMessage {
		public final int tick;
		public final List<LanData.ChecksumGroup> groups;

		public Desync(final int tick, final List<LanData.ChecksumGroup> groups) {
			this.tick = tick;
			this.groups = groups;
		}

		@Override
		public int type() {
			return 49;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.tick).u16(this.groups.size());
			for (final LanData.ChecksumGroup g : this.groups) {
				// Each group is written as its checksum, a u16 participant count, then one u8 per
				// participant id.
				w.i32(g.crc).u16(g.participants.length);
				for (final int p : g.participants) {
					w.u8(p);
				}
			}
		}
	}

	public static final class Lag extends LanMessage {
		public final List<LanData.LagEntry> entries;

		public Lag(final List<LanData.LagEntry> entries) {
			this.entries = entries;
		}

		@Override
		public int type() {
			return 46;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// The entry count is a u16, followed by 6 bytes per entry.
			w.u16(this.entries.size());
			for (final LanData.LagEntry e : this.entries) {
				w.u8(e.participant).u8(e.reason).i32(e.waitedMs);
			}
		}
	}

	public static final class LagEnd extends Empty {
		@Override
		public int type() {
			return 47;
		}
	}

	/**
	 * On read, the state is bounded by u8(3).
	 */
	public static final class Presence extends LanMessage {
		public final int participant;
		public final int state;

		public Presence(final int participant, final int state) {
			this.participant = participant;
			this.state = state;
		}

		@Override
		public int type() {
			return 48;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.participant).u8(this.state);
		}
	}

	public static final class GameEnd extends LanMessage {
		public final int reason;

		public GameEnd(final int reason) {
			this.reason = reason;
		}

		@Override
		public int type() {
			return 51;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.reason);
		}
	}

	public static final class AppState extends LanMessage {
		public final int state;

		public AppState(final int state) {
			this.state = state;
		}

		@Override
		public int type() {
			return 43;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.state);
		}
	}

	//
	// Connection upkeep, leaving, rejoining and host migration.
	//

	public static final class Ping extends LanMessage {
		/**
		 * Written and read as a single i64.
		 */
		public final long stamp;

		public Ping(final long stamp) {
			this.stamp = stamp;
		}

		@Override
		public int type() {
			return 4;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i64(this.stamp);
		}
	}

	public static final class Pong extends LanMessage {
		public final long stamp;

		public Pong(final long stamp) {
			this.stamp = stamp;
		}

		@Override
		public int type() {
			return 5;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i64(this.stamp);
		}
	}

	public static final class Leave extends LanMessage {
		public final int reason;

		public Leave(final int reason) {
			this.reason = reason;
		}

		@Override
		public int type() {
			return 27;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.reason);
		}
	}

	public static final class Kicked extends LanMessage {
		public final String reason;

		public Kicked(final String reason) {
			this.reason = reason;
		}

		@Override
		public int type() {
			return 28;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.string(this.reason, 80);
		}
	}

	public static final class Vote extends LanMessage {
		public final int vote;

		public Vote(final int vote) {
			this.vote = vote;
		}

		@Override
		public int type() {
			return 44;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.vote);
		}
	}

	public static final class PlayerState extends LanMessage {
		public final int participant;
		public final int controlScheme;

		public PlayerState(final int participant, final int controlScheme) {
			this.participant = participant;
			this.controlScheme = controlScheme;
		}

		@Override
		public int type() {
			return 10;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.participant).u8(this.controlScheme);
		}
	}

	/**
	 * Sent with the full game setup and four turn and step counters. On read, all four counters
	 * must be non-negative.
	 */
	public static final class Rejoin extends LanMessage {
		public final LanGameSetup setup;
		public final int turnsFrom;
		public final int totalTurns;
		public final int lastSeq;
		public final int totalSteps;

		public Rejoin(final LanGameSetup setup, final int turnsFrom, final int totalTurns, final int lastSeq,
				final int totalSteps) {
			this.setup = setup;
			this.turnsFrom = turnsFrom;
			this.totalTurns = totalTurns;
			this.lastSeq = lastSeq;
			this.totalSteps = totalSteps;
		}

		@Override
		public int type() {
			return 60;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			this.setup.write(w);
			w.i32(this.turnsFrom).i32(this.totalTurns).i32(this.lastSeq).i32(this.totalSteps);
		}
	}

	public static final class Resync extends LanMessage {
		/**
		 * On read, the kind is limited by u8(3), and tick accepts -1 as well as non-negative
		 * values.
		 */
		public final int kind;
		public final int tick;

		public Resync(final int kind, final int tick) {
			this.kind = kind;
			this.tick = tick;
		}

		@Override
		public int type() {
			return 52;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.kind).i32(this.tick);
		}
	}

	public static final class CaughtUp extends LanMessage {
		public final int turn;
		public final int crc;

		public CaughtUp(final int turn, final int crc) {
			this.turn = turn;
			this.crc = crc;
		}

		@Override
		public int type() {
			return 61;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.turn).i32(this.crc);
		}
	}

	/**
	 * The new host as a u8 id and the first turn as a non-negative i32.
	 */
	public static final class HostChanged extends LanMessage {
		public final int newHost;
		public final int firstTurn;

		public HostChanged(final int newHost, final int firstTurn) {
			this.newHost = newHost;
			this.firstTurn = firstTurn;
		}

		@Override
		public int type() {
			return 50;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.u8(this.newHost).i32(this.firstTurn);
		}
	}

	/**
	 * Field order on the wire differs from constructor order: the listen port is written before
	 * the pending list. Decoding type 70 follows the same order.
	 */
	public static final class MigrateHello extends LanMessage {
		public final int participantId;
		public final byte[] token;
		public final int lastTurn;
		public final List<LanData.CmdEntry> pending;
		public final int listenPort;

		/**
		 * Leaves the listen port at 0.
		 */
		public MigrateHello(final int participantId, final byte[] token, final int lastTurn,
				final List<LanData.CmdEntry> pending) {
			this(participantId, token, lastTurn, pending, 0);
		}

		public MigrateHello(final int participantId, final byte[] token, final int lastTurn,
				final List<LanData.CmdEntry> pending, final int listenPort) {
			this.participantId = participantId;
			this.token = token;
			this.lastTurn = lastTurn;
			this.pending = pending;
			this.listenPort = listenPort;
		}

		@Override
		public int type() {
			return 70;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			// A token of any other length would misalign the fields that the reader expects after
			// fixed(16).
			if (this.token.length != 16) {
				throw new LanProtocolException("bad token length");
			}
			w.u8(this.participantId).bytes(this.token).i32(this.lastTurn).u16(this.listenPort);
			w.u16(this.pending.size());
			for (final LanData.CmdEntry c : this.pending) {
				c.write(w);
			}
		}
	}

	public static final class MigrateWelcome extends LanMessage {
		public final int firstTurn;

		public MigrateWelcome(final int firstTurn) {
			this.firstTurn = firstTurn;
		}

		@Override
		public int type() {
			return 71;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.i32(this.firstTurn);
		}
	}

	/**
	 * A host name of at most 64 characters and a u16 port. Read uses name(64) for the host.
	 */
	public static final class Redirect extends LanMessage {
		public final String host;
		public final int port;

		public Redirect(final String host, final int port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public int type() {
			return 72;
		}

		@Override
		public void write(final ByteWriter w) throws LanProtocolException {
			w.string(this.host, 64).u16(this.port);
		}
	}

	//
	// A base for the messages without a body.
	//

	private abstract static class Empty extends LanMessage {
		/**
		 * Writes no bytes. The matching decode cases construct the message and call end, so a
		 * non-empty body is rejected.
		 */
		@Override
		public void write(final ByteWriter w) {
		}
	}
}
