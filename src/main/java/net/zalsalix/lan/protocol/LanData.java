/*
 * Holds the plain data records that several LAN messages embed, each with a write and a static
 * read that put its fields into and take them out of the shared byte stream. Each read must take
 * fields in exactly the order its write emits them, since no field is tagged. Reads also bound
 * most integers and string lengths, so out-of-range input fails with LanProtocolException instead
 * of producing a record. Copy methods give callers a separate record to edit, and TurnData adds
 * whole-buffer helpers on top of its own read and write.
 */
package net.zalsalix.lan.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Nested carrier records shared by several {@link LanMessage} types.
 */
public final class LanData {

	private LanData() {
	}

	/**
	 * A game as announced on the LAN.
	 */
	public static final class GameInfo {
		/**
		 * Written first and read back with i64, so the full 64-bit id round-trips.
		 */
		public long gameId;
		public int protocolVersion = LanProtocol.PROTOCOL_VERSION;
		public String engineVersion = "";
		public String buildCommit = "";
		public String hostName = "";
		public String gameName = "";
		public String mapName = "";
		public String mapTitle = "";
		public int mapSize;
		public int mapWidth;
		public int mapHeight;
		/** Empty or {@link LanProtocol#SHA256_BYTES} long. */
		public byte[] mapSha256 = new byte[0];
		public int mapCrc32;
		public int observers;
		public boolean lockTeams;
		public boolean teamsTogether;
		public boolean fullSharedControl;
		public boolean randomRaces;
		public int players;
		public int maxPlayers;
		public int state;
		public int hostId;
		public int tcpPort;
		public int speed;
		/** Local only; not part of the wire layout. */
		public String portrait = "";

		/**
		 * Strings are immutable and can be shared, but the hash array is cloned so that editing
		 * the copy's hash bytes leaves this record's unchanged. The copy also keeps portrait,
		 * which is never sent.
		 */
		public GameInfo copy() {
			GameInfo g = new GameInfo();
			g.gameId = gameId;
			g.protocolVersion = protocolVersion;
			g.engineVersion = engineVersion;
			g.buildCommit = buildCommit;
			g.hostName = hostName;
			g.gameName = gameName;
			g.mapName = mapName;
			g.mapTitle = mapTitle;
			g.mapSize = mapSize;
			g.mapWidth = mapWidth;
			g.mapHeight = mapHeight;
			g.mapCrc32 = mapCrc32;
			g.observers = observers;
			g.lockTeams = lockTeams;
			g.teamsTogether = teamsTogether;
			g.fullSharedControl = fullSharedControl;
			g.randomRaces = randomRaces;
			g.players = players;
			g.maxPlayers = maxPlayers;
			g.state = state;
			g.hostId = hostId;
			g.tcpPort = tcpPort;
			g.speed = speed;
			g.portrait = portrait;
			g.mapSha256 = mapSha256.clone();
			return g;
		}

		/**
		 * Field order here is the wire layout that read mirrors step by step. Portrait is left
		 * out, and the hash length is not checked here.
		 */
		public void write(ByteWriter w) throws LanProtocolException {
			w.i64(gameId).u16(protocolVersion).string(engineVersion, 32).string(buildCommit, 48)
					.string(hostName, LanProtocol.MAX_PLAYER_NAME).string(gameName, LanProtocol.MAX_GAME_NAME)
					.string(mapName, MapInfo.MAX_NAME).string(mapTitle, MapInfo.MAX_NAME).i32(mapSize)
					.u16(mapWidth).u16(mapHeight).bytes(mapSha256).i32(mapCrc32).u8(observers)
					.bool(lockTeams).bool(teamsTogether).bool(fullSharedControl).bool(randomRaces)
					.u8(players).u8(maxPlayers).u8(state).u8(hostId).u16(tcpPort).u8(speed);
		}

		public static GameInfo read(ByteReader r) throws LanProtocolException {
			GameInfo g = new GameInfo();
			g.gameId = r.i64();
			g.protocolVersion = r.u16();
			g.engineVersion = r.name(32);
			g.buildCommit = r.name(48);
			g.hostName = r.name(LanProtocol.MAX_PLAYER_NAME);
			g.gameName = r.name(LanProtocol.MAX_GAME_NAME);
			g.mapName = r.name(MapInfo.MAX_NAME);
			g.mapTitle = r.name(MapInfo.MAX_NAME);
			// Sizes below 0 or above MapInfo.MAX_SIZE fail the read.
			g.mapSize = r.i32(0, MapInfo.MAX_SIZE);
			g.mapWidth = r.u16();
			g.mapHeight = r.u16();
			g.mapSha256 = r.bytes(LanProtocol.SHA256_BYTES);
			// Only an absent hash or a full 32-byte one is accepted; for example, a 16-byte value
			// throws here.
			if (g.mapSha256.length != 0 && g.mapSha256.length != LanProtocol.SHA256_BYTES) {
				throw new LanProtocolException("bad sha256 length");
			}
			g.mapCrc32 = r.i32();
			// These caps follow the protocol's enums: observers up to OBSERVERS_REFEREES (2),
			// players up to 24, state up to STATE_ENDED (3), and speed up to 4, matching Options.
			g.observers = r.u8(2);
			g.lockTeams = r.bool();
			g.teamsTogether = r.bool();
			g.fullSharedControl = r.bool();
			g.randomRaces = r.bool();
			g.players = r.u8(24);
			g.maxPlayers = r.u8(24);
			g.state = r.u8(3);
			g.hostId = r.u8();
			g.tcpPort = r.u16();
			g.speed = r.u8(4);
			return g;
		}
	}

	/**
	 * Compacted command bytes for one slot inside a turn.
	 */
	public static final class CmdEntry {
		public final int slot;
		public final int seq;
		public final byte[] bytes;

		public CmdEntry(int slot, int seq, byte[] bytes) {
			this.slot = slot;
			this.seq = seq;
			this.bytes = bytes;
		}

		/**
		 * The length is checked before anything is written, so a rejected entry adds no bytes. The
		 * cap is the same limit read passes to r.bytes.
		 */
		public void write(ByteWriter w) throws LanProtocolException {
			if (bytes.length > LanProtocol.MAX_COMMAND_BYTES) {
				throw new LanProtocolException("command too long");
			}
			w.u8(slot).i32(seq).bytes(bytes);
		}

		public static CmdEntry read(ByteReader r) throws LanProtocolException {
			// Java evaluates arguments left to right, so slot, seq and bytes are read in the order
			// write emits them. A seq of 0 or below fails the read.
			return new CmdEntry(r.u8(), r.i32(1, Integer.MAX_VALUE), r.bytes(LanProtocol.MAX_COMMAND_BYTES));
		}
	}

	/**
	 * One turn: its number, step count, commands and presence changes.
	 */
	public static final class TurnData {
		/**
		 * Read as 0..Integer.MAX_VALUE, so a negative turn number is rejected.
		 */
		public final int n;
		public final int steps;
		public final List<CmdEntry> cmds;
		public final List<PresenceEntry> presence;

		public TurnData(int n, int steps, List<CmdEntry> cmds, List<PresenceEntry> presence) {
			this.n = n;
			this.steps = steps;
			this.cmds = cmds;
			this.presence = presence;
		}

		/**
		 * Layout: i32 n, u8 steps, u16 command count, each command, u16 presence count, then
		 * participant/state byte pairs.
		 */
		public void write(ByteWriter w) throws LanProtocolException {
			w.i32(n).u8(steps).u16(cmds.size());
			for (CmdEntry c : cmds) {
				c.write(w);
			}
			w.u16(presence.size());
			for (PresenceEntry p : presence) {
				w.u8(p.participant).u8(p.state);
			}
		}

		public static TurnData read(ByteReader r) throws LanProtocolException {
			int n = r.i32(0, Integer.MAX_VALUE);
			int steps = r.u8();
			int count = r.count(1536, 7);
			// Capacity is capped at 64 so a large declared count reserves little memory up front;
			// the list grows only as entries actually parse.
			List<CmdEntry> cmds = new ArrayList<>(Math.min(count, 64));
			for (int i = 0; i < count; i++) {
				cmds.add(CmdEntry.read(r));
			}
			count = r.count(96, 2);
			List<PresenceEntry> presence = new ArrayList<>(Math.min(count, 16));
			for (int i = 0; i < count; i++) {
				// The state is capped at PRESENCE_LEFT (3). Argument order again follows the
				// participant-then-state wire order.
				presence.add(new PresenceEntry(r.u8(), r.u8(3)));
			}
			return new TurnData(n, steps, cmds, presence);
		}

		public byte[] toBytes() throws LanProtocolException {
			// Starts the writer at 65536 bytes, the same number as MAX_FRAME_BODY.
			ByteWriter w = new ByteWriter(65536);
			write(w);
			return w.toByteArray();
		}

		/** Parses a whole turn; trailing bytes are rejected. */
		public static TurnData fromBytes(byte[] b) throws LanProtocolException {
			// Reading is paired with expectEnd so a buffer must hold exactly one turn.
			ByteReader r = new ByteReader(b);
			TurnData t = read(r);
			r.expectEnd();
			return t;
		}
	}

	/**
	 * Presence transition for one participant inside a turn.
	 */
	public static final class PresenceEntry {
		/**
		 * Sent as one unsigned byte in TurnData.write.
		 */
		public final int participant;
		/**
		 * One of the PRESENCE_* values; reading rejects anything above 3.
		 */
		public final int state;

		public PresenceEntry(int participant, int state) {
			this.participant = participant;
			this.state = state;
		}
	}

	/**
	 * One lagging participant.
	 */
	public static final class LagEntry {
		public final int participant;
		public final int reason;
		public final int waitedMs;

		public LagEntry(int participant, int reason, int waitedMs) {
			this.participant = participant;
			this.reason = reason;
			this.waitedMs = waitedMs;
		}
	}

	/**
	 * One group of participants agreeing on a checksum.
	 */
	public static final class ChecksumGroup {
		public final int crc;
		public final int[] participants;

		/**
		 * The array is stored as passed in, so later changes the caller makes to it show through
		 * this group.
		 */
		public ChecksumGroup(int crc, int[] participants) {
			this.crc = crc;
			this.participants = participants;
		}
	}

	/**
	 * The lobby's view of one lobby slot.
	 */
	public static final class SlotInfo {
		/**
		 * Read back as 0..MAX_SLOTS-1, that is 0..23.
		 */
		public int index;
		/** 0 open / 1 closed / 2 human / 3 computer. */
		public int kind = LanProtocol.SLOT_OPEN;
		/**
		 * Owning participant, {@link LanProtocol#NO_PARTICIPANT} when none.
		 */
		public int participantId = LanProtocol.NO_PARTICIPANT;
		public String name = "";
		/** AI level for computer slots. */
		public int computerLevel;
		public int race;
		public int team;
		public int color;
		/** Percent, at most 100. */
		public int handicap = 100;
		public boolean ready;
		public int pingMs;
		/** How the occupying human drives. */
		public int controlScheme;

		/**
		 * Every field is a primitive or a String, so the copy is fully independent of this slot.
		 */
		public SlotInfo copy() {
			SlotInfo s = new SlotInfo();
			s.index = index;
			s.kind = kind;
			s.participantId = participantId;
			s.name = name;
			s.computerLevel = computerLevel;
			s.race = race;
			s.team = team;
			s.color = color;
			s.handicap = handicap;
			s.ready = ready;
			s.pingMs = pingMs;
			s.controlScheme = controlScheme;
			return s;
		}

		public void write(ByteWriter w) throws LanProtocolException {
			// participantId goes out as one byte, which fits NO_PARTICIPANT (0xFF).
			w.u8(index).u8(kind).u8(participantId).string(name, LanProtocol.MAX_PLAYER_NAME)
					.u8(computerLevel).u8(race).u8(team).u8(color).u8(handicap)
					.bool(ready).u16(pingMs).u8(controlScheme);
		}

		public static SlotInfo read(ByteReader r) throws LanProtocolException {
			SlotInfo s = new SlotInfo();
			// Range caps: index 0..23, kind 0..4 (SLOT_COMPUTER, or 4 for a slot outside the
			// map's player mask, which the host never offers), computerLevel 0..2, handicap
			// 0..100, controlScheme up to CONTROL_KBM.
			s.index = r.u8(LanProtocol.MAX_SLOTS - 1);
			// 4 is accepted here, one above SLOT_COMPUTER.
			s.kind = r.u8(4);
			s.participantId = r.u8();
			s.name = r.name(LanProtocol.MAX_PLAYER_NAME);
			s.computerLevel = r.u8(2);
			s.race = r.u8();
			s.team = r.u8();
			s.color = r.u8();
			// Values above 100 fail the read, matching the handicap field's bound.
			s.handicap = r.u8(100);
			s.ready = r.bool();
			s.pingMs = r.u16();
			s.controlScheme = r.u8(LanProtocol.CONTROL_KBM);
			return s;
		}
	}

	/**
	 * One roster member of the lobby view.
	 */
	public static final class ParticipantInfo {
		/**
		 * Wire order is id, name, role, slot, address, port, control scheme, hash, which differs
		 * from the declaration order here.
		 */
		public int id;
		/** {@link LanProtocol}{@code .ROLE_*}. */
		public int role;
		/** Bound slot, {@link LanProtocol#NO_SLOT} when unbound. */
		public int slot = LanProtocol.NO_SLOT;
		public String name = "";
		public int controlScheme;
		/** Advisory endpoint. */
		public String address = "";
		public int listenPort;
		/** The member's token hash. */
		public byte[] tokenHash = new byte[LanProtocol.SHA256_BYTES];

		public void write(ByteWriter w) throws LanProtocolException {
			// The hash is read back with fixed(SHA256_BYTES), so the length is checked before any
			// byte is written and anything but 32 bytes is refused.
			if (tokenHash.length != LanProtocol.SHA256_BYTES) {
				throw new LanProtocolException("bad token hash length");
			}
			w.u8(id).string(name, LanProtocol.MAX_PLAYER_NAME).u8(role).u8(slot)
					.string(address, 45).u16(listenPort).u8(controlScheme).bytes(tokenHash);
		}

		public static ParticipantInfo read(ByteReader r) throws LanProtocolException {
			ParticipantInfo p = new ParticipantInfo();
			p.id = r.u8();
			p.name = r.name(LanProtocol.MAX_PLAYER_NAME);
			// Capped at ROLE_REFEREE (2), so all three roles pass.
			p.role = r.u8(2);
			// Not range-checked, so NO_SLOT (0xFF) passes for an unbound member.
			p.slot = r.u8();
			p.address = r.name(45);
			p.listenPort = r.u16();
			p.controlScheme = r.u8(LanProtocol.CONTROL_KBM);
			p.tokenHash = r.fixed(LanProtocol.SHA256_BYTES);
			return p;
		}
	}

	/**
	 * Identity of the selected map.
	 */
	public static final class MapInfo {
		public static final int MAX_NAME = 64;
		/**
		 * 134217728 is 2^27, the largest size read accepts.
		 */
		public static final int MAX_SIZE = 134217728;
		public String name = "";
		public String title = "";
		public int playableWidth;
		public int playableHeight;
		public int size;
		/** Empty or {@link LanProtocol#SHA256_BYTES} long. */
		public byte[] sha256 = new byte[0];
		public int crc32;

		public void write(ByteWriter w) throws LanProtocolException {
			// Unlike GameInfo.write, this rejects a bad hash length before writing, so both ends
			// keep the hash empty or 32 bytes.
			if (sha256.length != 0 && sha256.length != LanProtocol.SHA256_BYTES) {
				throw new LanProtocolException("bad sha256 length");
			}
			w.string(name, MAX_NAME).string(title, MAX_NAME).u16(playableWidth).u16(playableHeight)
					.i32(size).bytes(sha256).i32(crc32);
		}

		public static MapInfo read(ByteReader r) throws LanProtocolException {
			MapInfo m = new MapInfo();
			m.name = r.name(MAX_NAME);
			m.title = r.name(MAX_NAME);
			m.playableWidth = r.u16();
			m.playableHeight = r.u16();
			// Negative sizes or sizes above MAX_SIZE throw.
			m.size = r.i32(0, MAX_SIZE);
			m.sha256 = r.bytes(LanProtocol.SHA256_BYTES);
			if (m.sha256.length != 0 && m.sha256.length != LanProtocol.SHA256_BYTES) {
				throw new LanProtocolException("bad sha256 length");
			}
			m.crc32 = r.i32();
			return m;
		}
	}

	/**
	 * Host options editable in the lobby.
	 */
	public static final class Options {
		public String gameName = "";
		/** Game speed, 0..4. */
		public int speed = 1;
		/** 0 none / 1 observers / 2 referees. */
		public int observers = 0;
		public boolean lockTeams;
		public boolean teamsTogether;
		public boolean fullSharedControl;
		public boolean randomRaces;

		/**
		 * All fields are immutable values, so the copy shares nothing mutable.
		 */
		public Options copy() {
			Options o = new Options();
			o.gameName = gameName;
			o.speed = speed;
			o.observers = observers;
			o.lockTeams = lockTeams;
			o.teamsTogether = teamsTogether;
			o.fullSharedControl = fullSharedControl;
			o.randomRaces = randomRaces;
			return o;
		}

		public void write(ByteWriter w) throws LanProtocolException {
			w.string(gameName, LanProtocol.MAX_GAME_NAME).u8(speed).u8(observers)
					.bool(lockTeams).bool(teamsTogether).bool(fullSharedControl).bool(randomRaces);
		}

		public static Options read(ByteReader r) throws LanProtocolException {
			Options o = new Options();
			o.gameName = r.name(LanProtocol.MAX_GAME_NAME);
			o.speed = r.u8(4);
			o.observers = r.u8(2);
			o.lockTeams = r.bool();
			o.teamsTogether = r.bool();
			o.fullSharedControl = r.bool();
			o.randomRaces = r.bool();
			return o;
		}
	}

	/**
	 * Live info for one observer / referee.
	 */
	public static final class ObserverInfo {
		public int participantId;
		public String name = "";
		/** {@link LanProtocol}{@code .ROLE_OBSERVER} or {@code ROLE_REFEREE}. */
		public int role = LanProtocol.ROLE_OBSERVER;
		public int controlScheme;
		public int pingMs;

		public void write(ByteWriter w) throws LanProtocolException {
			w.u8(participantId).string(name, LanProtocol.MAX_PLAYER_NAME).u8(role)
					.u8(controlScheme).u16(pingMs);
		}

		public static ObserverInfo read(ByteReader r) throws LanProtocolException {
			ObserverInfo o = new ObserverInfo();
			o.participantId = r.u8();
			o.name = r.name(LanProtocol.MAX_PLAYER_NAME);
			o.role = r.u8(2);
			// Schemes above CONTROL_KBM (1) are rejected.
			o.controlScheme = r.u8(LanProtocol.CONTROL_KBM);
			o.pingMs = r.u16();
			return o;
		}
	}

	/**
	 * Endpoint of one member, keyed by participant id.
	 */
	public static final class MemberInfo {
		public int participantId;
		/**
		 * Advisory endpoint.
		 */
		public String address = "";
		public int listenPort;
		/** The member's token hash, so that a promoted host can know it again. */
		public byte[] tokenHash = new byte[LanProtocol.SHA256_BYTES];

		public MemberInfo() {
		}

		/**
		 * Leaves tokenHash at its all-zero default; read fills it in afterwards.
		 */
		public MemberInfo(int participantId, String address, int listenPort) {
			this.participantId = participantId;
			this.address = address;
			this.listenPort = listenPort;
		}

		public void write(ByteWriter w) throws LanProtocolException {
			// Checked first so that a bad hash fails before any of this record's bytes are
			// written.
			if (tokenHash.length != LanProtocol.SHA256_BYTES) {
				throw new LanProtocolException("bad token hash length");
			}
			w.u8(participantId).string(address, 45).u16(listenPort).bytes(tokenHash);
		}

		public static MemberInfo read(ByteReader r) throws LanProtocolException {
			// Argument evaluation runs left to right, so id, address and port are read in write's
			// order before the fixed-size hash that follows.
			MemberInfo m = new MemberInfo(r.u8(), r.name(45), r.u16());
			m.tokenHash = r.fixed(LanProtocol.SHA256_BYTES);
			return m;
		}
	}

}
