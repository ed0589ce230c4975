/*
 * Runs one small host or client job on the LanLoop, chosen by the kind byte, with owner and
 * payload cast to whatever types that kind expects. Most kinds hand a decoded message to the
 * client's listener. The others attach discovery, open a standby listener for a host change,
 * resume or start a map download, time out unanswered connects and hellos, send or delay outgoing
 * bytes, and send discovery datagrams. A kind outside 0 to 25 registers the payload as a shutdown
 * hook of the owner loop, so callers must pair each kind with matching owner and payload objects
 * or the casts in run fail.
 */
package net.zalsalix.lan.host;


import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.RejoinKey;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.client.ConnectionListener;
import net.zalsalix.lan.client.MapSearchTask;
import net.zalsalix.lan.client.MapDownloadCallback;
import net.zalsalix.lan.client.DeferredAction;
import net.zalsalix.lan.client.ConnectAttempt;
import net.zalsalix.lan.client.ReconnectTask;
import net.zalsalix.lan.client.LanStandby;
import net.zalsalix.lan.client.MapDownload;
import net.zalsalix.lan.maps.MapHash;
import net.zalsalix.lan.protocol.LanCodec;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanProtocolException;
import net.zalsalix.lan.transport.LanConnection;
import net.zalsalix.lan.transport.LanDiscovery;
import net.zalsalix.lan.transport.LanFaultInjector;
import net.zalsalix.lan.transport.LanLoop;
import net.zalsalix.lan.transport.LanLog;
import net.zalsalix.lan.protocol.LanMessage;

/**
 * Small tasks of the host and the client that run on the {@link LanLoop}; the
 * kind selects the body.
 */
public final class HostTask implements Runnable {
	/**
	 * Selects the branch in run; kinds 0 to 25 have their own bodies and any other value falls
	 * into the shutdown-hook branch.
	 */
	public final byte kind;
	/**
	 * Its runtime type depends on kind, for example a LanDiscovery for kinds 24 and 25 or an
	 * IOException for kind 18.
	 */
	public final Object payload;
	public final Object owner;

	// The flag is unused; it only tells this constructor apart from the other.
	public HostTask(final byte kind, final Object payload, final Object owner, final boolean unused) {
		this.kind = kind;
		this.payload = payload;
		this.owner = owner;
	}

	/**
	 * Same fields as the other constructor, taken in owner, payload, kind order.
	 */
	public HostTask(final Object owner, final Object payload, final byte kind) {
		this.kind = kind;
		this.owner = owner;
		this.payload = payload;
	}

	@Override
	public void run() {
		switch (this.kind) {
		case 0: {
			final LanHost host = (LanHost) this.owner;
			// Stored before updateAnnouncement so the announcement goes out through this
			// discovery.
			host.discovery = (LanDiscovery) this.payload;

			host.updateAnnouncement();
			break;
		}
		// Kinds 1 to 11 and 13 only forward a message, or fields of it, to the client's listener
		// from the loop thread.
		case 1: {
			((LanClient) this.owner).listener.onReject((LanMessages.Reject) this.payload);
			break;
		}
		case 2: {
			((LanClient) this.owner).listener.onLobby((LanMessages.LobbyState) this.payload);
			break;
		}
		case 3: {
			((LanClient) this.owner).listener.onChat((LanMessages.Chat) this.payload);
			break;
		}
		case 4: {
			((LanClient) this.owner).listener.onStart((LanGameSetup) this.payload);
			break;
		}
		case 5: {
			final LanMessages.LoadProgress msg = (LanMessages.LoadProgress) this.payload;
			((LanClient) this.owner).listener.onLoadProgress(msg.participant, msg.percent);
			break;
		}
		case 6: {
			final LanMessages.Rejoin r = (LanMessages.Rejoin) this.payload;
			((LanClient) this.owner).listener.onRejoin(r.setup, r.turnsFrom, r.totalTurns);
			break;
		}
		case 7: {
			final LanMessages.Resync yours = (LanMessages.Resync) this.payload;
			((LanClient) this.owner).listener.onResync(yours.kind, yours.tick);
			break;
		}
		case 8: {
			((LanClient) this.owner).listener.onLag((List<LanData.LagEntry>) this.payload);
			break;
		}
		case 9: {
			((LanClient) this.owner).listener.onDesync((LanMessages.Desync) this.payload);
			break;
		}
		case 10: {
			final LanMessages.PlayerState msg = (LanMessages.PlayerState) this.payload;
			((LanClient) this.owner).listener.onPlayerState(msg.participant, msg.controlScheme);
			break;
		}
		case 11: {
			final LanMessages.HostChanged msg = (LanMessages.HostChanged) this.payload;
			((LanClient) this.owner).listener.onHostChanged(msg.newHost, msg.firstTurn);
			break;
		}
		case 12: {
			final RejoinKey key = (RejoinKey) this.payload;
			final LanClient client = (LanClient) this.owner;
			final LanLoop loop = client.loop;
			final LanClient.Config config = client.config;

			// Listen for a host change only with a host template and no standby
			// yet. Failing to open the port is not fatal; this machine just does
			// not take the game over.
			if (config.hostTemplate != null && client.standby == null) {
				final ConnectionListener standbyListener = new ConnectionListener(client);
				final LanStandby standby = new LanStandby(loop, standbyListener);
				try {
					standby.server = standby.loop.listen(config.hostTemplate.port, standby);
					// Records the port the server actually bound, which can differ from the
					// template port.
					client.ownListenPort = standby.server.port();
					client.standby = standby;
					final DeferredAction deferred = new DeferredAction(standby, (byte) 0);
					// Kind 26 has no case of its own, so this task lands in the default branch and
					// adds the deferred action to the loop's shutdown hooks.
					loop.run(new HostTask(loop, deferred, (byte) 26));
				} catch (final IOException e) {
					LanLog.warn("cannot listen for a host change; this machine will not take the game over", e);
				}
			}
			if (key != null) {
				// A new key replaces the old one.
				client.token = key.token.clone();
				client.gameId = key.gameId;
			}
			break;
		}
		case 13: {
			((LanClient) this.owner).listener.onTurn((LanData.TurnData) this.payload);
			break;
		}
		case 14: {
			final MapSearchTask result = (MapSearchTask) this.owner;
			final LanClient client = result.owner;
			final int generation = client.mapGeneration;
			// A search started before the map changed carries an older generation; its result is
			// dropped.
			if (result.generation != generation) {
				break;
			}
			final File local = (File) this.payload;
			// A non-null file means a local copy matched, so no download is needed.
			if (local != null) {
				client.mapReady(local);
				break;
			}
			final LanData.MapInfo map = result.info;
			final LanLoop loop = client.loop;
			final File directory = client.config.mapIndex.downloadDir;
			final MapDownloadCallback callback = new MapDownloadCallback();
			callback.owner = client;
			callback.generation = generation;
			callback.info = map;
			final MapDownload download = new MapDownload(loop, map, directory, callback);
			client.download = download;
			final File part = download.part;
			final String bad = MapHash.checkInfo(map);
			// Stays -1 unless the part file opened, passed the header check and is still
			// incomplete; only then is the rest requested from the host.
			int resumeFrom = -1;
			if (bad != null) {
				download.fail(bad, 1, false);
			} else {
				boolean opened = false;
				try {
					if (!directory.isDirectory() && !directory.mkdirs())
						throw new IOException("cannot create the download directory");
					// The part file must lie directly inside the download
					// directory.
					if (!directory.getCanonicalFile()
							.equals(part.getCanonicalFile().getParentFile()))
						throw new IOException("part file outside the download directory");
					download.out = new RandomAccessFile(part, "rw");
					long have = download.out.length();
					// With map.size 1000 and a 1200-byte part file, the file is truncated and the
					// download starts from 0.
					if (have > map.size) { // an impossible file; restart it
						download.out.setLength(0);
						have = 0;
					}
					download.received = have;
					opened = true;
				} catch (final IOException e) {
					download.fail(e.getMessage(), 5, false);
				}
				if (opened) {
					download.lastActivity = LanLoop.nowMs();
					// Past the first megabyte the header of the part file is
					// checked before resuming.
					if (download.received < 1048576L
							|| download.checkHeaderFromFile())
						if (download.received == map.size)
							download.verify(); // complete; only verification is left
						else {
							download.stallTimer = loop.schedule(
									15000L, download::checkStall);
							resumeFrom = (int) download.received;
						}
				}
			}
			// Resumes only while this download is still the client's current one and the map state
			// is not 4.
			if (resumeFrom >= 0 && client.download == download && client.mapState != 4) {
				final long received = download.received;
				// Tell the listener, then ask the host for the rest.
				client.fire(new DeferredRunnable(client, received, map));
				// Percent of the map already on disk; 250 of 1000 bytes gives 25.
				client.setMapState(1, (int) (received * 100L / map.size));
				final LanConnection conn = client.conn;
				if (conn != null)
					conn.send(new LanMessages.MapRequest(resumeFrom));
			}
			break;
		}
		case 15: {
			final ConnectAttempt attempt = (ConnectAttempt) this.owner;
			final LanClient client = attempt.owner;
			// Give up on a candidate that has not welcomed this client.
			if (client.conn == this.payload && !client.welcomed)
				((LanConnection) this.payload).close("the candidate does not answer");
			break;
		}
		case 16: {
			((LanClient) this.payload).listener.onPromoted((LanHost) this.owner);
			break;
		}
		case 17: {
			final LanConnection conn = ((LanClient) this.owner).conn;
			if (conn != null)
				conn.send((LanMessage) this.payload);
			break;
		}
		case 18: {
			((ReconnectTask) this.owner).owner.listener
					.onDisconnected("connect failed: " + ((IOException) this.payload).getMessage());
			break;
		}
		case 19: {
			((ConnectionListener) this.owner).owner.listener.onDisconnected((String) this.payload);
			break;
		}
		case 20: {
			final LanHost host = (LanHost) this.owner;

			// Update the owner's presence while the game runs, then retire
			// once the queued messages are sent or the grace period ends.
			final LanHost.Participant ownSeat = host.participants.get(host.ownerId);
			// Presence 3 is set once per seat; a seat already in state 3 is not updated again.
			if (ownSeat != null && host.state == 2 && ownSeat.state != 3)
				host.setPresence(ownSeat, 3);

			final Runnable notify = (Runnable) this.payload;
			// Retirement waits for queued sends but no longer than 1500 ms from now; notify is
			// handed on to retireWhenSent.
			host.retireWhenSent(LanLoop.nowMs() + 1500L, notify);
			break;
		}
		case 21: {
			final LanHost.Handler handler = (LanHost.Handler) this.payload;
			// No participant bound to the handler when the timer fires means the hello never
			// completed.
			if (handler.participant == null)
				((LanConnection) this.owner).close("hello timeout");
			break;
		}
		case 22: {
			final MapServer.Transfer transfer = (MapServer.Transfer) this.payload;
			if (transfer.waiting) {
				// The flag is cleared first, so a transfer is rescheduled at most once per wait.
				transfer.waiting = false;
				((MapServer) this.owner).schedule(transfer);
			}
			break;
		}
		case 23: {
			final LanConnection connection = (LanConnection) this.owner;
			final byte[] bytes = (byte[]) this.payload;
			// Bytes for a closed or lingering connection are dropped.
			if (!connection.closed && !connection.lingering) {
				final LanFaultInjector injector = connection.loop.injector;
				// Delayed sends keep their order behind earlier delayed ones.
				if (injector != null && injector.isActive() || !connection.outDelayed.isEmpty()) {
					final long now = LanLoop.nowMs();
					final long releaseTime;
					if (injector != null && injector.isActive())
						releaseTime = injector.releaseTime(now, connection.lastOutRelease);
					else
						releaseTime = Math.max(now, connection.lastOutRelease);
					connection.lastOutRelease = releaseTime;
					connection.outDelayed.add(new LanConnection.Delayed(releaseTime, null, bytes));
					// Tracks the total size of bytes held in the delay queue.
					connection.delayedBytes += (long) bytes.length;
					connection.drainOut();
				} else {
					connection.writeNow(bytes);
				}
			}
			break;
		}
		case 24: {
			final LanDiscovery self = (LanDiscovery) this.payload;
			// A discovery with no channel sends nothing.
			if (self.channel == null)
				break;
			try {
				final byte[] data = LanCodec.encodeDatagram(new LanCodec.Search(LanProtocol.PROTOCOL_VERSION));
				// The search goes to the owner address on the discovery's target port.
				final var address = new InetSocketAddress((InetAddress) this.owner, self.targetPort);

				try {
					self.channel.send(ByteBuffer.wrap(data), address);
				} catch (final IOException ignored) {
					// Best-effort; a failed send is ignored.
				}
			} catch (final LanProtocolException e) {
				LanLog.warn("cannot encode datagram", e);
			}
			break;
		}
		case 25: {
			final LanDiscovery self = (LanDiscovery) this.payload;
			final LanData.GameInfo info = (LanData.GameInfo) this.owner;
			self.announced = info;
			// Without a running announce timer, announceTick handles the new info; otherwise both
			// the announcement and the portrait are broadcast at once.
			if (self.announceTimer == null)
				self.announceTick();
			else {
				self.broadcast(new LanCodec.GameAnnounce(info));
				self.broadcast(new LanCodec.GamePortrait(info.gameId, info.portrait));
			}
			break;
		}
		default: {
			((LanLoop) this.owner).shutdownHooks.add((Runnable) this.payload);
			break;
		}
		}
	}
}
