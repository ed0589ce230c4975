/*
 * Handles each message and close event from the host connection, updating the shared LanClient
 * state and passing events to the listener through fire. Events from any connection other than
 * client.conn are dropped, so a replaced connection cannot disturb the current one. A close either
 * moves to the next migration candidate, enters the reconnect loop through retryLater, or reports
 * the disconnect. A Welcome or Redirect ends a migration in progress; turns go through onTurn, and
 * map chunks are written straight into the open download.
 */
package net.zalsalix.lan.client;


import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.host.CountdownEvent;
import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.protocol.ByteWriter;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocolException;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanLoop;
import net.zalsalix.lan.transport.LanLog;
import net.zalsalix.lan.protocol.LanMessage;

public final class ConnectionListener implements LanConnection.Listener {
	public final LanClient owner;

	public ConnectionListener(LanClient owner) {
		this.owner = owner;
	}

	@Override
	public final void onClosed(LanConnection c, String reason) {
		LanClient client = owner;
		if (c != client.conn) return;
		// Clearing conn first lets the migration and retry paths see no connection, which
		// ConnectAttempt and ClientTask kind 1 both test before acting.
		client.conn = null;
		client.cancelDownload();
		if (client.migrating) {
			client.nextCandidate();
			return;
		}
		// Retries only when there is a token to rejoin with, the client is in game or could
		// migrate after a Welcome, and nothing ended or refused the session on purpose.
		if (client.config.reconnectMs > 0
			&& (client.inGame || client.welcomedOnce && client.migrationEnabled())
			&& client.token != null && !client.leaving && !client.userClosed && !client.ended
			&& !client.rejectedWhileReconnecting && client.lastAddress != null) {
			client.retryLater(reason);
			return;
		}
		// Giving up: catch-up and the reconnect window are cleared before the disconnect is
		// reported, as "left" when the user left.
		client.catchingUp = false;
		client.reconnectUntil = 0L;
		client.fire(new HostTask(this, client.leaving ? "left" : reason, (byte) 19));
	}

	@Override
	public final void onMessage(LanConnection c, LanMessage m) {
		LanClient client = owner;
		// Ignore anything from a connection we have closed.
		if (c != client.conn) return;
		switch (m.type()) {
			case 2 -> {
				LanMessages.Welcome w = (LanMessages.Welcome) m;
				client.welcomed = true;
				// welcomedOnce stays set across connections; attach uses it with phase 0 to treat
				// a later connect as a lobby retry.
				client.welcomedOnce = true;
				client.participantId = w.participantId;
				client.token = w.slotToken;
				client.gameId = w.gameId;
				client.hostId = w.ownerId;
				// A welcome ends any migration in progress.
				if (client.migrating || client.migrateDeadline != 0L) {
					client.migrating = false;
					client.attempting = false;
					client.migrateDeadline = 0L;
					LanLoop.Timer candidateTimer = client.candidateTimer;
					if (candidateTimer != null) {
						candidateTimer.cancelled = true;
						client.candidateTimer = null;
					}
					// We did not become host: send the connections our standby was holding elsewhere.
					LanStandby standby = client.standby;
					// While promotedHost is set, the held connections belong to that host, so only
					// a client that did not promote redirects them.
					if (standby != null && client.promotedHost == null) {
						for (LanStandby.Held h : new ArrayList<>(standby.held)) {
							h.timer.cancelled = true;
							standby.redirect(h.connection);
						}
						standby.held.clear();
					}
				}
				// A Welcome never lowers phase 2; otherwise phase follows the host's game state.
				if (client.phase != 2) client.phase = (short) w.gameState;
				client.lastLobby = w.lobby;
				// If no kind 2 slot holds our id, mySlot keeps its previous value.
				for (LanData.SlotInfo s : w.lobby.slots) {
					if (s.participantId == w.participantId && s.kind == 2) {
						client.mySlot = s.index;
					}
				}
				LanLog.info("joined as participant " + w.participantId + ", slot " + client.mySlot
					+ ", state " + w.gameState);
				// onWelcome is skipped only for a rejoin inside an open reconnect window; onLobby
				// is skipped for every rejoin.
				if (!client.rejoinAttempt || client.reconnectUntil == 0L) {
					client.fire(new WelcomeEvent(client, w, (byte) 0));
				}
				if (!client.rejoinAttempt) {
					client.fire(new WelcomeEvent(client, w, (byte) 1));
				}
				client.checkMap(w.lobby.map);
				// reconnected closes any reconnect window and fires onReconnected once, here for a
				// lobby or for a starting game already joined.
				if (w.gameState == 0 || w.gameState == 1 && client.inGame) {
					client.reconnected();
				}
				// A Loaded sent before the connection dropped is sent again, so the new host hears
				// it too.
				if (w.gameState == 1 && client.loadedSent) {
					LanConnection conn = client.conn;
					if (conn != null) conn.send(new LanMessages.Loaded());
				}
			}
			case 3 -> {
				LanMessages.Reject r = (LanMessages.Reject) m;
				// During migration a reject only closes the connection; onClosed then tries the
				// next candidate.
				if (client.migrating) {
					LanConnection conn = client.conn;
					if (conn != null) conn.close("rejected: " + r.text);
				} else {
					// Marks the reject so onClosed and retryLater stop retrying the same host.
					if (client.reconnectUntil != 0L) client.rejectedWhileReconnecting = true;
					client.fire(new HostTask(client, r, (byte) 1));
				}
			}
			case 10 -> {
				LanMessages.PlayerState state = (LanMessages.PlayerState) m;
				client.fire(new HostTask(client, state, (byte) 10));
			}
			case 11 -> {
				LanMessages.LobbyState l = (LanMessages.LobbyState) m;
				client.lastLobby = l;
				int previous = client.mySlot;
				// Starting from 255 means a lost slot shows as 255 rather than the old index.
				client.mySlot = 255;
				for (LanData.SlotInfo s : l.slots) {
					if (s.participantId == client.participantId && s.kind == 2) {
						client.mySlot = s.index;
					}
				}
				if (client.mySlot != previous) LanLog.info("own slot " + previous + " -> " + client.mySlot);
				client.fire(new HostTask(client, l, (byte) 2));
				client.checkMap(l.map);
			}
			case 16 -> {
				LanMessages.Chat chat = (LanMessages.Chat) m;
				client.fire(new HostTask(client, chat, (byte) 3));
			}
			case 18 -> {
				MapDownload d = client.download;
				if (d == null) return;
				LanMessages.MapChunk mc = (LanMessages.MapChunk) m;
				LanData.MapInfo info = d.info;
				// A download that has ended or has no open file ignores late chunks.
				if (d.ended || d.out == null) return;
				byte[] data = mc.data;
				int size = info.size;
				// Anything not in order is not map data.
				if (mc.total != size || mc.offset != d.received
					|| data.length == 0 || d.received + data.length > size) {
					// For example, with size 3000 and 1000 bytes received, a 1500-byte chunk at
					// offset 1000 passes, while one at offset 2000, or 2500 bytes long, ends the
					// download with code 7 and closes the connection.
					d.fail("unexpected chunk at " + mc.offset, 7, true);
					LanConnection conn = client.conn;
					if (conn != null) conn.close("bad map data");
					return;
				}
				d.lastActivity = LanLoop.nowMs();
				try {
					// Seeking to received before each write keeps the file position tied to the
					// bytes accepted so far.
					d.out.seek(d.received);
					d.out.write(data);
				} catch (IOException e) {
					d.fail(e.getMessage(), 5, true);
					LanConnection conn = client.conn;
					if (conn != null) conn.close("bad map data");
					return;
				}
				d.received += data.length;
				// Check the file header once the first megabyte has arrived.
				if (!d.headerChecked && d.received >= 1048576L && !d.checkHeaderFromFile()) {
					LanConnection conn = client.conn;
					if (conn != null) conn.close("bad map data");
					return;
				}
				MapDownloadCallback cb = d.callback;
				long got = d.received;
				int total = info.size;
				LanClient callbackOwner = (LanClient) cb.owner;
				// Progress counts only while this download's generation is current; checkMap with
				// a new map raises mapGeneration.
				if (cb.generation == callbackOwner.mapGeneration) {
					long now = LanLoop.nowMs();
					// Listener progress at most every 100 ms, host status every 250 ms; percent is
					// got * 100 / total in long, so 1572864 of 3145728 bytes gives 50.
					if (now - callbackOwner.lastMapEvent >= 100L) {
						callbackOwner.lastMapEvent = now;
						callbackOwner.fire(new MapProgressEvent(cb, got, total));
					}
					if (now - callbackOwner.lastMapStatus >= 250L) {
						callbackOwner.lastMapStatus = now;
						callbackOwner.sendMapStatus(1, (int) (got * 100L / total));
					}
				}
				// The order check keeps received from passing size, so verification starts once at
				// exactly size bytes.
				if (d.received == info.size) d.verify();
			}
			case 21 -> {
				int seconds = ((LanMessages.Countdown) m).seconds;
				client.fire(new CountdownEvent(client, seconds, (byte) 1));
			}
			case 22 -> client.fire(new ClientTask(client, (byte) 3));
			case 23 -> {
				LanGameSetup went = ((LanMessages.Start) m).setup;
				LanLog.info("start, seed " + went.seed + ", " + went.slots.size() + " slots");
				// Start ends any reconnect window and clears history, so turn 0 begins a fresh
				// archive.
				client.reconnected();
				if (client.phase == 0) client.phase = 1;
				client.resetHistory();
				client.onSetup(went);
				client.fire(new HostTask(client, went, (byte) 4));
				// loadedSent stops a second Loaded here and lets a later Welcome resend it.
				if (client.config.autoLoad && !client.loadedSent) {
					client.loadedSent = true;
					client.conn.send(new LanMessages.Loaded());
				}
			}
			case 24 -> {
				LanMessages.LoadProgress progress = (LanMessages.LoadProgress) m;
				client.fire(new HostTask(client, progress, (byte) 5));
			}
			case 26 -> {
				// With inGame set, a later close makes onClosed try to reconnect.
				client.inGame = true;
				client.phase = 2;
				client.fire(new ClientTask(client, (byte) 4));
			}
			case 28 -> {
				String reason = ((LanMessages.Kicked) m).reason;
				client.fire(new DisconnectEvent(client, reason, (byte) 1));
			}
			case 45 -> client.onTurn(((LanMessages.Turn) m).turn);
			case 46 -> {
				List<LanData.LagEntry> entries = ((LanMessages.Lag) m).entries;
				client.fire(new HostTask(client, entries, (byte) 8));
			}
			case 47 -> client.fire(new ClientTask(client, (byte) 5));
			case 49 -> {
				LanMessages.Desync desync = (LanMessages.Desync) m;
				client.fire(new HostTask(client, desync, (byte) 9));
			}
			case 50 -> {
				LanMessages.HostChanged changed = (LanMessages.HostChanged) m;
				client.hostId = changed.newHost;
				client.fire(new HostTask(client, changed, (byte) 11));
			}
			case 51 -> {
				// ended stops onClosed from reconnecting after the host closes the game.
				client.ended = true;
				int reason = ((LanMessages.GameEnd) m).reason;
				client.fire(new GameEndEvent(client, reason));
			}
			case 52 -> {
				LanMessages.Resync resync = (LanMessages.Resync) m;
				int kind = resync.kind;
				// Kind 2 stops this client for good, with userClosed blocking any reconnect. Kind
				// 3, which startOver itself sends to the host, is ignored; other kinds drop all
				// turns and wait for a Rejoin, while onTurn drops turns until then.
				if (kind == 2) {
					client.userClosed = true;
					client.held = true;
					client.fire(new HostTask(client, resync, (byte) 7));
					LanConnection conn = client.conn;
					if (conn != null) conn.close("cannot stay in sync");
				} else if (kind != 3) {
					client.startOver(kind, resync.tick);
					client.awaitingRejoin = true;
				}
			}
			case 60 -> {
				LanMessages.Rejoin r = (LanMessages.Rejoin) m;
				client.awaitingRejoin = false;
				// Our turns so far are still good and nothing is held: carry on from where we are.
				boolean reseated = r.turnsFrom == 0 && client.lastTurn >= 0 && !client.held && !client.polled;
				if (r.turnsFrom == 0 && client.lastTurn >= 0 && !client.held && !reseated) {
					client.startOver(1, -1);
				}
				if (r.turnsFrom == 0 && !reseated) client.resetHistory();
				client.onSetup(r.setup);
				client.welcomed = true;
				client.inGame = true;
				client.phase = 2;
				// onTurn adds each turn's steps to catchUpSteps while its number is below
				// catchUpTotal.
				client.catchUpTotal = r.totalTurns;
				client.catchUpSteps = 0L;
				client.catchUpTarget = r.totalSteps;
				client.catchingUp = true;
				client.runningJoin = r.turnsFrom == 0 && !reseated;
				// Sequence numbers below what the host already holds would be taken for duplicates.
				synchronized (client.cmdLock) {
					// For example, lastSeq 57 makes the next command 58, as sendCommand increments
					// before use.
					if (client.nextSeq < r.lastSeq) client.nextSeq = r.lastSeq;
				}
				client.reconnected();
				client.checkMap(r.setup.map);
				client.fire(new HostTask(client, r, (byte) 6));
				// Turns already held may reach the end: with totalTurns 100 and lastTurn 99,
				// catch-up finishes at once.
				if (client.config.autoCaughtUp && client.lastTurn >= client.catchUpTotal - 1) {
					client.finishCatchUp();
				}
			}
			case 62 -> {
				// Each turn goes through onTurn in order; a gap closes the connection.
				for (LanData.TurnData t : ((LanMessages.TurnBlock) m).turns) client.onTurn(t);
			}
			case 72 -> {
				LanMessages.Redirect r = (LanMessages.Redirect) m;
				// A Redirect outside migration is ignored, as is one naming a host that cannot be
				// resolved.
				if (!client.migrating) return;
				InetSocketAddress next;
				try {
					next = new InetSocketAddress(InetAddress.getByName(r.host), r.port);
				} catch (UnknownHostException e) {
					return;
				}
				client.migrating = false;
				client.attempting = false;
				LanLoop.Timer candidateTimer = client.candidateTimer;
				if (candidateTimer != null) {
					candidateTimer.cancelled = true;
					client.candidateTimer = null;
				}
				LanConnection old = client.conn;
				// conn is cleared before close, so onClosed sees another connection and does
				// nothing.
				client.conn = null;
				if (old != null) old.close("redirected");
				// A fresh window of hostGoneMs lets failed attempts at the new host be retried.
				client.reconnectUntil = LanLoop.nowMs() + client.loop.timings.hostGoneMs;
				client.loop.run(new ReconnectTask(client, next, true));
			}
			case 73 -> {
				// Hand over turns from our own history, capped in count and in bytes.
				LanMessages.TurnFillRequest r = (LanMessages.TurnFillRequest) m;
				ArrayList<LanData.TurnData> replay = new ArrayList<>();
				int budget = 0;
				try {
					// Stops at r.to, at our last turn or after 512 turns; each turn is encoded
					// only to measure it, and the first always goes in. With 20000-byte turns it
					// stops after two, as a third makes 60000 > 56000.
					for (int n = r.from; n < r.to && n <= client.lastTurn && replay.size() < 512; n++) {
						LanData.TurnData t = client.history.get(n);
						ByteWriter w = new ByteWriter(65536);
						t.write(w);
						int len = w.len;
						byte[] encoded = w.buf;
						if (len != encoded.length) {
							encoded = Arrays.copyOf(encoded, len);
						}
						int cost = encoded.length;
						if (!replay.isEmpty() && budget + cost > 56000) break;
						budget += cost;
						replay.add(t);
					}
				} catch (LanProtocolException e) {
					// An unreadable turn ends the loop, and the turns gathered so far are still
					// sent.
					LanLog.warn("cannot hand over turns", e);
				}
				LanConnection conn = client.conn;
				if (conn != null) conn.send(new LanMessages.TurnFill(replay));
			}
			default -> {
				LanLog.warn("unexpected message from host: " + m.type(), null);
				LanConnection conn = client.conn;
				if (conn != null) conn.close("unexpected message " + m.type());
			}
		}
	}
}
