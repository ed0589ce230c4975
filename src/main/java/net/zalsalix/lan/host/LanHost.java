package net.zalsalix.lan.host;


import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.TurnArchive;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocolException;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanDiscovery;
import net.zalsalix.lan.transport.LanLoop;
import java.io.File;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.function.Supplier;
import net.zalsalix.lan.transport.LanLog;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanMessage;

/**
 * The host side of a LAN game: lobby slots, the turn archive, checksum
 * comparison and host takeover. Everything here runs on the loop thread.
 */
public final class LanHost {

	public final LanLoop loop;
	public final Config config;

	public LanLoop.ServerHandle server;
	public LanDiscovery discovery;
	public TurnArchive archive;
	public LanGameSetup setup;
	public final MapServer maps;

	public final HashSet<LanConnection> connections = new HashSet<LanConnection>();

	/**
	 * Keyed by id, so every loop over participants runs in ascending id order.
	 */
	public final TreeMap<Integer, Participant> participants = new TreeMap<Integer, Participant>();
	public final ArrayList<LanData.SlotInfo> slots = new ArrayList<LanData.SlotInfo>();
	public final HashSet<String> kickedAddresses = new HashSet<String>();

	/** 0 lobby, 1 loading, 2 playing turns. */
	public byte state = 0;
	public int rev;
	public int ownerId = 255;
	public int nextId = 1;
	public long gameId;

	public int nextTurn;
	public long nextTurnDue;

	/** Commands waiting for the next turn. */
	public final ArrayDeque<LanData.CmdEntry> incoming = new ArrayDeque<LanData.CmdEntry>();
	public final HashSet<Integer> simPausedBy = new HashSet<Integer>();
	public final HashSet<Integer> continueVotes = new HashSet<Integer>();
	public long stalledSince;

	public boolean lagActive;
	public long lastLagBroadcast;
	public long loadStartedMs;

	public final ArrayList<LanData.PresenceEntry> pendingPresence = new ArrayList<LanData.PresenceEntry>();

	/**
	 * Step, then participant id, then CRC, for steps still waiting on checksums.
	 */
	public final TreeMap<Integer, TreeMap<Integer, Integer>> checksums = new TreeMap<Integer, TreeMap<Integer, Integer>>();
	public final TreeSet<Integer> reportedDesync = new TreeSet<Integer>();

	/** Winning CRC per step, so catch-up checks know what was agreed. */
	public final TreeMap<Integer, Integer> checksumLog = new TreeMap<Integer, Integer>();

	public LanLoop.Timer turnTimer;
	public LanLoop.Timer countdownTimer;
	public boolean countingDown;
	public LanLoop.Timer loadTimer;
	public LanLoop.Timer migrationTimer;
	/**
	 * Integer.MAX_VALUE until the first takeover finishes, so no resume claim is treated as stale
	 * before then.
	 */
	public int migrationBase = Integer.MAX_VALUE;

	public MapListener mapListener;

	/** 255 while this machine has hosted from the start. */
	public int previousHost = 255;

	/** Control started migrating and has not finished yet. */
	public boolean migrating;

	/** Commands held while migrating, applied when the takeover finishes. */
	public final ArrayList<Object[]> heldCommands = new ArrayList<Object[]>();

	/** Participants asked for turns this machine's archive does not have yet. */
	public final HashSet<Integer> fillOutstanding = new HashSet<Integer>();

	public boolean retired;

	public LanHost(final LanLoop loop, final Config config) {
		this.loop = loop;
		this.config = config;
		this.gameId = config.random.nextLong();
		this.maps = new MapServer(loop, new MapServer.MapUploads() {
			@Override public LanConnection connectionOf(final int participantId) {
				final Participant p = participants.get(participantId);
				return p == null ? null : p.conn;
			}

			@Override public void onSending(final int participantId, final long sent, final int size) {
				if (mapListener != null) {
					mapListener.onMapSending(participantId, sent, size);
				}
			}

			@Override public void uploadFinished(final int participantId, final boolean accepted) {
				final Participant p = participants.get(participantId);
				if (p == null) {
					return;
				}
				p.mapStatus = (byte) (accepted ? 0 : 2);
				if (!accepted) {
					/* A participant with a rejected map must start a new copy. */
					p.ready = false;
					if (p.conn != null) {
						p.conn.closeAfterFlush("could not verify the map");
					}
					broadcastLobby();
				}
			}
		});
		if (config.mapFile != null) {
			/* The advertised map comes from a file, so serve it from there. */
			final int mapSize = config.map.size;
			maps.cancelAll();
			maps.file = config.mapFile;
			maps.size = mapSize;
		}

		// The slot count is clamped to 1..24. Example: maxSlots 30 gives 24, and 0 gives 1.
		final int count = Math.max(1, Math.min(config.maxSlots, LanProtocol.MAX_SLOTS));
		for (int i = 0; i < count; i++) {
			final LanData.SlotInfo s = new LanData.SlotInfo();
			s.index = i;
			s.color = i;
			// With a mask, a slot's team is the number of defined slots below it. Example: mask
			// 0b1011 gives slot 3 the team bitCount(0b011) = 2. A zero mask gives every slot its
			// own index as team.
			s.team = config.playerMask == 0 ? i : Integer.bitCount(config.playerMask & ((1 << i) - 1));
			/* Slots outside the player mask are never offered. */
			if (!defined(config.playerMask, i)) {
				s.kind = 4;
			}
			slots.add(s);
		}
	}

	/** A zero mask defines every slot. */
	public static boolean defined(final int mask, final int slot) {
		// Slots stay below 24, so the shift never reaches the 32-bit limit.
		return mask == 0 || ((mask & (1 << slot)) != 0);
	}

	public static void stopStream(final Participant p) {
		p.streamNext = -1;
		p.streamConn = null;
		if (p.streamTimer != null) {
			p.streamTimer.cancelled = true;
			p.streamTimer = null;
		}
	}

	public static byte[] tokenHash(final byte[] token) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(token);
		} catch (final NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	public static boolean tokenMatches(final Participant participant, final byte[] token) {
		if (participant.token != null) {
			/* Constant time comparison. */
			if (participant.token.length == token.length) {
				int diff = 0;
				for (int i = 0; i < participant.token.length; i++) {
					diff |= participant.token[i] ^ token[i];
				}
				if (diff == 0) {
					return true;
				}
			}
			return false;
		}
		if (participant.tokenHash != null) {
			final boolean ok = MessageDigest.isEqual(tokenHash(token), participant.tokenHash);
			if (ok) {
				/* Keep the raw token once it has proven itself. */
				participant.token = token.clone();
			}
			return ok;
		}
		return false;
	}

	/** Authoritative validation. The client validates first, but its copy can be stale. */
	public final void applySetup(final LanData.SlotInfo slot, final int race, final int team, final int color, final int handicap) {
		boolean colorTaken = false;
		// Only slots of kinds 2 and 3 hold a color. Open, closed and undefined slots never block
		// one.
		for (final LanData.SlotInfo s : slots) {
			if (s != slot && s.kind != 0 && s.kind != 1
					&& s.kind != 4 && s.color == color) {
				colorTaken = true;
			}
		}
		slot.race = race;
		// The team is clamped to below the number of offered slots. Example: 6 offered slots turn
		// team 9 into 5. With no offered slots the team is 0.
		slot.team = Math.min(team, Math.max(1, offeredSlots()) - 1);
		if (!colorTaken) {
			slot.color = color;
		} else {
			slot.color = colorFree(slot.color, slot);
		}
		// The handicap is clamped to 50..100.
		slot.handicap = Math.max(50, Math.min(100, handicap));
	}

	/** Asks a participant for the turns it holds beyond this machine's archive. */
	public final void askFill(final Participant p) {
		// Nothing is asked unless the participant holds at least one turn past the archive.
		// Example: archive size 120 and holdsThrough 130 request turns from 120 up to 131.
		if (p.conn == null || archive == null || p.holdsThrough < archive.size()) {
			return;
		}
		// An outstanding request keeps maybeFinishTakeover from finishing until the TurnFill
		// answer arrives.
		fillOutstanding.add(p.id);
		p.conn.send(new LanMessages.TurnFillRequest(archive.size(), p.holdsThrough + 1));
	}

	public final void beginLoading() {
		final LanGameSetup gs = new LanGameSetup();
		gs.gameId = gameId;
		gs.seed = config.random.nextLong();
		gs.turnSteps = 2;
		gs.syncLimit = config.syncLimit;
		gs.options = config.options.copy();
		gs.map = config.map;
		if (config.header != null) {
			gs.header = config.header.get();
		}
		for (final LanData.SlotInfo s : slots) {
			final LanData.SlotInfo copy = s.copy();
			Participant occupant = null;
			if (s.kind == 2) {
				occupant = participants.get(s.participantId);
			}
			if (occupant != null) {
				copy.name = occupant.name;
				copy.controlScheme = occupant.controlScheme;
			}
			copy.ready = false;
			gs.slots.add(copy);
		}
		/* Host order: participants sorted by host key. */
		final ArrayList<Integer> order = new ArrayList<Integer>();
		final TreeMap<Integer, Integer> keys = new TreeMap<Integer, Integer>();
		for (final Participant p : participants.values()) {
			keys.put(LanProtocol.hostKey(p.role, p.slot, p.id), p.id);
		}
		order.addAll(keys.values());
		gs.hostOrder = new int[order.size()];
		for (int i = 0; i < gs.hostOrder.length; i++) {
			gs.hostOrder[i] = order.get(i);
		}
		for (final Participant p : participants.values()) {
			final LanData.ParticipantInfo pi = new LanData.ParticipantInfo();
			pi.id = p.id;
			pi.name = p.name;
			pi.role = p.role;
			pi.slot = p.slot;
			pi.address = p.address;
			pi.listenPort = p.listenPort;
			pi.controlScheme = p.controlScheme;
			/* The setup carries only the SHA-256 of each token. */
			pi.tokenHash = tokenHash(p.token);
			gs.participants.add(pi);
		}
		setup = gs;
		archive = new TurnArchive();
		state = 1;
		updateAnnouncement();
		broadcast(new LanMessages.Start(gs));
		startLoadTimer();
		maybeGo();
	}

	public final void bind(final LanConnection conn, final Handler h, final Participant participant,
			final String address, final int listenPort) {
		if (participant.conn != null) {
			maps.cancel(participant.id);
			/* The newer connection replaces the old one. */
			final LanConnection old = participant.conn;
			participant.conn = null;
			old.close("replaced by new connection");
		}
		stopStream(participant);
		if (participant.absentTimer != null) {
			participant.absentTimer.cancelled = true;
			participant.absentTimer = null;
		}
		participant.conn = conn;
		participant.awaitAck = false;
		participant.address = address;
		// A listen port of 0 keeps the previously known one.
		if (listenPort != 0) {
			participant.listenPort = listenPort;
		}
		/* This participant has been connected to this host. */
		participant.sawHost = true;
		h.participant = participant;
	}

	public final void broadcast(final LanMessage m) {
		final byte[] frame = LanConnection.encode(m);
		for (final Participant p : participants.values()) {
			if (p.conn != null) {
				p.conn.sendFrame(frame);
			}
		}
	}

	public final void broadcastLobby() {
		broadcast(lobbyState());
		updateAnnouncement();
	}

	/** Sends a live turn to everyone not being streamed the archive who does not hold it yet. */
	public final void broadcastTurn(final LanMessages.Turn m) {
		final byte[] frame = LanConnection.encode(m);
		for (final Participant p : participants.values()) {
			// Participants being streamed the archive are skipped, because the stream reaches this
			// turn in order. Sending it now would put it ahead of the earlier turns.
			if (p.conn == null || p.streamNext >= 0) {
				continue;
			}
			if (m.turn.n > p.holdsThrough) {
				p.conn.sendFrame(frame);
			}
		}
	}

	public final void cancelCountdown() {
		countingDown = false;
		if (countdownTimer != null) {
			countdownTimer.cancelled = true;
			countdownTimer = null;
		}
		broadcast(new LanMessages.CountdownCancel());
	}

	public final void closeOnLoop() {
		if (turnTimer != null) {
			turnTimer.cancelled = true;
		}
		if (countdownTimer != null) {
			countdownTimer.cancelled = true;
		}
		if (loadTimer != null) {
			loadTimer.cancelled = true;
		}
		if (migrationTimer != null) {
			migrationTimer.cancelled = true;
		}
		for (final Participant p : participants.values()) {
			if (p.absentTimer != null) {
				p.absentTimer.cancelled = true;
			}
			stopStream(p);
		}
		if (discovery != null) {
			// Discovery and the server are closed on their own loops, not on this one.
			discovery.loop.run(discovery::closeOnLoop);
			discovery = null;
		}
		if (server != null) {
			server.loop.run(server::closeOnLoop);
			server = null;
		}
		maps.cancelAll();
		reportedDesync.clear();
		checksums.clear();
		final ArrayList<LanConnection> open = new ArrayList<LanConnection>(connections);
		for (final LanConnection c : open) {
			c.close("host closed");
		}
		if (archive != null) {
			ExecutorService w;
			OutputStream o;
			// The writer and stream are taken and cleared under the archive lock. The writer is
			// given up to 5 s to finish before the stream is closed.
			synchronized (archive) {
				w = archive.io;
				o = archive.out;
				archive.io = null;
				archive.out = null;
			}
			if (w != null) {
				w.shutdown();
				try {
					w.awaitTermination(5, TimeUnit.SECONDS);
				} catch (final InterruptedException ignored) {
					// The interrupt flag is restored instead of swallowed.
					Thread.currentThread().interrupt();
				}
			}
			if (o != null) {
				try {
					o.close();
				} catch (final IOException e) {
					LanLog.warn("closing turn archive", e);
				}
			}
		}
	}

	/** The first free color, trying the preferred one before all others. */
	public final int colorFree(final int preferred, final LanData.SlotInfo slot) {
		// Candidate 0 is the preferred color, and candidates 1..24 are the colors 0..23 with the
		// preferred one skipped. Example: preferred 5 taken gives the order 5, 0, 1, 2, 3, 4, 6,
		// and so on. If every color is taken the preferred one is returned anyway.
		for (int c = 0; c <= 24; c++) {
			final int candidate = c == 0 ? preferred : c - 1;
			if (c > 0 && candidate == preferred) {
				continue;
			}
			boolean taken = false;
			for (final LanData.SlotInfo s : slots) {
				if (s != slot && s.kind != 0 && s.kind != 1
						&& s.kind != 4 && s.color == candidate) {
					taken = true;
				}
			}
			if (!taken) {
				return candidate;
			}
		}
		return preferred;
	}

	/** The game setup; after a takeover, with the participants' current addresses. */
	public final LanGameSetup currentSetup() {
		// A host that has hosted from the start returns the stored setup object itself. After a
		// takeover the copy shares the slot objects and replaces only participants whose live
		// address is known.
		if (previousHost == 255 || this.setup == null) {
			return this.setup;
		}
		final LanGameSetup copy = new LanGameSetup();
		final LanGameSetup base = this.setup;
		copy.gameId = base.gameId;
		copy.seed = base.seed;
		copy.turnSteps = base.turnSteps;
		copy.syncLimit = base.syncLimit;
		copy.options = base.options;
		copy.map = base.map;
		copy.slots.addAll(base.slots);
		copy.hostOrder = base.hostOrder;
		copy.header = base.header;
		for (final LanData.ParticipantInfo pi : base.participants) {
			final Participant live = participants.get(pi.id);
			if (live == null || live.address == null || live.address.isEmpty()) {
				copy.participants.add(pi);
				continue;
			}
			final LanData.ParticipantInfo fresh = new LanData.ParticipantInfo();
			fresh.id = pi.id;
			fresh.name = pi.name;
			fresh.role = pi.role;
			fresh.slot = pi.slot;
			fresh.address = live.address;
			fresh.listenPort = live.listenPort;
			fresh.controlScheme = live.controlScheme;
			/* The setup carries the verifier, never the secret itself. */
			fresh.tokenHash = pi.tokenHash;
			copy.participants.add(fresh);
		}
		return copy;
	}

	/** Zero when every slot is defined, else the mask of the defined slots. */
	public final int definedSlots() {
		int defined = 0;
		boolean any = true;
		for (final LanData.SlotInfo s : slots) {
			if (s.kind == 4) {
				any = false;
			} else {
				defined |= 1 << s.index;
			}
		}
		return any ? 0 : defined;
	}

	public final void finishTakeover() {
		if (!migrating) {
			return;
		}
		migrating = false;
		if (migrationTimer != null) {
			migrationTimer.cancelled = true;
			migrationTimer = null;
		}
		if (archive != null) {
			// Resume claims beyond this archive size from participants that never reached this
			// host are treated as stale in resumeInGame.
			migrationBase = archive.size();
		}
		if (state == 0) {
			/* Lobby entries that did not reconnect are dropped. */
			for (final Participant p : new ArrayList<Participant>(participants.values())) {
				if (p.conn == null) {
					removeFromLobby(p);
				}
			}
			rev++;
			broadcast(new LanMessages.HostChanged(ownerId, 0));
			broadcast(new LanMessages.CountdownCancel());
			broadcastLobby();
			return;
		}
		/* The previous host counts as away. */
		final Participant previous = participants.get(previousHost);
		if (previous != null && (previous.state == 0
				|| previous.state == 2)) {
			setPresence(previous, 1);
		}
		/* Active participants still without a connection get the absence timer. */
		for (final Participant p : participants.values()) {
			if (p.conn == null && p.state == 0 && p.absentTimer == null) {
				p.absentTimer = loop.schedule(loop.timings.absentAfterMs, new Runnable() {
					@Override public void run() {
						if (p.conn == null && state != 0) {
							setPresence(p, 3);
							if (state == 2) {
								maybeFinishTakeover();
							}
						}
					}
				});
			}
		}
		/* Commands held during the takeover are applied now. */
		final ArrayList<Object[]> held = new ArrayList<Object[]>(heldCommands);
		heldCommands.clear();
		for (final Object[] entry : held) {
			final Participant p = (Participant) entry[0];
			if (p.conn == null) {
				continue;
			}
			try {
				onCommand(p, (LanMessages.Cmd) entry[1]);
			} catch (final LanProtocolException e) {
				p.conn.close("protocol violation: " + e.getMessage());
			}
		}
		// The turn count in HostChanged is the archive size. The archive exists here, because
		// beginLoading creates it before state leaves 0.
		broadcast(new LanMessages.HostChanged(ownerId, archive.size()));
		if (state == 2) {
			// Turns resume one full interval after the takeover instead of at the old deadline.
			nextTurnDue = LanLoop.nowMs() + config.turnIntervalMs;
			scheduleTurn();
		} else if (state == 1) {
			startLoadTimer();
			maybeGo();
		}
		updateAnnouncement();
	}

	/** Suspends a participant that cannot get back in step and closes its connection. */
	public final void giveUp(final Participant p, final int tick) {
		LanLog.warn("participant " + p.id + " cannot stay in sync (step " + tick + ")", null);
		p.recovering = false;
		// awaitAck makes onChecksum ignore this participant for the next 30 s, and its pending
		// checksums are removed from the open buckets.
		p.awaitAck = true;
		p.awaitAckSince = LanLoop.nowMs();
		setPresence(p, 1);
		stopStream(p);
		for (final TreeMap<Integer, Integer> row : checksums.values()) {
			row.remove(p.id);
		}
		if (p.conn != null) {
			p.conn.send(new LanMessages.Resync(2, tick));
			p.conn.closeAfterFlush("cannot stay in sync");
		}
	}

	/** Ends loading and starts the turns. */
	public final void go() {
		// The state check makes this idempotent, because maybeGo and the load timer can both call
		// it.
		if (state != 1) {
			return;
		}
		if (loadTimer != null) {
			loadTimer.cancelled = true;
			loadTimer = null;
		}
		state = 2;
		updateAnnouncement();
		/* Participants that have not loaded are suspended. */
		for (final Participant p : participants.values()) {
			if (!p.loaded && p.state == 0) {
				setPresence(p, 1);
			}
		}
		broadcast(new LanMessages.Go());
		nextTurnDue = LanLoop.nowMs() + config.turnIntervalMs;
		scheduleTurn();
	}

	public final boolean isLaggard(final Participant p) {
		// Example: nextTurn 100 and syncLimit 10 make a player with ackTurn below 90 a laggard.
		// Only active players count.
		return p.role == 0
				&& p.state == 0
				&& p.ackTurn < nextTurn - setup.syncLimit;
	}

	/** Remembers the address and sends the participant away. */
	public final void kick(final Participant p) {
		if (p.address != null) {
			kickedAddresses.add(p.address);
		}
		if (p.conn != null) {
			p.conn.send(new LanMessages.Kicked("You were kicked from the game"));
			p.conn.closeAfterFlush("kicked");
		}
	}

	public final LanMessages.LobbyState lobbyState() {
		final LanMessages.LobbyState m = new LanMessages.LobbyState();
		m.rev = rev;
		m.ownerId = ownerId;
		for (final LanData.SlotInfo s : slots) {
			final LanData.SlotInfo copy = s.copy();
			Participant occupant = null;
			if (s.kind == 2) {
				occupant = participants.get(s.participantId);
			}
			if (occupant != null) {
				copy.name = occupant.name;
				/* The owner always counts as ready. */
				copy.ready = occupant.ready || occupant.id == ownerId;
				// The ping is clamped to 0..65535.
				copy.pingMs = occupant.conn == null ? 0 : Math.max(0, Math.min(0xFFFF, occupant.conn.rttMs));
				copy.controlScheme = occupant.controlScheme;
			}
			m.slots.add(copy);
		}
		for (final Participant p : participants.values()) {
			if (p.role != 0) {
				final LanData.ObserverInfo o = new LanData.ObserverInfo();
				o.participantId = p.id;
				o.name = p.name;
				o.role = p.role;
				o.controlScheme = p.controlScheme;
				o.pingMs = p.conn == null ? 0 : Math.max(0, Math.min(0xFFFF, p.conn.rttMs));
				m.observers.add(o);
			}
		}
		/* Only participants that chose a portrait are listed. */
		for (final Participant p : participants.values()) {
			if (p.portrait != null && !p.portrait.isEmpty()) {
				m.portraits.put(p.id, p.portrait);
			}
		}
		/* The dial-back addresses: listen port zero means the participant is not reachable. */
		for (final Participant p : participants.values()) {
			if (p.listenPort == 0 || p.address == null || p.address.isEmpty() || p.conn == null) {
				continue;
			}
			final LanData.MemberInfo member = new LanData.MemberInfo(p.id, p.address, p.listenPort);
			/* As in the setup, only the SHA-256 of the token: enough for a promoted host to know the member again. */
			member.tokenHash = tokenHash(p.token);
			m.members.add(member);
		}
		m.options = config.options.copy();
		m.map = config.map;
		m.syncWarning = config.syncWarning;
		return m;
	}

	public final void maybeFinishTakeover() {
		if (!migrating || !fillOutstanding.isEmpty()) {
			return;
		}
		for (final Participant p : participants.values()) {
			if (!p.awaited || p.conn != null) {
				continue;
			}
			/* Still waiting for this participant to come back. */
			return;
		}
		finishTakeover();
	}

	public final void maybeGo() {
		if (state != 1) {
			return;
		}
		/* Waits for every connected active participant to finish loading. */
		for (final Participant p : participants.values()) {
			if (p.conn != null && !p.loaded && p.state == 0) {
				return;
			}
		}
		go();
	}

	public final int offeredSlots() {
		int count = 0;
		for (final LanData.SlotInfo s : slots) {
			if (s.kind != 4) {
				count++;
			}
		}
		return count;
	}

	public final void onChecksum(final Participant participant, final LanMessages.Checksum m) {
		// While a resync is unacknowledged, checksums from the participant's old simulation are
		// dropped. After 30 s without the acknowledgement the flag clears and the checksum is
		// processed as usual.
		if (participant.awaitAck) {
			final long unstickMs = 30000;
			if (LanLoop.nowMs() - participant.awaitAckSince < unstickMs) {
				return;
			}
			participant.awaitAck = false;
		}

		/* A rejoining participant is checked against the agreed checksums only. */
		if (participant.state == 2) {
			verifyRejoining(participant, m);
			return;
		}

		final int tick = m.tick;
		final int crc = m.crc;
		// A step already reported as a desync is not judged again. The only action is a second
		// mismatch at the step of this participant's own last replay, which means the replay did
		// not help.
		if (reportedDesync.contains(tick)) {
			final Integer agreed = checksumLog.get(tick);
			if (participant.resyncs > 0
					&& participant.lastResyncTick == tick
					&& agreed != null && agreed.intValue() != crc) {
				giveUp(participant, tick);
			}
			return;
		}
		/* Collect every active participant's checksum for this step. */
		if (participant.state != 0) {
			return;
		}
		TreeMap<Integer, Integer> bucket = checksums.get(tick);
		if (bucket == null) {
			bucket = new TreeMap<Integer, Integer>();
			checksums.put(tick, bucket);
		}
		bucket.put(participant.id, crc);

		int activePlayers = 0;
		for (final Participant pp : participants.values()) {
			if (pp.state == 0) {
				activePlayers++;
			}
		}
		// A step is judged only once the bucket has as many entries as there are participants with
		// presence 0, whatever their role. Until then the partial bucket waits, and trimChecksums
		// bounds how many steps can wait.
		if (bucket.size() < activePlayers) {
			trimChecksums();
			return;
		}

		/* Group the participants by checksum. */
		final TreeMap<Integer, List<Integer>> groups = new TreeMap<Integer, List<Integer>>();
		for (final Map.Entry<Integer, Integer> e : bucket.entrySet()) {
			List<Integer> group = groups.get(e.getValue());
			if (group == null) {
				group = new ArrayList<Integer>();
				groups.put(e.getValue(), group);
			}
			group.add(e.getKey());
		}
		checksums.remove(tick);

		// Groups are keyed by CRC, and only role 0 members add to a group's size. Example: CRC A
		// held by {1, 2} and CRC B held by {3, 4} with owner 3: the sizes tie, so B wins because
		// it holds the owner.
		int winner;
		if (groups.size() > 1) {
			/*
			 * The group with the most players wins. Ties go to the group with the
			 * owner, then to the group with the smallest id.
			 */
			winner = 0;
			int best = -1;
			int bestSize = -1;
			boolean bestHasHost = false;
			int bestMinId = Integer.MAX_VALUE;
			for (final Map.Entry<Integer, List<Integer>> g : groups.entrySet()) {
				/* Only players count toward a group's size. */
				int size = 0;
				boolean hasHost = false;
				int minId = Integer.MAX_VALUE;
				for (final int id : g.getValue()) {
					final Participant pp = participants.get(id);
					if (pp != null && pp.role == 0) {
						size++;
					}
					hasHost |= id == ownerId;
					minId = Math.min(minId, id);
				}
				final boolean better = size > bestSize || (size == bestSize
						&& (hasHost && !bestHasHost || (hasHost == bestHasHost && minId < bestMinId)));
				if (better) {
					best = g.getKey();
					bestSize = size;
					bestHasHost = hasHost;
					bestMinId = minId;
				}
			}
			winner = best;
		} else {
			winner = groups.keySet().iterator().next();
		}
		/* Kept for late rejoins. */
		if (checksumLog.size() < 200000 || checksumLog.containsKey(tick)) {
			checksumLog.put(tick, winner);
		}

		/* Buffered checks of rejoining participants for this step are judged now. */
		for (final Participant p : participants.values()) {
			final Integer late = p.rejoinChecks.remove(tick);
			if (late != null && late.intValue() != winner && p.conn != null) {
				verifyRejoining(p, new LanMessages.Checksum(tick, late));
			}
		}

		if (groups.size() <= 1) {
			trimChecksums();
			return;
		}
		reportedDesync.add(tick);
		final ArrayList<LanData.ChecksumGroup> groupList = new ArrayList<LanData.ChecksumGroup>();
		for (final Map.Entry<Integer, List<Integer>> e : groups.entrySet()) {
			final int[] ids = new int[e.getValue().size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = e.getValue().get(i);
			}
			groupList.add(new LanData.ChecksumGroup(e.getKey(), ids));
		}
		LanLog.warn("the players differ at step " + tick + ": " + groups, null);
		broadcast(new LanMessages.Desync(tick, groupList));

		/*
		 * Participants outside the winning group replay the game from the start,
		 * at most three times and only for a later step than the last time.
		 */
		for (final Map.Entry<Integer, List<Integer>> e : groups.entrySet()) {
			if (e.getKey().intValue() == winner) {
				continue;
			}
			for (final int id : e.getValue()) {
				final Participant p = participants.get(Integer.valueOf(id));
				if (p == null || p.conn == null || p.state != 0) {
					continue;
				}
				// A participant gets at most three replays, each for a later step than the one
				// before. Example: lastResyncTick 500 and a new mismatch at 600 with resyncs
				// already at 3 means giveUp. A mismatch at the same step goes through the
				// reportedDesync branch above.
				if (p.resyncs < 3 && (p.lastResyncTick < 0 || tick > p.lastResyncTick)) {
					p.resyncs++;
					p.lastResyncTick = tick;
					p.recovering = true;
					LanLog.warn("participant " + p.id + " is out of step at " + tick
							+ ": playing the game again", null);
					p.conn.send(new LanMessages.Resync(0, tick));
					/* Checksums from its old simulation are ignored until it acknowledges. */
					p.awaitAck = true;
					p.awaitAckSince = LanLoop.nowMs();
					for (final TreeMap<Integer, Integer> row : checksums.values()) {
						row.remove(p.id);
					}
					setPresence(p, 2);
					p.rejoinStarted = true;
					p.rejoinChecks.clear();
					p.holdsThrough = -1;
					p.ackTurn = -1;
					stopStream(p);
					sendCatchUp(p, 0);
				} else {
					giveUp(p, tick);
				}
			}
		}
		trimChecksums();
	}

	/** The only door into the command stream. */
	public final void onCommand(final Participant participant, final LanMessages.Cmd m)
			throws LanProtocolException {
		final int slot = setup == null ? 255 : setup.commandSlot(participant.id);
		if (participant.state == 3 || slot == 255) {
			throw new LanProtocolException("commands only from active players");
		}
		/*
		 * A player sends only its own slot's commands; role 2 sends commands only
		 * while a command validator is set.
		 */
		if (participant.role == 0 && participant.slot != slot
				|| participant.role == 2 && config.commandValidator == null) {
			throw new LanProtocolException("commands only from active players");
		}
		final int seq = m.seq;
		final byte[] command = m.bytes;
		// Sequence numbers must run without gaps. Example: with lastSeq 7, seq 7 is ignored, 8 is
		// accepted and 9 throws.
		if (seq <= participant.lastSeq) {
			/* An old duplicate is harmless: ignore it. */
			return;
		}
		if (seq != participant.lastSeq + 1) {
			throw new LanProtocolException("command sequence gap");
		}
		/* A rejected command is dropped; the third one ends the connection. */
		if (config.commandValidator != null && !config.commandValidator.accept(slot, command)) {
			if (++participant.strikes >= 3) {
				throw new LanProtocolException("repeated invalid commands");
			}
			// A rejected command still uses up its sequence number, so the next command is not
			// mistaken for a gap.
			participant.lastSeq = seq;
			return;
		}
		/* Bounds the commands waiting for the next turn. */
		if (participant.queuedCommands >= 1024) {
			throw new LanProtocolException("command flood");
		}
		participant.lastSeq = seq;
		participant.queuedCommands++;
		incoming.add(new LanData.CmdEntry(slot, seq, command));
	}

	public final void onParticipantMessage(final Participant participant, final LanConnection conn,
			final LanMessage msg) throws LanProtocolException {
		switch (msg.type()) {
		case 10: {
			final LanMessages.PlayerState m = (LanMessages.PlayerState) msg;
			/* At most one control scheme change per second is passed on. */
			final long now = LanLoop.nowMs();
			// A lastPlayerState of 0 means no change has been seen yet, so the first one always
			// passes.
			if (now - participant.lastPlayerState < 1000 && participant.lastPlayerState != 0) {
				break;
			}
			participant.lastPlayerState = now;
			int which = m.controlScheme;
			participant.controlScheme = which;
			if (state == 0) {
				rev++;
				broadcastLobby();
			} else {
				broadcast(new LanMessages.PlayerState(participant.id, which));
			}
			break;
		}

		case 19: {
			final LanMessages.MapStatus m = (LanMessages.MapStatus) msg;
			participant.mapStatus = m.status;
			if (m.status != 1) {
				maps.cancel(participant.id);
			}
			if (m.status == 2) {
				conn.closeAfterFlush("map download failed");
			}
			/* A participant without the map is not ready. */
			if (m.status != 0 && participant.ready) {
				participant.ready = false;
				rev++;
				broadcastLobby();
			}
			if (mapListener != null) {
				mapListener.onMapStatus(participant.id, m.status, m.percent);
			}
			break;
		}

		case 27: {
			if (state == 0) {
				conn.close("left");
			} else {
				if (participant.state != 3) {
					// In game, leaving is recorded as presence 3 before the close, so the
					// departure goes out with the next turn.
					setPresence(participant, 3);
				}
				conn.close("left");
			}
			break;
		}

		case 16: {
			final LanMessages.Chat m = (LanMessages.Chat) msg;
			final ArrayList<LanData.SlotInfo> seats = slots;
			/* At most ten messages per five seconds from each participant. */
			final long nowMs = LanLoop.nowMs();
			// The window slides: timestamps older than 5 s are dropped before counting.
			while (!participant.chatTimes.isEmpty() && nowMs - participant.chatTimes.peek() > 5000) {
				participant.chatTimes.poll();
			}
			if (participant.chatTimes.size() >= 10) {
				break;
			}
			participant.chatTimes.add(nowMs);
			int channel = m.channel;
			/* Role 1 always talks on channel 2. */
			if (participant.role == 1) {
				channel = 2;
			}
			/* Channel 2 skips players; channel 1 between players stays within the team. */
			final byte[] frame = LanConnection.encode(
					new LanMessages.Chat(channel, participant.id, m.text));
			for (final Participant pp : participants.values()) {
				if (pp.conn == null || channel == 2
						&& pp.role == 0) {
					continue;
				}
				// Team filtering applies only when both sender and recipient are players with a
				// slot.
				if (channel == 1 && pp.role == 0
						&& participant.role == 0
						&& participant.slot != LanProtocol.NO_SLOT && pp.slot != LanProtocol.NO_SLOT
						&& seats.get(pp.slot).team != seats.get(participant.slot).team) {
					continue;
				}
				pp.conn.sendFrame(frame);
			}
			break;
		}

		case 17: {
			final int offset = ((LanMessages.MapRequest) msg).offset;
			refuse: {
				if (offset < config.map.size) {
					maps.cancel(participant.id);
					/* Bounds, plus proof the file is still the announced one. */
					if (maps.file != null && offset >= 0 && offset < maps.size) {
						final RandomAccessFile fh;
						try {
							fh = new RandomAccessFile(maps.file, "r");
							if (fh.length() != maps.size) {
								fh.close();
								LanLog.warn("map file changed after it was announced", null);
								break refuse;
							}
							fh.seek(offset);
						} catch (final IOException e) {
							LanLog.warn("cannot open the map for sending", e);
							break refuse;
						}
						final MapServer.Transfer xfer =
								new MapServer.Transfer(maps, participant.id, conn, fh, offset);
						maps.transfers.put(participant.id, xfer);
						// Sending resumes whenever the socket drains.
						conn.drainListener = () -> maps.schedule(xfer);
						maps.schedule(xfer);
						// This break leaves the message case, so a started transfer skips the
						// refusal.
						break;
					}
				}
			}

			/* The explicit answer, so the joiner does not wait for nothing. */
			conn.close("map request refused");
			break;
		}

		default:
			if (state == 0) {
				switch (msg.type()) {
				case 13: {
					if (participant.id != ownerId) {
						break;
					}
					final LanMessages.HostSlot act = (LanMessages.HostSlot) msg;
					/* Action 4 names a participant, not a slot. */
					if (act.action == 4) {
						final Participant target = participants.get(act.slot);
						if (target != null && target.id != ownerId && target.role != 0) {
							kick(target);
						}
						break;
					}
					if (act.slot >= slots.size()) {
						break;
					}
					final LanData.SlotInfo s = slots.get(act.slot);
					switch (act.action) {
					case 0:
						if (s.kind == 1 || s.kind == 3) {
							s.kind = 0;
							s.name = "";
						}
						break;
					case 1:
						if (s.kind == 0 || s.kind == 3) {
							s.kind = 1;
							s.name = "";
						}
						break;
					case 2:
						if (s.kind == 0 || s.kind == 1
								|| s.kind == 3) {
							s.kind = 3;
							s.computerLevel = act.level;
							s.name = "Computer";
							s.color = colorFree(s.color, s);
						}
						break;
					case 3: {
						Participant target = null;
						if (s.kind == 2) {
							target = participants.get(s.participantId);
						}
						if (target != null && target.id != ownerId) {
							kick(target);
						}
						// A kick returns without unreadying anyone or bumping rev.
						return;
					}
					default:
						return;
					}
					/* Nobody stays ready after the table changes under them. */
					for (final Participant pp : participants.values()) {
						pp.ready = false;
					}
					rev++;
					broadcastLobby();
					break;
				}

				case 12: {
					final LanMessages.SlotRequest m = (LanMessages.SlotRequest) msg;
					/* Slot 254 asks for role 1, slot 253 for role 2, as far as the observers option allows. */
					if (m.slot == 254 || m.slot == 253) {
						// Role 1 needs an observers option of at least 1, and role 2 needs at
						// least 2.
						final int side = m.slot == 254 ? 1 : 2;
						final boolean allowed = side == 1 && config.options.observers >= 1
								|| side == 2 && config.options.observers >= 2;
						if (!allowed) {
							break;
						}
						if (participant.slot != LanProtocol.NO_SLOT) {
							final LanData.SlotInfo old = slots.get(participant.slot);
							old.kind = 0;
							old.participantId = LanProtocol.NO_PARTICIPANT;
							participant.slot = LanProtocol.NO_SLOT;
						}
						participant.role = (short) side;
						participant.ready = false;
						rev++;
						broadcastLobby();
						break;
					}
					if (m.slot >= slots.size()) {
						break;
					}
					final LanData.SlotInfo target = slots.get(m.slot);
					if (target.participantId == participant.id && target.kind == 2) {
						/* The player updates race, team, color or handicap in its own slot. */
					} else if (target.kind == 0) {
						/* Vacate the old slot and occupy the new one. */
						if (participant.slot != LanProtocol.NO_SLOT) {
							final LanData.SlotInfo old = slots.get(participant.slot);
							old.kind = 0;
							old.participantId = LanProtocol.NO_PARTICIPANT;
							participant.slot = LanProtocol.NO_SLOT;
						}
						target.kind = 2;
						target.participantId = participant.id;
						participant.slot = target.index;
						participant.role = 0;
					} else {
						break;
					}
					applySetup(target, m.race, m.team, m.color, m.handicap);
					participant.ready = false;
					rev++;
					broadcastLobby();
					break;
				}

				case 29: {
					if (participant.id != ownerId) {
						break;
					}
					final LanMessages.HostSetup m = (LanMessages.HostSetup) msg;
					if (m.slot < slots.size() && slots.get(m.slot).kind == 3) {
						applySetup(slots.get(m.slot), m.race, m.team, m.color, m.handicap);
						rev++;
						broadcastLobby();
					}
					break;
				}

				case 14: {
					if (participant.id != ownerId) {
						break;
					}
					config.options = ((LanMessages.HostOptions) msg).options;
					for (final Participant pp : participants.values()) {
						pp.ready = false;
					}
					rev++;
					broadcastLobby();
					break;
				}

				case 15: {
					final LanMessages.Ready m = (LanMessages.Ready) msg;
					/*
					 * A participant missing the map cannot be ready. A refusal answers
					 * with a fresh lobby state, so the client shows the truth again.
					 */
					if (m.ready && config.map.size > 0 && config.map.sha256.length == 32
							&& participant.mapStatus != 0) {
						participant.conn.send(lobbyState());
						break;
					}
					if (participant.id == ownerId) {
						/* The owner is always ready. */
						participant.conn.send(lobbyState());
						break;
					}
					participant.ready = m.ready;
					rev++;
					broadcastLobby();
					break;
				}

				case 20: {
					if (participant.id != ownerId || countingDown) {
						break;
					}
					/* Needs at least one player, and every player but the owner ready. */
					boolean anyPlayer = false;
					for (final Participant pp : participants.values()) {
						if (pp.role != 0) {
							continue;
						}
						if (!pp.ready && pp.id != ownerId) {
							// A single unready player other than the owner cancels the start
							// silently.
							return;
						}
						anyPlayer = true;
					}
					if (!anyPlayer) {
						break;
					}
					/* Non-players need a free slot to watch from. */
					boolean anyOther = false;
					for (final Participant pp : participants.values()) {
						if (pp.role != 0) {
							anyOther = true;
							break;
						}
					}
					if (anyOther && !watchSlotFree()) {
						break;
					}
					if (config.countdownMs <= 0) {
						beginLoading();
					} else {
						countingDown = true;
						// The countdown rounds up to whole seconds. Example: 2500 ms announces 3.
						final int seconds = (config.countdownMs + 999) / 1000;
						broadcast(new LanMessages.Countdown(seconds));
						countdownTimer = loop.schedule(config.countdownMs, new Runnable() {
							@Override public void run() {
								countdownTimer = null;
								// The timer checks the state again, because the game may already
								// have left the lobby.
								if (state == 0) {
									beginLoading();
								}
							}
						});
					}
					break;
				}

				case 22: {
					if (participant.id == ownerId && countingDown) {
						cancelCountdown();
					}
					break;
				}

				default:
					participant.conn.close("unexpected message " + msg.type());
				}
			} else if (state == 1 || state == 2) {
				switch (msg.type()) {
				case 12:
				case 13:
				case 14:
				case 15:
				case 20:
				case 22:
				case 29:
					/* Lobby messages that arrive late are ignored. */
					break;

				case 24: {
					final int percent = ((LanMessages.LoadProgress) msg).percent;
					participant.loadProgressMs = LanLoop.nowMs();
					broadcast(new LanMessages.LoadProgress(participant.id, percent));
					break;
				}

				case 25: {
					participant.loaded = true;
					if (state == 1) {
						maybeGo();
					} else if (!participant.rejoinStarted) {
						/* Loaded late: catch up from the first turn. */
						if (participant.state == 1
								|| participant.state == 2) {
							setPresence(participant, 2);
							participant.rejoinStarted = true;
							participant.ackTurn = -1;
							sendCatchUp(participant, 0);
						}
					}
					break;
				}

				case 40: {
					if (state != 2) {
						break;
					}
					/* Commands wait while the takeover is in progress. */
					if (migrating) {
						// The participant is stored with the message so finishTakeover can replay
						// it.
						heldCommands.add(new Object[] {participant, msg});
						break;
					}
					onCommand(participant, (LanMessages.Cmd) msg);
					break;
				}

				case 41: {
					final int turnDone = ((LanMessages.TurnDone) msg).turn;
					// An acknowledgement of a turn not yet produced by this host is allowed only
					// for turns the participant claims to hold, such as turns from before a
					// takeover. Below nextTurn, ackTurn only moves forward.
					if (turnDone >= nextTurn) {
						if (turnDone > participant.holdsThrough) {
							throw new LanProtocolException("ack for a turn that was never sent");
						}
						break;
					}
					if (turnDone > participant.ackTurn) {
						participant.ackTurn = turnDone;
					}
					break;
				}

				case 42: {
					onChecksum(participant, (LanMessages.Checksum) msg);
					break;
				}

				case 43: {
					/* States 2 and 3 pause and resume the simulation; other states are recorded. */
					final int which = ((LanMessages.AppState) msg).state;
					if (which == 2) {
						simPausedBy.add(participant.id);
					} else if (which == 3) {
						simPausedBy.remove(participant.id);
					} else {
						participant.appState = which;
					}
					break;
				}

				case 44: {
					final int vote = ((LanMessages.Vote) msg).vote;
					if (state != 2 || participant.role != 0 || participant.state != 0) {
						break;
					}
					if (vote == 0) {
						/* Vote 0: go on without the laggards once the stall has lasted long enough. */
						if (lagActive && !isLaggard(participant)
								&& LanLoop.nowMs() - stalledSince >= loop.timings.continueAfterMs) {
							continueVotes.add(participant.id);
							/* The owner decides alone; others need a majority of the players in step. */
							if (participant.id != ownerId) {
								int eligible = 0;
								int votes = 0;
								for (final Participant pp : participants.values()) {
									if (pp.role == 0 && pp.state == 0
											&& pp.conn != null && !isLaggard(pp)) {
										eligible++;
										if (continueVotes.contains(pp.id)) {
											votes++;
										}
									}
								}
								// A non-owner's vote needs a strict majority of the connected,
								// active players who are in step. Example: eligible 5 needs 3
								// votes, and eligible 4 also needs 3.
								if (votes << 1 <= eligible) {
									break;
								}
							}
							for (final Participant pp : new ArrayList<Participant>(participants.values())) {
								if (isLaggard(pp)) {
									setPresence(pp, 1);
								}
							}
						}
					} else if (vote == 1) {
						/*
						 * Vote 1: claim the game. Only when there is no computer opponent
						 * and every human opponent is suspended or has lagged long enough.
						 */
						final int slot = participant.slot;
						if (slot == LanProtocol.NO_SLOT || slot >= slots.size()) {
							break;
						}
						final int team = slots.get(participant.slot).team;
						boolean computerOpponent = false;
						for (final LanData.SlotInfo s : slots) {
							if (s.kind == 3 && s.team != team) {
								computerOpponent = true;
								break;
							}
						}
						if (computerOpponent) {
							break;
						}
						final ArrayList<Participant> opponents = new ArrayList<Participant>();
						for (final Participant pp : participants.values()) {
							if (pp != participant && pp.role == 0
									&& pp.slot != LanProtocol.NO_SLOT && pp.slot < slots.size()
									&& pp.state != 3
									&& slots.get(pp.slot).team != team) {
								opponents.add(pp);
							}
						}
						if (opponents.isEmpty()) {
							break;
						}
						final long stalledFor = lagActive ? LanLoop.nowMs() - stalledSince : 0L;
						boolean allGone = true;
						// Each opponent must either have presence 1 or be a laggard in a stall
						// that has lasted claimAfterMs. One opponent still playing blocks the
						// claim.
						for (final Participant pp : opponents) {
							if (!(pp.state == 1 || lagActive && isLaggard(pp)
									&& stalledFor >= loop.timings.claimAfterMs)) {
								allGone = false;
								break;
							}
						}
						if (allGone) {
							for (final Participant pp : opponents) {
								setPresence(pp, 3);
							}
						}
					}
					break;
				}

				case 74: {
					final LanMessages.TurnFill m = (LanMessages.TurnFill) msg;
					// This is cleared before anything else, so maybeFinishTakeover is not blocked
					// by this participant even when nothing could be appended.
					fillOutstanding.remove(participant.id);
					if (archive == null || state != 2) {
						break;
					}
					/* Turns handed over by a participant extend the archive in order. */
					boolean appended = false;
					// Only a contiguous run is appended. Turns below the archive size are skipped.
					// A gap, or a turn beyond what the participant claimed to hold, ends the loop.
					for (final LanData.TurnData turn : m.turns) {
						final int n = turn.n;
						if (n < archive.size()) {
							continue; /* already known, the duplicate is harmless */
						}
						if (n != archive.size() || n > participant.holdsThrough) {
							break; /* a gap cannot be appended */
						}
						try {
							archive.append(turn);
						} catch (final LanProtocolException e) {
							LanLog.warn("cannot archive handed over turn", e);
							break;
						}
						nextTurn = archive.size();
						/* Sequences and presence follow the handed over turn. */
						for (final LanData.CmdEntry c : turn.cmds) {
							final Participant owner = participantInSlot(c.slot);
							if (owner != null && c.seq > owner.lastSeq) {
								owner.lastSeq = c.seq;
							}
						}
						for (final LanData.PresenceEntry pr : turn.presence) {
							final Participant target = participants.get(pr.participant);
							if (target != null) {
								// Presence is written directly instead of through setPresence,
								// because the handed over turn already carries these changes.
								// Queuing them again would repeat them in a later turn.
								target.state = pr.state;
								if (pr.state == 3
										|| pr.state == 1) {
									/* A participant who is gone cannot pause. */
									simPausedBy.remove(target.id);
								}
							}
						}
						broadcastTurn(new LanMessages.Turn(turn));
						appended = true;
					}
					/* Ask for the next range if this one added anything. */
					if (appended) {
						askFill(participant);
					}
					maybeFinishTakeover();
					break;
				}

				case 52: {
					final LanMessages.Resync m = (LanMessages.Resync) msg;
					/* Kind 3 acknowledges a resync. */
					if (m.kind == 3) {
						participant.awaitAck = false;
					}
					break;
				}

				case 61: {
					if (participant.state != 2 || participant.streamNext >= 0) {
						break;
					}
					setPresence(participant, 0);
					participant.rejoinStarted = false;
					participant.recovering = false;
					/* The checks buffered during the catch-up are evaluated in order. */
					final TreeMap<Integer, Integer> pending =
							new TreeMap<Integer, Integer>(participant.rejoinChecks);
					participant.rejoinChecks.clear();
					for (final Map.Entry<Integer, Integer> e : pending.entrySet()) {
						onChecksum(participant, new LanMessages.Checksum(e.getKey(), e.getValue()));
					}
					break;
				}

				default:
					conn.close("unexpected message " + msg.type());
				}
			}
		}
	}

	/** Slots from 32 up name participants by their index in the game setup. */
	public final Participant participantInSlot(final int slot) {
		// Slots from 32 up index the setup's participant list. Example: slot 35 is
		// setup.participants[3].
		if (slot < 32) {
			for (final Participant p : participants.values()) {
				if (p.slot == slot) {
					return p;
				}
			}
			return null;
		}
		final LanGameSetup gs = setup;
		LanData.ParticipantInfo pi = null;
		final int index = slot - 32;
		if (gs != null && index < gs.participants.size()) {
			pi = gs.participants.get(index);
		}
		return pi == null ? null : participants.get(Integer.valueOf(pi.id));
	}

	public final void reject(final LanConnection c, final LanMessages.Reject r) {
		r.hostVersion = config.engineVersion;
		// The build commit is appended only for reason 1.
		if (r.reason == 1 && config.buildCommit != null
				&& !config.buildCommit.isEmpty()) {
			r.hostVersion = config.engineVersion + " (" + config.buildCommit + ")";
		}
		c.send(r);
		c.closeAfterFlush("rejected");
	}

	public final void removeFromLobby(final Participant participant) {
		participants.remove(participant.id);
		if (participant.slot != LanProtocol.NO_SLOT) {
			final LanData.SlotInfo s = slots.get(participant.slot);
			s.kind = 0;
			s.participantId = LanProtocol.NO_PARTICIPANT;
			s.ready = false;
		}
		/* The new owner is the participant with the lowest host key. */
		if (ownerId == participant.id) {
			// The new owner is the remaining participant with the lowest host key, or 255 when
			// none remain.
			int best = 255;
			int bestKey = Integer.MAX_VALUE;
			for (final Participant p : participants.values()) {
				final int key = LanProtocol.hostKey(p.role, p.slot, p.id);
				if (key < bestKey) {
					bestKey = key;
					best = p.id;
				}
			}
			ownerId = best;
		}
		// Any running countdown is cancelled, so the game never starts on a lobby that has
		// changed.
		if (countingDown) {
			cancelCountdown();
		}
		rev++;
		broadcastLobby();
	}

	public final void resumeInGame(final LanConnection conn, final Handler h, final Participant participant,
			final String address, final int listenPort, final int controlScheme, final int resumeFrom) {
		// A participant that never connected to this host has no proof of the turns it claims past
		// the takeover point. Example: migrationBase 120, resumeFrom 150 and sawHost false, so
		// presented becomes 0 and the participant replays from the first turn. Before any takeover
		// migrationBase is Integer.MAX_VALUE, so no claim counts as stale.
		final boolean phaseLoading = state == 1;
		/*
		 * A participant that never reached this host and claims turns beyond the
		 * takeover point cannot be trusted with them: it starts from nothing.
		 */
		final boolean stale = !participant.sawHost
				&& resumeFrom > migrationBase;
		final int presented = stale ? 0 : resumeFrom;
		bind(conn, h, participant, address, listenPort);
		participant.controlScheme = controlScheme;
		participant.holdsThrough = presented - 1;
		// holdsThrough is set before the welcome, so broadcastTurn sends only turns past what the
		// participant holds.
		conn.send(welcomeFor(participant));

		if (stale && !phaseLoading) {
			conn.send(new LanMessages.Resync(1, -1));
			participant.awaitAck = true;
			participant.awaitAckSince = LanLoop.nowMs();
			participant.recovering = true;
		}

		if (phaseLoading) {
			participant.loaded = false;
			// The Start message is resent only by a host that has hosted from the start. After a
			// takeover the new host does not resend it.
			if (previousHost == 255) {
				conn.send(new LanMessages.Start(currentSetup()));
			}
			maybeFinishTakeover();
			return;
		}

		final int archiveSize = archive == null ? 0 : archive.size();
		// Streaming starts at whichever is lower, the participant's claim or the archive. ackTurn
		// still follows the claim. Example: presented 150 and archive 120 give floor 120 and
		// ackTurn 149; turns from 120 are streamed, and 120 to 150 are asked back from the
		// participant.
		final int floor = Math.min(presented, archiveSize);
		if (floor == 0 || participant.state != 0
				&& participant.state != 2) {
			setPresence(participant, 2);
			participant.rejoinStarted = true;
		}
		participant.rejoinChecks.clear();
		participant.ackTurn = Math.max(floor, presented) - 1;
		sendCatchUp(participant, floor);
		/* Turns the participant holds beyond the archive are asked for. */
		if (presented > archiveSize && state == 2) {
			askFill(participant);
		}
		maybeFinishTakeover();
	}

	/**
	 * Waits until pending presence changes and queued bytes are sent, or the
	 * deadline passes, then stops hosting and runs the given task.
	 */
	public final void retireWhenSent(final long deadlineMs, final Runnable whenClear) {
		// Pending presence matters only while playing, because it leaves only with the next turn.
		// The check repeats every 10 ms until everything is sent or the deadline passes.
		boolean waiting = !pendingPresence.isEmpty() && state == 2;
		for (final LanConnection c : connections) {
			if (c.queuedBytes + c.delayedBytes > 0) {
				waiting = true;
			}
		}
		if (waiting && LanLoop.nowMs() < deadlineMs) {
			loop.schedule(10, new Runnable() {
				@Override public void run() {
					retireWhenSent(deadlineMs, whenClear);
				}
			});
			return;
		}
		retired = true;
		if (server != null) {
			server.loop.run(server::closeOnLoop);
			server = null;
		}
		for (final LanConnection c : new ArrayList<LanConnection>(connections)) {
			c.closeAfterFlush("host left");
		}
		// The task runs 200 ms later, after the close-after-flush calls above.
		loop.schedule(200, whenClear);
	}

	/** Fires at the next turn's deadline. */
	public final void scheduleTurn() {
		// An overdue turn fires immediately instead of with a negative delay.
		final long due = Math.max(0, nextTurnDue - LanLoop.nowMs());
		turnTimer = loop.schedule(due, new HostMigrationTask(this, (byte) 4));
	}

	/** Sends the setup and streams the archive from the given turn. */
	public final void sendCatchUp(final Participant participant, final int fromTurn) {
		final int next = archive.size();
		final LanConnection conn = participant.conn;
		final LanGameSetup gs = currentSetup();
		final int lastSeq = participant.lastSeq;
		final TurnArchive turns = archive;
		final long steps;
		// The archive is read under its own lock, as closeOnLoop does, and the step count is
		// clamped to the int range for the Rejoin message.
		synchronized (turns) {
			steps = turns.steps;
		}
		// The Rejoin carries lastSeq, so the participant continues its command numbering instead
		// of restarting it.
		conn.send(new LanMessages.Rejoin(gs, fromTurn, next, lastSeq,
				(int) Math.min(Integer.MAX_VALUE, steps)));
		participant.streamNext = fromTurn;
		participant.streamConn = participant.conn;
		streamMore(participant);
	}

	/** While loading or playing, presence changes are queued for the next turn. */
	public final void setPresence(final Participant p, final int state) {
		// Setting the same presence twice queues nothing. Presence 1 or 3 also withdraws a pause
		// and a continue vote.
		if (p.state == state) {
			return;
		}
		p.state = state;
		if (state == 3 || state == 1) {
			simPausedBy.remove(p.id);
			continueVotes.remove(p.id);
		}
		if (p.absentTimer != null) {
			p.absentTimer.cancelled = true;
			p.absentTimer = null;
		}
		// In the lobby presence changes are not queued, because there is no turn to carry them.
		if (this.state == 2 || this.state == 1) {
			pendingPresence.add(new LanData.PresenceEntry(p.id, state));
		}
	}

	public final void startLoadTimer() {
		final long now = LanLoop.nowMs();
		loadStartedMs = now;
		for (final Participant p : participants.values()) {
			p.loadProgressMs = now;
		}
		final int timeout = loop.timings.loadTimeoutMs;
		loadTimer = loop.schedule(timeout, new Runnable() {
			@Override
			public void run() {
				loadTimer = null;
				if (state != 1) {
					return;
				}
				// At the timeout, active participants that have not loaded get presence 1 and the
				// game starts without them.
				for (final Participant p : participants.values()) {
					if (!p.loaded && p.state == 0) {
						setPresence(p, 1);
					}
				}
				go();
			}
		});
	}

	/** Paced by the socket: a slow link takes longer, and nothing else waits for it. */
	public final void streamMore(final Participant participant) {
		participant.streamTimer = null;
		final LanConnection conn = participant.streamConn;
		// The stream ends when the participant has been given a new connection, because streamConn
		// still names the old one.
		if (participant.streamNext < 0 || conn == null || participant.conn != conn
				|| conn.closedFlag) {
			stopStream(participant);
			return;
		}
		/* At most 64 KiB stay queued on the connection; the rest follows on a timer. */
		final long highMark = 64 * 1024;
		try {
			// The loop stops once more than 64 KiB are queued, and a 5 ms timer continues from
			// streamNext. Other participants are never held up by a slow link.
			while (participant.streamNext >= 0
					&& conn.queuedBytes + conn.delayedBytes <= highMark) {
				final int archiveTo = archive.size();
				final int cursor = participant.streamNext;
				if (cursor >= archiveTo) {
					participant.streamNext = -1;
					participant.streamConn = null;
					break;
				}
				/* Up to 256 turns per block, halved until they fit. */
				int take = Math.min(256, archiveTo - cursor);
				LanMessages.TurnBlock block = null;
				List<LanData.TurnData> turns = null;
				for (; take >= 1; take /= 2) {
					turns = archive.range(participant.streamNext, participant.streamNext + take);
					block = LanMessages.TurnBlock.of(turns);
					if (block != null || take == 1) {
						break;
					}
				}
				if (block != null) {
					conn.send(block);
				} else {
					/* A turn too large for a block goes as a plain turn. */
					conn.send(new LanMessages.Turn(turns.get(0)));
				}
				participant.streamNext += take;
			}
		} catch (final LanProtocolException e) {
			stopStream(participant);
			conn.close("archive unreadable");
			return;
		}
		if (participant.streamNext >= 0) {
			participant.streamTimer = loop.schedule(5, new Runnable() {
				@Override
				public void run() {
					streamMore(participant);
				}
			});
		}
	}

	public final void trimChecksums() {
		// Only the newest 100 steps of pending buckets and reported desyncs are kept.
		while (checksums.size() > 100) {
			checksums.remove(checksums.firstKey());
		}
		while (reportedDesync.size() > 100) {
			reportedDesync.pollFirst();
		}
	}

	public final void updateAnnouncement() {
		if (discovery == null) {
			return;
		}
		final LanData.GameInfo game = new LanData.GameInfo();
		game.gameId = gameId;
		game.engineVersion = config.engineVersion;
		game.buildCommit = config.buildCommit;
		final Participant host = participants.get(ownerId);
		game.hostName = host == null ? "" : host.name;
		game.portrait = host == null || host.portrait == null ? "" : host.portrait;
		game.gameName = config.options.gameName;
		game.mapName = config.map.name;
		game.mapTitle = config.map.title;
		game.mapSize = config.map.size;
		game.mapWidth = config.map.playableWidth;
		game.mapHeight = config.map.playableHeight;
		game.mapSha256 = config.map.sha256;
		game.mapCrc32 = config.map.crc32;
		game.observers = config.options.observers;
		game.lockTeams = config.options.lockTeams;
		game.teamsTogether = config.options.teamsTogether;
		game.fullSharedControl = config.options.fullSharedControl;
		game.randomRaces = config.options.randomRaces;
		int players = 0;
		int seats = 0;
		for (final LanData.SlotInfo s : slots) {
			if (s.kind == 2 || s.kind == 3) {
				players++;
			}
			// A seat is any slot that is neither kind 1 nor kind 4, and a player is a slot of kind
			// 2 or 3.
			if (s.kind != 1 && s.kind != 4) {
				seats++;
			}
		}
		game.players = players;
		game.maxPlayers = seats;
		game.state = state;
		game.hostId = ownerId;
		// The TCP port is 0 while no server is running.
		game.tcpPort = server == null ? 0 : server.port();
		game.speed = config.options.speed;
		final LanDiscovery announcer = discovery;
		// The announcement is built here and handed to the discovery loop.
		announcer.loop.run(() -> announcer.announceOnLoop(game, false));
	}

	/** A rejoining participant is checked against the agreed CRC, never against its own session. */
	public final void verifyRejoining(final Participant p, final LanMessages.Checksum m) {
		final int tick = m.tick;
		final int crc = m.crc;
		final Integer agreed = checksumLog.get(tick);
		// An undecided step is buffered for later, at most 4096 per participant, and settled in
		// onChecksum once the step is decided.
		if (agreed == null) {
			/* Not decided yet: kept until the step is decided. */
			if (p.rejoinChecks.size() < 4096) {
				p.rejoinChecks.put(tick, crc);
			}
			return;
		}
		if (agreed.intValue() == crc) {
			return;
		}
		LanLog.warn("rejoining participant " + p.id + " differs at step " + tick, null);
		// A participant already recovering from a replay that still differs is given up on.
		// Otherwise it only gets a Desync pairing the owner's agreed CRC with its own.
		if (p.recovering) {
			giveUp(p, tick);
			return;
		}
		final ArrayList<LanData.ChecksumGroup> groups = new ArrayList<LanData.ChecksumGroup>();
		groups.add(new LanData.ChecksumGroup(agreed, new int[] {ownerId}));
		groups.add(new LanData.ChecksumGroup(crc, new int[] {p.id}));
		if (p.conn != null) {
			p.conn.send(new LanMessages.Desync(tick, groups));
		}
	}

	/** With all 24 slots present, an empty or closed one is needed to watch from. */
	public final boolean watchSlotFree() {
		// With fewer than 24 slots there is always room to watch from.
		if (slots.size() < LanProtocol.MAX_SLOTS) {
			return true;
		}
		for (final LanData.SlotInfo s : slots) {
			if (s.kind == 0 || s.kind == 1) {
				return true;
			}
		}
		return false;
	}

	public final LanMessages.Welcome welcomeFor(final Participant participant) {
		final LanMessages.Welcome w = new LanMessages.Welcome();
		w.participantId = participant.id;
		w.slotToken = participant.token.clone();
		w.gameId = gameId;
		w.ownerId = ownerId;
		w.gameState = state;
		w.lobby = lobbyState();
		return w;
	}

	/** Starts listening for players on the configured port, or the next free of seven after it. */
	public final int open() throws IOException {
		server = loop.listen(config.port, new ConnectionAcceptor(this));
		loop.run(this::updateAnnouncement);
		return server.port();
	}

	/** Announces this game through the given discovery from now on. Any thread. */
	public final void setDiscovery(final LanDiscovery discovery) {
		loop.run(new HostTask(this, discovery, (byte) 0));
	}

	/**
	 * Hands the game to the other players: stops hosting once the last turns and presence changes
	 * are sent, then runs {@code whenDone}. Any thread.
	 */
	public final void retire(final Runnable whenDone) {
		loop.run(new HostTask(this, whenDone, (byte) 20));
	}

	/** Whether another player is still connected and playing. Waits for the loop. */
	public final boolean hasOtherPlayersInGame() {
		try {
			return (Boolean) loop.call(new HostCallable(this, (byte) 0));
		} catch (final Exception e) {
			return false;
		}
	}

	/** Offers another map in the lobby; false if the game has left the lobby or the players do not fit. */
	public final boolean changeMap(final LanData.MapInfo map, final File file, final int maxSlots, final int playerMask,
			final boolean syncWarning) {
		try {
			return (Boolean) loop.call(new LobbyUpdate(this, maxSlots, playerMask, map, file, syncWarning));
		} catch (final Exception e) {
			return false;
		}
	}

	/** The participant whose token this is, or null. */
	public final Participant participantWithToken(final byte[] token) {
		for (final Participant p : participants.values()) {
			if (tokenMatches(p, token)) {
				return p;
			}
		}
		return null;
	}

	/** One player, observer or referee, connected or not; its wire form is {@link LanData.ParticipantInfo}. */
	public static final class Participant {
		public int id;
		public String name = "";
		public String portrait = "";
		/** {@link LanProtocol}{@code .ROLE_*}. */
		public int role;
		/** 255 when seated nowhere. */
		public int slot = LanProtocol.NO_SLOT;
		public int controlScheme;
		public String address = "";
		public int listenPort;
		/** The seat token; null while only its hash is known (after a takeover). */
		public byte[] token;
		public byte[] tokenHash;
		/** Null while disconnected. */
		public LanConnection conn;
		/** {@link LanProtocol}{@code .PRESENCE_*}. */
		public int state;
		public int appState;
		public boolean ready;
		public boolean loaded;
		/** -1 unknown, else {@link LanProtocol}{@code .MAP_STATUS_*}. */
		public int mapStatus = -1;
		public long loadProgressMs;
		/** Has been connected to this host. */
		public boolean sawHost;
		/** A takeover waits for this participant to come back. */
		public boolean awaited;
		public int lastSeq;
		public int queuedCommands;
		public int strikes;
		/** The highest turn it acknowledged, and the highest it is known to hold. */
		public int ackTurn = -1;
		public int holdsThrough = -1;
		public boolean awaitAck;
		public long awaitAckSince;
		public boolean recovering;
		public boolean rejoinStarted;
		public int resyncs;
		public int lastResyncTick = -1;
		/** Checksums of a rejoin for steps not yet decided. */
		public final TreeMap<Integer, Integer> rejoinChecks = new TreeMap<Integer, Integer>();
		public final ArrayDeque<Long> chatTimes = new ArrayDeque<Long>();
		public long lastPlayerState;
		public LanLoop.Timer absentTimer;
		/** The next archived turn to stream, or -1; the connection it streams to. */
		public int streamNext = -1;
		public LanConnection streamConn;
		public LanLoop.Timer streamTimer;
	}

	/** Map sharing as the host's screen shows it. Loop thread. */
	public interface MapListener {
		void onMapStatus(int participantId, int status, int percent);

		void onMapSending(int participantId, long sent, int total);
	}

	/**
	 * One connection: the hello, rejoin or takeover handshake with its checks, answered with a
	 * Welcome or a Reject; then the participant's messages to the host. Loop thread.
	 */
	public static final class Handler implements LanConnection.Listener {
		public final LanHost host;
		public Participant participant;
		public LanLoop.Timer helloTimer;

		public Handler(final LanHost host) {
			this.host = host;
		}

		@Override
		public void onMessage(final LanConnection conn, final LanMessage msg) {
			try {
				if (participant != null) {
					host.onParticipantMessage(participant, conn, msg);
					return;
				}
				if (helloTimer != null) {
					helloTimer.cancelled = true;
					helloTimer = null;
				}
				if (msg instanceof LanMessages.Hello) {
					hello(conn, (LanMessages.Hello) msg);
				} else if (msg instanceof LanMessages.MigrateHello) {
					migrateHello(conn, (LanMessages.MigrateHello) msg);
				} else {
					host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_BAD_HELLO, "Expected a hello"));
				}
			} catch (final LanProtocolException e) {
				conn.close("protocol violation: " + e.getMessage());
			}
		}

		private static String addressOf(final LanConnection conn) {
			final InetSocketAddress remote = conn.remote;
			return remote == null || remote.getAddress() == null ? "" : remote.getAddress().getHostAddress();
		}

		/** A participant seated again in the lobby, or resumed in the game from the given turn. */
		private void resume(final LanConnection conn, final Participant p, final int listenPort, final int controlScheme,
				final int resumeFrom) {
			if (host.state == 0) {
				host.bind(conn, this, p, addressOf(conn), listenPort);
				conn.send(host.welcomeFor(p));
				host.rev++;
				host.broadcastLobby();
				host.maybeFinishTakeover();
			} else {
				host.resumeInGame(conn, this, p, addressOf(conn), listenPort, controlScheme, resumeFrom);
			}
		}

		private void hello(final LanConnection conn, final LanMessages.Hello h) {
			final Config config = host.config;
			if (h.protocolVersion != LanProtocol.PROTOCOL_VERSION || !h.engineVersion.equals(config.engineVersion)) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_VERSION, "Another version of the game"));
				return;
			}
			if (h.dataChecksum != config.dataChecksum) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_DATA, "Other game data"));
				return;
			}
			if (h.rejoin != null) {
				final Participant p = h.rejoin.gameId == host.gameId ? host.participantWithToken(h.rejoin.token) : null;
				if (p == null) {
					host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_BAD_HELLO, "Not a player of this game"));
					return;
				}
				resume(conn, p, h.listenPort, h.controlScheme, h.rejoin.haveTurns);
				return;
			}
			final String address = addressOf(conn);
			if (host.kickedAddresses.contains(address)) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_KICKED, "Kicked from this game"));
				return;
			}
			if (host.state != 0 || host.migrating) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_STARTED, "The game has started"));
				return;
			}
			if (h.playerName.trim().isEmpty()) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_BAD_NAME, "No name"));
				return;
			}
			// A watcher role needs the observers option; a player needs an open slot.
			final int role = h.wantedRole <= config.options.observers ? h.wantedRole : LanProtocol.ROLE_PLAYER;
			LanData.SlotInfo seat = null;
			for (final LanData.SlotInfo s : host.slots) {
				if (seat == null && s.kind == 0) {
					seat = s;
				}
			}
			if (host.participants.size() >= LanProtocol.MAX_PARTICIPANTS
					|| role == LanProtocol.ROLE_PLAYER && seat == null) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_FULL, "The game is full"));
				return;
			}
			final Participant p = new Participant();
			p.id = host.nextId++;
			p.name = h.playerName;
			p.portrait = h.portrait;
			p.controlScheme = h.controlScheme;
			p.role = role;
			p.token = new byte[LanProtocol.TOKEN_BYTES];
			config.random.nextBytes(p.token);
			if (role == LanProtocol.ROLE_PLAYER) {
				seat.kind = 2;
				seat.participantId = p.id;
				seat.color = host.colorFree(seat.color, seat);
				p.slot = seat.index;
			}
			// The first to join owns the game.
			if (host.ownerId == 255) {
				host.ownerId = p.id;
			}
			host.participants.put(p.id, p);
			host.bind(conn, this, p, address, h.listenPort);
			conn.send(host.welcomeFor(p));
			host.rev++;
			host.broadcastLobby();
		}

		private void migrateHello(final LanConnection conn, final LanMessages.MigrateHello m)
				throws LanProtocolException {
			final Participant p = host.participants.get(m.participantId);
			if (p == null || !tokenMatches(p, m.token)) {
				host.reject(conn, new LanMessages.Reject(LanProtocol.REJECT_NOT_HOST, "Not a player of this game"));
				return;
			}
			resume(conn, p, m.listenPort, p.controlScheme, m.lastTurn + 1);
			for (final LanData.CmdEntry c : m.pending) {
				host.onParticipantMessage(p, conn, new LanMessages.Cmd(c.seq, c.bytes));
			}
		}

		@Override
		public void onClosed(final LanConnection conn, final String reason) {
			host.connections.remove(conn);
			if (helloTimer != null) {
				helloTimer.cancelled = true;
				helloTimer = null;
			}
			final Participant p = participant;
			if (p == null || p.conn != conn) {
				return;
			}
			p.conn = null;
			host.maps.cancel(p.id);
			stopStream(p);
			if (host.state == 0) {
				// During a takeover the seat is kept for its owner to come back.
				if (!host.migrating) {
					host.removeFromLobby(p);
				}
				return;
			}
			// In the game the seat stays; a player who does not come back is marked away.
			if (p.state == 0) {
				p.absentTimer = host.loop.schedule(host.loop.timings.absentAfterMs, new ParticipantRunnable(host, p, (byte) 1));
			}
			host.maybeGo();
		}
	}

	/** Host configuration with its defaults. */
	public static final class Config {
		public long dataChecksum;
		public String engineVersion = "";
		public String buildCommit = "";
		public LanData.Options options = new LanData.Options();
		public LanData.MapInfo map = new LanData.MapInfo();
		public int playerMask;
		public int maxSlots = 4;
		public int port = LanProtocol.DEFAULT_PORT;
		public int syncLimit = 10;
		/**
		 * This is the gap between turns. It is at least 100 ms while paused, and during a stall the
		 * next check comes within 20 ms.
		 */
		public int turnIntervalMs = 100;
		public int countdownMs = 5000;
		/** Source of random values for the host. */
		public SecureRandom random = new SecureRandom();
		public File mapFile;
		public Supplier<byte[]> header;
		public boolean syncWarning;
		public CommandValidator commandValidator;
	}

	/**
	 * Checks a command payload from the given slot; {@code false} rejects it.
	 */
	public interface CommandValidator {
		boolean accept(int slot, byte[] payload);
	}
}
