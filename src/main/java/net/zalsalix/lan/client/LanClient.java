package net.zalsalix.lan.client;


import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.zalsalix.lan.ConnectTask;
import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.RejoinKey;
import net.zalsalix.lan.TurnArchive;
import net.zalsalix.lan.host.HostMigrationTask;
import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.maps.LanMapIndex;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocolException;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;
import java.util.List;
import net.zalsalix.lan.transport.LanLog;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanMessage;

/**
 * Connects to a LAN host and follows one lobby-through-game session. If the host disappears and this
 * client has a standby server, it can take over as host itself.
 */
public final class LanClient {
	/**
	 * Fields below are read and written on the loop thread, except the volatile ones, which other
	 * threads may also read.
	 */
	public boolean attempting; // dialing a candidate now
	public boolean awaitingRejoin;
	public int candidateIndex;
	public LanLoop.Timer candidateTimer;
	/**
	 * Catch-up progress: steps counted so far from replayed turns, against catchUpTarget steps
	 * over catchUpTotal turns.
	 */
	public volatile long catchUpSteps;
	public volatile long catchUpTarget;
	public volatile int catchUpTotal;
	public volatile boolean catchingUp;
	public LanConnection conn;
	public MapDownload download;
	public boolean ended;
	public long gameId;
	public volatile boolean held;
	public boolean inGame;
	public InetSocketAddress lastAddress; // where the host we follow listens
	public LanMessages.LobbyState lastLobby;
	public long lastMapEvent;
	public long lastMapStatus;
	public boolean leaving;
	public boolean loadedSent;
	public File mapFile;
	public int mapGeneration;
	public LanData.MapInfo mapInfo;
	public long migrateDeadline;
	public boolean migrating;
	public int nextSeq;
	public int ownListenPort;
	public volatile boolean polled;
	public LanHost promotedHost;
	public long reconnectUntil; // loop millis while we keep trying the host we have; 0 = not now
	public boolean rejectedWhileReconnecting;
	public boolean rejoinAttempt; // this connection is a rejoin, not a first join
	public volatile boolean runningJoin;
	public LanGameSetup setup;
	public boolean simPausedNow;
	public LanStandby standby;
	public byte[] token;
	public boolean userClosed;
	public boolean welcomed;
	public boolean welcomedOnce; // got past Hello at least once
	/**
	 * Accepted turns go in here after onTurn has archived them. It is a concurrent queue, so other
	 * threads may read it while the loop adds to it.
	 */
	public final ConcurrentLinkedQueue<LanData.TurnData> turns = new ConcurrentLinkedQueue<>();
	/**
	 * Commands by sequence number that no turn has carried yet. Iteration follows insertion order,
	 * so a resend keeps the order in which the commands were given.
	 */
	public final LinkedHashMap<Integer, byte[]> pending = new LinkedHashMap<>();
	/**
	 * Guards nextSeq, which sendCommand advances and a Rejoin may raise.
	 */
	public final Object cmdLock = new Object();
	/**
	 * 255 means no id has been assigned; MigrateHello is only sent once this has a real value.
	 */
	public int participantId = LanProtocol.NO_PARTICIPANT;
	public int mySlot = 255;
	public volatile int lastTurn = -1;
	public volatile int resyncKind = -1;
	public volatile int resyncTick = -1;
	public int ackedSentTo = -1; // highest TurnDone already sent
	public TurnArchive history = new TurnArchive();
	/**
	 * Tick to checksum as reported to the host. ChecksumReport stops adding new ticks at 200000
	 * entries.
	 */
	public final TreeMap<Integer, Integer> reportedSums = new TreeMap<>();
	/**
	 * Participant id to presence state. When ranking hosts in game, a missing entry counts the
	 * same as 0.
	 */
	public final HashMap<Integer, Integer> presence = new HashMap<>();
	public int hostId = 255;
	/** 0 = lobby, 1 = starting, 2 = in game. */
	public short phase = 0;
	public String lostReason = "";
	/** -1 = none, 0 = searching, 1 = downloading, 2 = verifying, 3 = ready, 4 = failed. */
	public int mapState = -1;
	public final LanLoop loop;
	public final LanClient.Config config;
	public final LanClient.Listener listener;

	public LanClient(LanLoop loop, LanClient.Config config, LanClient.Listener listener) {
		this.loop = loop;
		this.config = config;
		this.listener = listener;
		ClientTask task = new ClientTask(this, (byte) 0);
		loop.run(new HostTask(loop, task, (byte) 26));
	}

	/**
	 * Each new connection starts unwelcomed and without a map offer, so the new host's offer is
	 * always checked afresh.
	 */
	public final void attach(LanConnection c, boolean rejoin, boolean reconnecting) {
		conn = c;
		welcomed = false;
		// A retry while still in the lobby counts as a fresh join, so the listener gets onWelcome
		// and onLobby again.
		boolean lobbyRetry = welcomedOnce && phase == 0;
		rejoinAttempt = rejoin && !lobbyRetry;
		cancelDownload();
		mapInfo = null;
		c.listener = new ConnectionListener(this);

		LanMessages.Hello hello = new LanMessages.Hello();
		hello.engineVersion = config.engineVersion;
		hello.buildCommit = config.buildCommit;
		hello.officialBuild = config.officialBuild;
		hello.dataChecksum = config.dataChecksum;
		hello.playerName = config.playerName;
		hello.portrait = config.portrait;
		hello.listenPort = ownListenPort;
		hello.controlScheme = config.controlScheme;
		hello.wantedRole = config.wantedRole;

		// MigrateHello needs both the token and an assigned id. The turn is -1 while not in game.
		if ((reconnecting || lobbyRetry) && rejoin && token != null && participantId != LanProtocol.NO_PARTICIPANT) {
			// A migration target gets the token together with the turn we have played up to.
			c.send(new LanMessages.MigrateHello(participantId, token, inGame ? lastTurn : -1,
				new ArrayList<>(), hello.listenPort));
			return;
		}
		// The rejoin data names the game, the seat's token and the next turn wanted. For example,
		// lastTurn 41 asks from turn 42.
		if (rejoin && token != null) {
			LanMessages.RejoinData data = new LanMessages.RejoinData();
			data.gameId = gameId;
			data.token = token.clone();
			data.haveTurns = lastTurn + 1;
			hello.rejoin = data;
		}
		c.send(hello);
	}

	/**
	 * Can be called at any time, including with no download. Close errors are ignored, and the
	 * stall timer is cancelled so it cannot fire for a dropped download.
	 */
	public final void cancelDownload() {
		MapDownload d = download;
		if (d == null) return;
		d.cancelled = true;
		if (!d.ended) {
			d.ended = true;
			RandomAccessFile out = d.out;
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
				d.out = null;
			}
			LanLoop.Timer stallTimer = d.stallTimer;
			if (stallTimer != null) {
				stallTimer.cancelled = true;
				d.stallTimer = null;
			}
		}
		download = null;
	}

	/**
	 * An identical map offer leaves the current state alone, unless the previous attempt failed
	 * (state 4), in which case it is retried.
	 */
	public final void checkMap(LanData.MapInfo map) {
		if (mapInfo != null
			&& mapInfo.name.equals(map.name) && mapInfo.size == map.size
			&& mapInfo.crc32 == map.crc32 && Arrays.equals(mapInfo.sha256, map.sha256)
			&& mapState != 4) {
			return;
		}
		cancelDownload();
		mapInfo = map;
		mapFile = null;
		// Each offer gets a new generation, so a search or download started for an older offer is
		// ignored when it reports back.
		int generation = ++mapGeneration;
		LanMapIndex index = config.mapIndex;
		// No index, or an empty name with size 0, needs no file: the map is ready at once with a
		// null file.
		if (index == null || (map.size == 0 && map.name.isEmpty())) {
			mapReady(null);
			return;
		}
		setMapState(0, 0);
		Thread search = new Thread(new MapSearchTask(this, index, map, generation), "lan-map-search");
		// A daemon thread, so a slow search never keeps the process alive.
		search.setDaemon(true);
		search.start();
	}

	/** Joins the host this client just started, through the loopback. */
	public final void connectToOwnHost() {
		LanLoop.ServerHandle server = standby.server;
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", server == null ? 0 : server.port());
		attempting = true;
		ConnectAttempt callback = new ConnectAttempt(this, addr, (byte) 1);
		loop.run(new ConnectTask(loop, callback, addr, (byte) 3));
	}

	/**
	 * Clears all migration state and reports the reason the host was lost, or "left" if the user
	 * was leaving.
	 */
	public final void failMigration() {
		migrating = false;
		attempting = false;
		migrateDeadline = 0L;
		reconnectUntil = 0L;
		catchingUp = false;
		fire(new DisconnectEvent(this, leaving ? "left" : lostReason, (byte) 2));
	}

	/** Tells the host we are caught up and resends every command it has not confirmed. */
	public final void finishCatchUp() {
		// Runs only once per catch-up, and only with a connection. CaughtUp carries lastTurn
		// clamped to at least 0.
		if (catchingUp && conn != null) {
			catchingUp = false;
			conn.send(new LanMessages.CaughtUp(Math.max(0, lastTurn), 0));
			for (Map.Entry<Integer, byte[]> e : pending.entrySet()) {
				conn.send(new LanMessages.Cmd(e.getKey(), e.getValue()));
			}
			fire(new ClientTask(this, (byte) 6));
		}
	}

	/** Runs a listener callback on the configured executor, or directly if there is none. */
	public final void fire(Runnable runnable) {
		Executor events = config.events;
		if (events == null) {
			runnable.run();
			return;
		}
		events.execute(runnable);
	}

	/**
	 * Any nonzero done is sent as Leave(1).
	 */
	public final void leave(int done) {
		loop.run(new StatusAction(this, done));
	}

	/** The local file is ready (or no file is needed). Tell the host and the listener. */
	public final void mapReady(File file) {
		download = null;
		mapFile = file;
		LanLog.info("map ready: " + (file == null ? "-" : file.getName()));
		// Status 0 with 100% tells the host the map is in place.
		mapState = 3;
		sendMapStatus(0, 100);
		fire(new MapStateEvent(this, mapState, mapInfo, mapFile, 0));
	}

	public final boolean migrationEnabled() {
		// Migration needs a host template, a standby server and a nonzero reconnect window.
		return config.hostTemplate != null && standby != null && config.reconnectMs > 0;
	}

	/**
	 * Tries the next participant in line to host. When it is our own turn, this client promotes its
	 * standby to a host and joins it.
	 */
	public final void nextCandidate() {
		// Called after every failed, closed or refused attempt; does nothing once the migration is
		// over.
		if (!migrating) return;
		attempting = false;
		if (candidateTimer != null) {
			candidateTimer.cancelled = true;
			candidateTimer = null;
		}
		if (leaving || userClosed || ended) {
			migrating = false;
			migrateDeadline = 0L;
			return;
		}
		// The deadline is set once, 60 s after the migration starts.
		if (LanLoop.nowMs() >= migrateDeadline) {
			failMigration();
			return;
		}
		// Each entry is {rank, participant id}.
		ArrayList<int[]> ranked = new ArrayList<>();
		// In game, only participants still present are ranked, using hostKey. In the lobby, seated
		// players rank by slot index and observers by hostKey with slot 255. The lost host is
		// never a candidate.
		if (phase != 0 && setup != null) {
			for (LanData.ParticipantInfo info : setup.participants) {
				Integer state = presence.get(info.id);
				if (info.id != hostId && (state == null || state == 0)) {
					ranked.add(new int[] {LanProtocol.hostKey(info.role, info.slot, info.id), info.id});
				}
			}
		} else if (lastLobby != null) {
			for (LanData.SlotInfo slot : lastLobby.slots) {
				if (slot.kind == 2 && slot.participantId != hostId) {
					ranked.add(new int[] {slot.index, slot.participantId});
				}
			}
			for (LanData.ObserverInfo observer : lastLobby.observers) {
				if (observer.participantId != hostId) {
					ranked.add(new int[] {LanProtocol.hostKey(observer.role, 255, observer.participantId),
						observer.participantId});
				}
			}
		}
		Collections.sort(ranked, new CandidateComparator());
		ArrayList<Integer> candidates = new ArrayList<>();
		for (int[] entry : ranked) {
			int id = entry[1];
			// Without a standby server this client cannot host, so it never picks itself.
			if (id == participantId && standby == null) continue;
			candidates.add(id);
		}
		if (candidates.isEmpty()) {
			failMigration();
			return;
		}
		if (candidateIndex >= candidates.size()) {
			// Every candidate tried once: start the round again a little later.
			candidateIndex = 0;
			loop.schedule(1000L, new ClientTask(this, (byte) 9));
			return;
		}
		int candidate = candidates.get(candidateIndex++);
		// Our own turn: join the host we already promoted, or promote the standby now.
		if (candidate == participantId) {
			if (promotedHost != null) {
				connectToOwnHost();
				return;
			}
			BooleanSupplier canHost = config.canHost;
			if (canHost != null && !canHost.getAsBoolean()) {
				// Stepping the index back makes the retry one second later land on this client
				// again.
				candidateIndex--;
				loop.schedule(1000L, new ClientTask(this, (byte) 10));
				return;
			}
			LanHost.Config hostTemplate = config.hostTemplate;
			LanHost.Config hostConfig = new LanHost.Config();
			hostConfig.engineVersion = hostTemplate.engineVersion;
			hostConfig.buildCommit = hostTemplate.buildCommit;
			hostConfig.dataChecksum = hostTemplate.dataChecksum;
			// Options are copied so the promoted host does not share them with the template.
			hostConfig.options = hostTemplate.options.copy();
			hostConfig.map = hostTemplate.map;
			hostConfig.mapFile = hostTemplate.mapFile;
			hostConfig.syncWarning = hostTemplate.syncWarning;
			hostConfig.maxSlots = hostTemplate.maxSlots;
			hostConfig.playerMask = hostTemplate.playerMask;
			hostConfig.port = hostTemplate.port;
			hostConfig.syncLimit = hostTemplate.syncLimit;
			hostConfig.turnIntervalMs = hostTemplate.turnIntervalMs;
			hostConfig.countdownMs = hostTemplate.countdownMs;
			hostConfig.commandValidator = hostTemplate.commandValidator;
			hostConfig.header = hostTemplate.header;
			hostConfig.random = hostTemplate.random;
			TreeMap<Integer, Integer> sums = new TreeMap<>();
			HashMap<Integer, Integer> presenceCopy = new HashMap<>(presence);
			LanMessages.LobbyState lobby;
			LanGameSetup gameSetup;
			int hostState; // 0 = lobby, 1 = starting, 2 = in game
			TurnArchive archive;
			if (phase != 0 && setup != null) {
				gameSetup = setup;
				// A game that was set up but not yet started is resumed as starting (1), otherwise
				// as in game (2).
				hostState = !inGame && phase != 2 ? 1 : 2;
				// The archive is copied while holding the history lock.
				synchronized (history) {
					archive = new TurnArchive();
					archive.turns.addAll(history.turns);
					archive.steps = history.steps;
				}
				sums = new TreeMap<>(reportedSums);
				lobby = null;
			} else {
				lobby = lastLobby;
				gameSetup = null;
				hostState = 0;
				archive = null;
			}
			LanHost host = new LanHost(loop, hostConfig);
			host.gameId = gameId;
			host.state = (byte) hostState;
			host.previousHost = hostId;
			host.ownerId = participantId;
			host.slots.clear();
			host.migrating = true;
			int maxId = 0;
			if (hostState == 0) {
				// As in game, the players prove themselves to the new host by their token hashes.
				HashMap<Integer, byte[]> tokenHashes = new HashMap<>();
				for (LanData.MemberInfo member : lobby.members) {
					tokenHashes.put(member.participantId, member.tokenHash);
				}
				for (LanData.SlotInfo info : lobby.slots) {
					LanData.SlotInfo slot = info.copy();
					// The lost host's slot is opened again.
					if (slot.kind == 2 && slot.participantId == hostId) {
						slot.kind = 0;
						slot.participantId = LanProtocol.NO_PARTICIPANT;
						slot.ready = false;
					}
					host.slots.add(slot);
					if (slot.kind == 2) {
						LanHost.Participant participant = new LanHost.Participant();
						participant.id = slot.participantId;
						participant.name = slot.name;
						participant.portrait = lobby.portraits.getOrDefault(participant.id, "");
						participant.role = 0;
						participant.slot = slot.index;
						participant.controlScheme = slot.controlScheme;
						participant.ready = slot.ready;
						participant.address = "";
						participant.tokenHash = tokenHashes.get(participant.id);
						if (participant.id == participantId) {
							participant.token = token.clone();
						}
						host.participants.put(participant.id, participant);
						maxId = Math.max(maxId, participant.id);
					}
				}
				for (LanData.ObserverInfo observer : lobby.observers) {
					if (observer.participantId != hostId) {
						LanHost.Participant participant = new LanHost.Participant();
						participant.id = observer.participantId;
						participant.name = observer.name;
						participant.portrait = lobby.portraits.getOrDefault(participant.id, "");
						participant.role = observer.role;
						participant.controlScheme = observer.controlScheme;
						participant.address = "";
						participant.tokenHash = tokenHashes.get(participant.id);
						if (participant.id == participantId) {
							participant.token = token.clone();
						}
						host.participants.put(participant.id, participant);
						maxId = Math.max(maxId, participant.id);
					}
				}
				host.config.options = lobby.options.copy();
				host.config.map = lobby.map;
				host.config.syncWarning = lobby.syncWarning;
				// At least one slot, even if the lobby listed none.
				host.config.maxSlots = Math.max(1, host.slots.size());
				host.config.playerMask = host.definedSlots();
				host.config.mapFile = mapFile;
				if (mapFile != null) {
					host.maps.setMap(mapFile, lobby.map.size);
				}
				// One revision past the last lobby we saw, so the lobby the promoted host sends is
				// newer.
				host.rev = lobby.rev + 1;
			} else {
				host.setup = gameSetup;
				host.archive = archive;
				host.checksumLog.putAll(sums);
				host.config.options = gameSetup.options.copy();
				host.config.map = gameSetup.map;
				host.config.mapFile = mapFile;
				host.config.maxSlots = Math.max(1, gameSetup.slots.size());
				if (mapFile != null) {
					host.maps.setMap(mapFile, gameSetup.map.size);
				}
				for (LanData.SlotInfo slot : gameSetup.slots) {
					host.slots.add(slot.copy());
				}
				host.config.playerMask = host.definedSlots();
				for (LanData.ParticipantInfo info : gameSetup.participants) {
					LanHost.Participant participant = new LanHost.Participant();
					participant.id = info.id;
					participant.name = info.name;
					participant.portrait = "";
					participant.role = info.role;
					participant.slot = info.slot;
					participant.controlScheme = info.controlScheme;
					participant.address = info.address;
					participant.listenPort = info.listenPort;
					participant.tokenHash = info.tokenHash;
					if (participant.id == participantId) {
						// Only our own token is known here; other participants carry tokenHash
						// only.
						participant.token = token.clone();
					}
					Integer state = presenceCopy.get(info.id);
					participant.state = state == null ? 0 : state;
					participant.loaded = false;
					host.participants.put(participant.id, participant);
					maxId = Math.max(maxId, participant.id);
				}
				// Turns 0 to size-1 are already played. With 120 archived turns, the next turn is
				// 120 and everyone is treated as having acknowledged 119.
				int size = host.archive.size();
				host.nextTurn = size;
				// Recover each participant's last command sequence from the archived turns.
				try {
					for (LanData.TurnData turn : host.archive.range(0, size)) {
						for (LanData.CmdEntry entry : turn.cmds) {
							LanHost.Participant participant = host.participantInSlot(entry.slot);
							if (participant != null && entry.seq > participant.lastSeq) {
								participant.lastSeq = entry.seq;
							}
						}
					}
				} catch (LanProtocolException e) {
					LanLog.warn("turn archive unreadable at takeover", e);
				}
				for (LanHost.Participant participant : host.participants.values()) {
					participant.ackTurn = size - 1;
				}
			}
			// New ids start above every id carried over, so a newcomer never reuses one.
			host.nextId = maxId + 1;
			for (LanHost.Participant participant : host.participants.values()) {
				// The new host waits for everyone except the lost host; in game, only for those
				// who were still present.
				participant.awaited = participant.id != hostId && (hostState == 0 || participant.state == 0);
			}
			if (hostState == 0) {
				// In the lobby the lost host's entry is removed. In game it stays, so its slot and
				// commands remain known.
				host.participants.remove(Integer.valueOf(hostId));
			}
			LanLoop hostLoop = host.loop;
			host.migrationTimer = hostLoop.schedule(hostLoop.timings.migrateWaitMs, new HostMigrationTask(host, (byte) 1));
			host.server = standby.server;
			LanLoop startLoop = host.loop;
			HostMigrationTask start = new HostMigrationTask(host, (byte) 2);
			startLoop.run(new HostTask(startLoop, start, (byte) 26));
			standby.host = host;
			// Connections the standby was holding are handed to the new host.
			for (LanStandby.Held waiting : new ArrayList<>(standby.held)) {
				waiting.timer.cancelled = true;
				LanConnection connection = waiting.connection;
				LanMessage first = waiting.first;
				host.connections.add(connection);
				LanHost.Handler handler = new LanHost.Handler(host);
				connection.listener = handler;
				handler.onMessage(connection, first);
			}
			standby.held.clear();
			// Set before connecting, so a later round goes straight to connectToOwnHost instead of
			// promoting again.
			promotedHost = host;
			fire(new HostTask((byte) 16, this, host, false));
			connectToOwnHost();
			return;
		}
		// Candidate address: from the setup in game, from the lobby member list otherwise.
		String address = null;
		int listenPort = 0;
		if (phase != 0 && setup != null) {
			LanData.ParticipantInfo info = setup.participant(candidate);
			if (info != null) {
				address = info.address;
				listenPort = info.listenPort;
			}
		} else if (lastLobby != null) {
			for (LanData.MemberInfo member : lastLobby.members) {
				if (member.participantId == candidate) {
					address = member.address;
					listenPort = member.listenPort;
				}
			}
		}
		InetSocketAddress target = null;
		if (address != null && !address.isEmpty() && listenPort != 0) {
			try {
				target = new InetSocketAddress(InetAddress.getByName(address), listenPort);
			} catch (UnknownHostException e) {
				target = null;
			}
		}
		// An unknown or unresolvable address moves straight on. The index keeps advancing, and the
		// round wraps with a one-second delay, so this recursion ends.
		if (target == null) {
			nextCandidate();
			return;
		}
		attempting = true;
		ConnectAttempt callback = new ConnectAttempt(this, target, (byte) 0);
		loop.run(new ConnectTask(loop, callback, target, (byte) 3));
	}

	/**
	 * New participants default to presence 0; known states are kept. mySlot changes only if we are
	 * in the setup.
	 */
	public final void onSetup(LanGameSetup gameSetup) {
		setup = gameSetup;
		for (LanData.ParticipantInfo info : gameSetup.participants) {
			if (!presence.containsKey(info.id)) {
				presence.put(info.id, 0);
			}
		}
		if (gameSetup.participant(participantId) != null) {
			mySlot = gameSetup.commandSlot(participantId);
		}
	}

	public final void onTurn(LanData.TurnData data) {
		// Duplicates are dropped. So is every turn while a resync waits for its Rejoin.
		if (data.n <= lastTurn || awaitingRejoin) return;
		// A gap cannot be filled here, so the connection is closed and the reconnect path takes
		// over.
		if (data.n != lastTurn + 1) {
			if (conn != null) {
				conn.close("turn gap: expected " + (lastTurn + 1) + " got " + data.n);
			}
			return;
		}
		try {
			// A turn that cannot be archived is still applied; only a later takeover would lack
			// it.
			history.append(data);
		} catch (LanProtocolException e) {
			LanLog.warn("cannot keep a turn for a host change", e);
		}
		for (LanData.PresenceEntry entry : data.presence) {
			presence.put(entry.participant, entry.state);
		}
		lastTurn = data.n;
		// Only turns before catchUpTotal count towards catch-up progress.
		if (catchingUp && data.n < catchUpTotal) {
			catchUpSteps += data.steps;
		}
		// Our own commands that made it into a turn no longer need resending.
		for (LanData.CmdEntry entry : data.cmds) {
			if (entry.slot == mySlot) {
				pending.remove(entry.seq);
			}
		}
		turns.add(data);
		// TurnDone goes out at most once per turn and only for increasing numbers.
		if (config.autoAck) {
			int n = data.n;
			if (conn != null && n > ackedSentTo) {
				ackedSentTo = n;
				conn.send(new LanMessages.TurnDone(n));
			}
		}
		fire(new HostTask(this, data, (byte) 13));
		// Finishes when the last replayed turn arrives. For example, with catchUpTotal 50 this
		// happens at lastTurn 49.
		if (config.autoCaughtUp && lastTurn >= catchUpTotal - 1) {
			finishCatchUp();
		}
	}

	/**
	 * Joins the game at this address; with the config's rejoin key, takes the seat it names again.
	 * Any thread.
	 */
	public final void connect(InetSocketAddress address) {
		RejoinKey key = config.rejoinKey;
		loop.run(new HostTask(this, key, (byte) 12));
		loop.run(new ReconnectTask(this, address, key != null));
	}

	/** Tells the host whether this player is ready; only once the map is here. Any thread. */
	public final void setReady(boolean ready) {
		loop.run(new StatusAction(this, ready, (byte) 0));
	}

	/** Tells the host that the app went to the background (1) or came back (0). Any thread. */
	public final void appState(int state) {
		send(new LanMessages.AppState(state));
	}

	/** Drops every turn played and joins the running game again from its first turn. Any thread. */
	public final void rejoinFromStart() {
		loop.run(new ClientTask(this, (byte) 12));
	}

	/** Joins the running game again from its first turn, for a game screen made anew. Loop thread only. */
	public final void resume() {
		new ClientTask(this, (byte) 12).run();
	}

	/** The setup that a game played again from its first turn starts from: its own. Loop thread only. */
	public final LanGameSetup restartSetup() {
		return setup;
	}

	/** Blocks the caller until the loop thread answers. */
	public final boolean isInGame() {
		return (Boolean) query(new QueryTask(this, (byte) 0));
	}

	/** The map file, once found or downloaded. Blocks the caller until the loop thread answers. */
	public final File mapFile() {
		return (File) query(new QueryTask(this, (byte) 2));
	}

	/** What it takes to come back to this game, or null before a Welcome. Blocks like the others. */
	public final RejoinKey rejoinKey() {
		return (RejoinKey) query(new QueryTask(this, (byte) 3));
	}

	/** The host this client became when the old one went away, or null. */
	public final LanHost promotedHost() {
		return (LanHost) query(new QueryTask(this, (byte) 4));
	}

	/** The setup of the game once it starts, or null. */
	public final LanGameSetup gameSetup() {
		return (LanGameSetup) query(new QueryTask(this, (byte) 5));
	}

	/**
	 * Blocks the caller until the loop thread answers.
	 */
	public final int participantId() {
		return (Integer) query(new QueryTask(this, (byte) 1));
	}

	/** Runs {@code callable} on the loop thread and waits for its answer. */
	public final Object query(Callable callable) {
		// Any failure in the loop call, or inside the callable, comes back as
		// IllegalStateException.
		try {
			return loop.call(callable);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public final void reconnected() {
		// The listener hears onReconnected only once per reconnect window.
		if (reconnectUntil != 0L) {
			reconnectUntil = 0L;
			fire(new ClientTask(this, (byte) 2));
		}
		// The new connection does not know the simulation is paused, so it is told again.
		if (simPausedNow && conn != null) {
			conn.send(new LanMessages.AppState(2));
		}
	}

	public final void resetHistory() {
		history = new TurnArchive();
		reportedSums.clear();
		presence.clear();
	}

	/** The connection dropped: keep retrying until the window closes, then migrate or give up. */
	public final void retryLater(String reason) {
		long now = LanLoop.nowMs();
		if (reconnectUntil == 0L) {
			// The window is hostGoneMs when migration is possible, otherwise reconnectMs. It is
			// set only when the first drop opens it.
			reconnectUntil = (migrationEnabled() ? loop.timings.hostGoneMs : config.reconnectMs) + now;
			fire(new ClientTask(this, (byte) 13));
		}
		// A Reject during the window ends retrying and migration alike; the client then
		// disconnects for good.
		if (migrationEnabled() && now >= reconnectUntil && !rejectedWhileReconnecting) {
			startMigration(reason);
			return;
		}
		if (now < reconnectUntil && !rejectedWhileReconnecting) {
			// Another attempt every second until the window closes.
			loop.schedule(1000L, new ClientTask(this, (byte) 1));
			return;
		}
		reconnectUntil = 0L;
		catchingUp = false;
		fire(new DisconnectEvent(this, leaving ? "left" : reason, (byte) 0));
	}

	public final void send(LanMessage message) {
		loop.run(new HostTask(this, message, (byte) 17));
	}

	public final void sendCommand(byte[] data) {
		// Commands over 2048 bytes are dropped with a warning and use no sequence number.
		if (data.length > 2048) {
			LanLog.warn("command of " + data.length + " bytes not sent", null);
			return;
		}
		// Sequence numbers are assigned here so that commands keep the order in which they were given.
		synchronized (cmdLock) {
			int seq = ++nextSeq;
			loop.execute(new CommandSend(this, seq, data));
		}
	}

	public final void sendMapStatus(int status, int percent) {
		if (conn != null) {
			// Percent is clamped to 0..100.
			conn.send(new LanMessages.MapStatus(status, Math.max(0, Math.min(100, percent))));
		}
	}

	public final void setMapState(int state, int percent) {
		// Logs only on a state change. The listener still hears every call.
		if (state != mapState && mapInfo != null) {
			if (state == 1) {
				LanLog.info("map download started: " + mapInfo.name + " (" + mapInfo.size + " bytes), " + percent
					+ "% already there");
			} else if (state == 2) {
				LanLog.info("map download complete, verifying");
			}
		}
		mapState = state;
		if (state == 1 || state == 2) {
			sendMapStatus(1, percent);
		}
		fire(new MapStateEvent(this, mapState, mapInfo, mapFile, 0));
	}

	/** The reconnect window ran out. Look for a new host. */
	public final void startMigration(String reason) {
		// Closing the reconnect window here makes retryLater treat any later drop as a new loss.
		reconnectUntil = 0L;
		lostReason = reason;
		if (!migrating) {
			migrating = true;
			candidateIndex = 0;
			// Repeated losses do not push the deadline out; a Welcome resets it to 0.
			if (migrateDeadline == 0L) {
				migrateDeadline = LanLoop.nowMs() + 60000L;
			}
			fire(new ClientTask(this, (byte) 8));
		}
		nextCandidate();
	}

	/**
	 * Throws away all turn state and pending commands. held stops checksum reporting until
	 * cleared. Resync(3, tick) answers the host.
	 */
	public final void startOver(int kind, int tick) {
		turns.clear();
		lastTurn = -1;
		ackedSentTo = -1;
		pending.clear();
		held = true;
		polled = false;
		resyncKind = kind;
		resyncTick = tick;
		resetHistory();
		if (conn != null) {
			conn.send(new LanMessages.Resync(3, tick));
		}
		fire(new ResyncEvent(this, kind, tick));
	}

	public static final class Config {
		/** Asked before this client promotes itself to host. */
		public BooleanSupplier canHost;
		public int controlScheme;
		public long dataChecksum;
		/** Where listener callbacks run; null runs them directly on the loop thread. */
		public Executor events;
		/** Makes this client able to take over as host; null disables migration. */
		public LanHost.Config hostTemplate;
		public LanMapIndex mapIndex;
		public boolean officialBuild;
		/** How long to keep reconnecting to a lost host; 0 disables reconnecting. */
		public int reconnectMs;
		public RejoinKey rejoinKey;
		public String engineVersion = "";
		public String buildCommit = "";
		public String playerName = "Player";
		public String portrait = "";
		public byte wantedRole = 0;
		/**
		 * When false, TurnDone is not sent when a turn arrives.
		 */
		public boolean autoAck = true;
		/**
		 * When false, catch-up does not finish on its own when the last replayed turn arrives; it
		 * waits for a finishCatchUp call.
		 */
		public boolean autoCaughtUp = true;
		/**
		 * When true, the client reports itself loaded as soon as the game starts; when false, that
		 * waits for the game to load the map.
		 */
		public boolean autoLoad = true;
	}

	/** Session events. They run on {@link LanClient.Config#events}, or on the loop thread if that is null. */
	public static abstract class Listener {
		/**
		 * Every callback defaults to doing nothing. This one follows the CaughtUp message and the
		 * resend of pending commands.
		 */
		public void onCaughtUp() {}

		public void onChat(LanMessages.Chat chat) {}

		public void onCountdown(int seconds) {}

		public void onCountdownCancel() {}

		public void onDesync(LanMessages.Desync desync) {}

		/**
		 * The reason is "left" when this client was leaving.
		 */
		public void onDisconnected(String reason) {}

		public void onGameEnd(int reason) {}

		public void onGo() {}

		public void onHostChanged(int newHost, int tick) {}

		public void onKicked(String reason) {}

		public void onLag(List<LanData.LagEntry> entries) {}

		public void onLagEnd() {}

		public void onLoadProgress(int state, int crc) {}

		public void onLobby(LanMessages.LobbyState lobby) {}

		/**
		 * Also called with received equal to total once a map has loaded.
		 */
		public void onMapProgress(long received, int total) {}

		public void onMapState(int state, LanData.MapInfo map, File file, int failure) {}

		/**
		 * Once per migration, when the search for a new host begins.
		 */
		public void onMigrating() {}

		public void onPlayerState(int state, int participant) {}

		public void onPromoted(LanHost host) {}

		/**
		 * Once per reconnect window, when the connection is back.
		 */
		public void onReconnected() {}

		/**
		 * When the first drop opens a reconnect window.
		 */
		public void onReconnecting() {}

		public void onReject(LanMessages.Reject reject) {}

		public void onRejoin(LanGameSetup setup, int totalTurns, int totalSteps) {}

		public void onResync(int kind, int tick) {}

		public void onStart(LanGameSetup setup) {}

		public void onTurn(LanData.TurnData turn) {}

		/**
		 * Not repeated for a rejoin inside a reconnect window.
		 */
		public void onWelcome(LanMessages.Welcome welcome) {}
	}
}
