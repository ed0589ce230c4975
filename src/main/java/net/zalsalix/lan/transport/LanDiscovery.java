package net.zalsalix.lan.transport;

import androidx.tracing.Trace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.HashMap;

import net.zalsalix.lan.protocol.LanCodec$GameAnnounce;
import net.zalsalix.lan.protocol.LanCodec$GameGone;
import net.zalsalix.lan.protocol.LanCodec$GamePortrait;
import net.zalsalix.lan.protocol.LanCodec$Search;
import net.zalsalix.lan.protocol.LanData$GameInfo;
import net.zalsalix.lan.protocol.LanProtocolException;

/**
 * UDP discovery: broadcasts the announced game every 2s, answers searches directly and keeps the
 * games found by others, dropping those silent for 6s. While the socket is open it holds
 * {@link LanNetwork}'s discovery lock.
 */
public final class LanDiscovery implements LanLoop$Handler {

    public final LanLoop loop;
    public final LanNetwork network;
    public final int bindPort, targetPort;
    public final HashMap<Long, LanDiscovery$Found> games = new HashMap<>();
    public boolean lockHeld;

    public DatagramChannel channel;
    public SelectionKey key;
    public LanDiscovery$Listener listener;

    public LanData$GameInfo announced;
    public LanLoop$Timer announceTimer, expiryTimer;

    public LanDiscovery(LanLoop loop, LanNetwork network) {
        // By default discovery binds and broadcasts on the same port, 6112.
        this(loop, network, 6112, 6112);
    }

    public LanDiscovery(LanLoop loop, LanNetwork network, int bindPort, int targetPort) {
        this.loop = loop;
        this.network = network;
        this.bindPort = bindPort;
        this.targetPort = targetPort;
    }

    /** Opens the socket on the loop thread (if needed) and starts the expiry timer. */
    public void open() throws IOException {
        try {
            // The open step runs on the loop thread and blocks until it finishes. An IOException
            // passes through unchanged, and any other checked exception is wrapped in one.
            loop.call(new LanDiscovery$Call(this, (byte) 0));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ---- loop-thread internals --------------------------------------------

    public void announceTick() {
        // Cleared first so that a tick that stops without re-arming leaves no stale timer behind.
        announceTimer = null;
        if (announced == null || channel == null) return;
        broadcast(new LanCodec$GameAnnounce(announced));
        broadcast(new LanCodec$GamePortrait(announced.gameId, announced.portrait));
        // Re-arms every 2000 ms, but only while a game is announced and the socket is open.
        announceTimer = loop.schedule(2000, this::announceTick);
    }

    public void closeOnLoop() {
        // Withdrawal is sent before the channel closes, because broadcast does nothing once
        // channel is null.
        if (announced != null) broadcast(new LanCodec$GameGone(announced.gameId));
        announced = null;
        if (announceTimer != null) {
            announceTimer.cancelled = true;
            announceTimer = null;
        }
        if (expiryTimer != null) {
            expiryTimer.cancelled = true;
            expiryTimer = null;
        }
        if (key != null) key.cancel();
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Trace.warn("closing discovery socket", e);
            }
            channel = null;
        }
        // The lock is released only by the instance that took it. lockHeld is reset first, so a
        // second close cannot release it twice.
        if (lockHeld) {
            lockHeld = false;
            network.releaseDiscoveryLock();
        }
        // Found games are dropped without onGameLost callbacks.
        games.clear();
    }

    /**
     * Encodes once and sends to every broadcast address. A failed send to one address does not
     * stop the others, and nothing is sent once the socket is closed.
     */
    public void broadcast(Trace message) {
        if (channel == null) return;
        byte[] datagram;
        try {
            datagram = Trace.encodeDatagram(message);
        } catch (LanProtocolException e) {
            Trace.warn("cannot encode datagram", e);
            return;
        }
        for (InetAddress address : network.broadcastAddresses()) {
            try {
                // A fresh wrapper is made per address because send consumes the buffer's remaining
                // bytes.
                channel.send(ByteBuffer.wrap(datagram), new InetSocketAddress(address, targetPort));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onKey(SelectionKey readyKey) throws IOException {
        // Datagrams longer than 2048 bytes are truncated by receive, and the rest is silently
        // discarded.
        byte[] buffer = new byte[2048];
        // At most 32 datagrams are read per readiness, so a flood cannot hold the loop. Reading
        // stops once the socket is closed.
        for (int packets = 0; packets < 32 && channel != null; packets++) {
            ByteBuffer datagram = ByteBuffer.wrap(buffer);
            SocketAddress source = channel.receive(datagram);
            // In non-blocking mode, null means no datagram is pending.
            if (source == null) return;
            InetSocketAddress from = (InetSocketAddress) source;
            // The position after receive is the datagram's length.
            int size = datagram.position();
            Trace message;
            try {
                message = Trace.decodeDatagram(size, buffer);
            } catch (LanProtocolException e) {
                continue; // undecodable datagram: ignore quietly
            }
            // A search is answered by unicast to the searcher rather than by broadcast.
            if (message instanceof LanCodec$Search) {
                LanData$GameInfo game = announced;
                if (game != null) {
                    try {
                        byte[] announce = Trace.encodeDatagram(new LanCodec$GameAnnounce(game));
                        try {
                            channel.send(ByteBuffer.wrap(announce), from);
                        } catch (IOException ignored) {
                        }
                        byte[] portrait = Trace.encodeDatagram(new LanCodec$GamePortrait(game.gameId, game.portrait));
                        try {
                            channel.send(ByteBuffer.wrap(portrait), from);
                        } catch (IOException ignored) {
                        }
                    } catch (LanProtocolException e) {
                        Trace.warn("cannot encode announcement", e);
                    }
                }
            } else if (message instanceof LanCodec$GameAnnounce) {
                LanData$GameInfo info = ((LanCodec$GameAnnounce) message).info;
                // Our own broadcasts come back to this socket and are skipped here.
                if (announced != null && info.gameId == announced.gameId) continue; // our own
                LanDiscovery$Found existing = games.get(info.gameId);
                // At most 64 distinct games are tracked. Announcements from games already known
                // are still accepted.
                if (existing == null && games.size() >= 64) continue;
                // Overwrites the decoded info, so a re-announcement does not lose a portrait
                // learned earlier.
                if (existing != null) info.portrait = existing.info.portrait; // keep the portrait
                // Only announcements refresh lastSeen.
                LanDiscovery$Found found = new LanDiscovery$Found(info, from.getAddress(), LanLoop.nowMs());
                games.put(info.gameId, found);
                if (listener != null) listener.onGameFound(found);
            } else if (message instanceof LanCodec$GamePortrait) {
                LanCodec$GamePortrait datagramPortrait = (LanCodec$GamePortrait) message;
                LanDiscovery$Found existing = games.get(datagramPortrait.gameId);
                // A portrait for an unknown game is ignored, and an unchanged portrait raises no
                // event.
                if (existing != null && !datagramPortrait.portrait.equals(existing.info.portrait)) {
                    LanData$GameInfo info = existing.info;
                    // A new info is built instead of mutating the one listeners already hold.
                    // mapSha256 is cloned so the two do not share the array.
                    LanData$GameInfo patched = new LanData$GameInfo();
                    patched.gameId = info.gameId;
                    patched.protocolVersion = info.protocolVersion;
                    patched.engineVersion = info.engineVersion;
                    patched.buildCommit = info.buildCommit;
                    patched.hostName = info.hostName;
                    patched.gameName = info.gameName;
                    patched.mapName = info.mapName;
                    patched.mapTitle = info.mapTitle;
                    patched.mapSize = info.mapSize;
                    patched.mapWidth = info.mapWidth;
                    patched.mapHeight = info.mapHeight;
                    patched.mapCrc32 = info.mapCrc32;
                    patched.observers = info.observers;
                    patched.lockTeams = info.lockTeams;
                    patched.teamsTogether = info.teamsTogether;
                    patched.fullSharedControl = info.fullSharedControl;
                    patched.randomRaces = info.randomRaces;
                    patched.players = info.players;
                    patched.maxPlayers = info.maxPlayers;
                    patched.state = info.state;
                    patched.hostId = info.hostId;
                    patched.tcpPort = info.tcpPort;
                    patched.speed = info.speed;
                    patched.portrait = info.portrait;
                    patched.mapSha256 = info.mapSha256.clone();
                    patched.portrait = datagramPortrait.portrait;
                    // Keeps the old lastSeen, so portraits alone do not keep a game from expiring.
                    LanDiscovery$Found replacement = new LanDiscovery$Found(patched, existing.address, existing.lastSeen);
                    games.put(datagramPortrait.gameId, replacement);
                    if (listener != null) listener.onGameFound(replacement);
                }
            } else if (message instanceof LanCodec$GameGone) {
                long gameId = ((LanCodec$GameGone) message).gameId;
                // onGameLost fires only for a game that was actually tracked.
                if (games.remove(gameId) != null && listener != null) listener.onGameLost(gameId);
            }
        }
    }
}
