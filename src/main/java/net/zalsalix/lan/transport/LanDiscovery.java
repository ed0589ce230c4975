/*
 * Runs LAN game discovery over one UDP socket driven by a single-threaded LanLoop: the public
 * methods post Call or Task objects to the loop, so the loop thread is where the socket, the
 * found-games map, the announced game and the timers are read and written. Opening (Call kind 0)
 * takes the network's discovery lock, binds a non-blocking socket, registers it for reads and
 * starts a one-second expiry task. onKey decodes incoming datagrams: it answers searches by
 * unicast, records or refreshes announced games, patches portraits and drops withdrawn games,
 * telling the listener of each change. closeOnLoop undoes everything in reverse: it withdraws,
 * cancels the timers, closes the socket and releases the lock.
 */
package net.zalsalix.lan.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.HashMap;
import java.util.List;

import net.zalsalix.lan.host.HostTask;
import net.zalsalix.lan.protocol.LanCodec;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanProtocolException;
import java.net.StandardSocketOptions;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.Iterator;
import java.util.Map;

/**
 * UDP discovery: broadcasts the announced game every 2s, answers searches directly and keeps the
 * games found by others, dropping those silent for 6s. While the socket is open it holds
 * {@link LanNetwork}'s discovery lock.
 */
public final class LanDiscovery implements LanLoop.Handler {

    public final LanLoop loop;
    public final LanNetwork network;
    public final int bindPort, targetPort;
    /**
     * Keyed by gameId and capped at 64 entries by onKey. Entries are replaced rather than mutated,
     * so a Found already handed to the listener keeps its values.
     */
    public final HashMap<Long, LanDiscovery.Found> games = new HashMap<>();
    /**
     * Set before the socket is bound, so both the failed-open path and closeOnLoop release the
     * lock, and only once.
     */
    public boolean lockHeld;

    /**
     * Null means closed. broadcast, announceTick, onKey and the expiry task all check it before
     * acting.
     */
    public DatagramChannel channel;
    public SelectionKey key;
    public LanDiscovery.Listener listener;

    /**
     * Null while nothing is announced. Its gameId is used to ignore our own announcements echoed
     * back by the broadcast.
     */
    public LanData.GameInfo announced;
    /**
     * Stopped by setting their cancelled flag and then nulling the field, so a stale timer is
     * never cancelled twice.
     */
    public LanLoop.Timer announceTimer, expiryTimer;

    public LanDiscovery(LanLoop loop, LanNetwork network) {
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
            // Blocks until the loop has run the open. Calling it again does nothing, because kind
            // 0 skips all work once a channel exists.
            loop.call(new LanDiscovery.Call(this, (byte) 0));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The listener hears of games found and lost, on the loop thread. */
    public void setListener(LanDiscovery.Listener listener) {
        this.listener = listener;
    }

    /** Forgets the games found so far and asks the network for games anew. Any thread. */
    public void search() {
        loop.run(() -> {
            // The listener gets no onGameLost for the cleared games; it only sees the games that
            // answer again.
            games.clear();
            broadcast(new LanCodec.Search(LanProtocol.PROTOCOL_VERSION));
        });
    }

    /** Asks the network for games, keeping those found so far. Any thread. */
    public void sendSearchOnly() {
        loop.run(new LanDiscovery.Task(this, (byte) 2));
    }

    /** Asks one host directly for its game; for hosts that broadcasts do not reach. Any thread. */
    public void probeAddress(InetAddress address) {
        loop.run(new HostTask(address, this, (byte) 24));
    }

    /** A copy of the games found and not yet lost. Waits for the loop. */
    @SuppressWarnings("unchecked")
    public List<LanDiscovery.Found> getGames() throws Exception {
        // Kind 1 falls into Call's default branch, which copies the values on the loop thread, so
        // the caller never iterates the live map.
        return (List<LanDiscovery.Found>) loop.call(new LanDiscovery.Call(this, (byte) 1));
    }

    /** Withdraws the announced game and closes the socket. Any thread. */
    public void close() {
        loop.run(this::closeOnLoop);
    }

    /**
     * Announces a game, or with {@code withdraw} stops announcing it while the socket stays open.
     * Loop thread.
     */
    public void announceOnLoop(LanData.GameInfo info, boolean withdraw) {
        if (withdraw) {
            new LanDiscovery.Task(this, (byte) 3).run();
            return;
        }
        new HostTask(info, this, (byte) 25).run();
    }

    // ---- loop-thread internals --------------------------------------------

    public void announceTick() {
        // Cleared first because this timer has just fired; a cancelled or finished timer must not
        // be left in the field.
        announceTimer = null;
        if (announced == null || channel == null) return;
        broadcast(new LanCodec.GameAnnounce(announced));
        broadcast(new LanCodec.GamePortrait(announced.gameId, announced.portrait));
        // Re-arms every 2000 ms, and each tick sends two datagrams to every broadcast address. The
        // chain stops once announced or channel becomes null.
        announceTimer = loop.schedule(2000, this::announceTick);
    }

    public void closeOnLoop() {
        // GameGone has to go out before the channel is closed, because broadcast does nothing
        // without a channel.
        if (announced != null) broadcast(new LanCodec.GameGone(announced.gameId));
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
                LanLog.warn("closing discovery socket", e);
            }
            channel = null;
        }
        if (lockHeld) {
            lockHeld = false;
            network.releaseDiscoveryLock();
        }
        // Cleared without onGameLost calls, as in search().
        games.clear();
    }

    public void broadcast(LanCodec.Datagram message) {
        // Quietly does nothing while closed, so callers need not check state.
        if (channel == null) return;
        byte[] datagram;
        try {
            datagram = LanCodec.encodeDatagram(message);
        } catch (LanProtocolException e) {
            LanLog.warn("cannot encode datagram", e);
            return;
        }
        // Encoded once and then sent to every broadcast address at targetPort. A fresh ByteBuffer
        // is wrapped per send because send consumes the buffer's remaining bytes. A failure on one
        // address is ignored so the others are still tried.
        for (InetAddress address : network.broadcastAddresses()) {
            try {
                channel.send(ByteBuffer.wrap(datagram), new InetSocketAddress(address, targetPort));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onKey(SelectionKey readyKey) throws IOException {
        // One 2048-byte buffer is reused for every packet; DatagramChannel.receive drops whatever
        // does not fit. Reading stops after 32 packets so one busy socket cannot hold the loop
        // thread, and any datagrams left keep the key readable.
        byte[] buffer = new byte[2048];
        for (int packets = 0; packets < 32 && channel != null; packets++) {
            ByteBuffer datagram = ByteBuffer.wrap(buffer);
            SocketAddress source = channel.receive(datagram);
            // A null source on a non-blocking channel means no datagram is waiting.
            if (source == null) return;
            InetSocketAddress from = (InetSocketAddress) source;
            // receive advances the position by the bytes it copied, so the position is the
            // datagram's length.
            int size = datagram.position();
            LanCodec.Datagram message;
            try {
                message = LanCodec.decodeDatagram(buffer, 0, size);
            } catch (LanProtocolException e) {
                continue; // undecodable datagram: ignore quietly
            }
            // The reply goes only to the asker, not to the whole network.
            if (message instanceof LanCodec.Search) {
                LanData.GameInfo game = announced;
                if (game != null) {
                    try {
                        // Both encodes share one try, so a failure encoding the announcement also
                        // skips the portrait.
                        byte[] announce = LanCodec.encodeDatagram(new LanCodec.GameAnnounce(game));
                        try {
                            channel.send(ByteBuffer.wrap(announce), from);
                        } catch (IOException ignored) {
                        }
                        byte[] portrait = LanCodec.encodeDatagram(new LanCodec.GamePortrait(game.gameId, game.portrait));
                        try {
                            channel.send(ByteBuffer.wrap(portrait), from);
                        } catch (IOException ignored) {
                        }
                    } catch (LanProtocolException e) {
                        LanLog.warn("cannot encode announcement", e);
                    }
                }
            } else if (message instanceof LanCodec.GameAnnounce) {
                LanData.GameInfo info = ((LanCodec.GameAnnounce) message).info;
                if (announced != null && info.gameId == announced.gameId) continue; // our own
                LanDiscovery.Found existing = games.get(info.gameId);
                // Known games are still refreshed when the map is full. For example, with 64
                // entries a 65th gameId is dropped until expiry frees a slot.
                if (existing == null && games.size() >= 64) continue;
                // The decoded info replaces the old object, so the portrait learned earlier is
                // copied onto it. lastSeen is then set to now.
                if (existing != null) info.portrait = existing.info.portrait; // keep the portrait
                LanDiscovery.Found found = new LanDiscovery.Found(info, from.getAddress(), LanLoop.nowMs());
                games.put(info.gameId, found);
                if (listener != null) listener.onGameFound(found);
            } else if (message instanceof LanCodec.GamePortrait) {
                LanCodec.GamePortrait datagramPortrait = (LanCodec.GamePortrait) message;
                LanDiscovery.Found existing = games.get(datagramPortrait.gameId);
                // Portraits for unknown games, and unchanged portraits, are ignored.
                if (existing != null && !datagramPortrait.portrait.equals(existing.info.portrait)) {
                    LanData.GameInfo info = existing.info;
                    // Copies into a new GameInfo instead of changing the shared one, so earlier
                    // Found objects stay as they were; mapSha256 is cloned for the same reason.
                    LanData.GameInfo patched = new LanData.GameInfo();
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
                    // Keeps the old lastSeen, so a portrait alone does not keep a game from
                    // expiring.
                    LanDiscovery.Found replacement = new LanDiscovery.Found(patched, existing.address, existing.lastSeen);
                    games.put(datagramPortrait.gameId, replacement);
                    if (listener != null) listener.onGameFound(replacement);
                }
            } else if (message instanceof LanCodec.GameGone) {
                long gameId = ((LanCodec.GameGone) message).gameId;
                // The listener hears only of games that were actually known.
                if (games.remove(gameId) != null && listener != null) listener.onGameLost(gameId);
            }
        }
    }

	/** A discovered game, the address it came from and when it was last seen. */
	public static final class Found {
		public final LanData.GameInfo info;
		public final InetAddress address;
		public final long lastSeen;

		public Found(LanData.GameInfo info, InetAddress address, long lastSeen) {
			this.info = info;
			this.address = address;
			this.lastSeen = lastSeen;
		}
	}

	public interface Listener {

		/** Called on the loop thread; re-announcements arrive as repeated finds. */
		void onGameFound(LanDiscovery.Found found);

		/** Expired after 6s of silence, or withdrawn by its host. */
		void onGameLost(long gameId);
	}

	/**
	 * Loop-thread calls of {@link LanDiscovery}: kind 0 opens the socket and starts the expiry timer,
	 * any other kind returns a copy of the found games.
	 */
	public static final class Call implements Callable<Object> {
		public final byte kind;
		public final LanDiscovery discovery;

		public Call(LanDiscovery discovery, byte kind) {
			this.kind = kind;
			this.discovery = discovery;
		}

		@Override
		public Object call() throws IOException {
			switch (kind) {
			case 0: {
				LanNetwork network = discovery.network;
				LanLoop loop = discovery.loop;
				// Opening twice is a no-op while a channel exists.
				if (discovery.channel == null) {
					// Locked before any socket exists. lockHeld records this so every exit path
					// below can release it.
					network.acquireDiscoveryLock();
					discovery.lockHeld = true;
					DatagramChannel socket = DatagramChannel.open();
					try {
						socket.setOption(StandardSocketOptions.SO_REUSEADDR, true);
						// Sending to broadcast addresses requires SO_BROADCAST.
						socket.setOption(StandardSocketOptions.SO_BROADCAST, true);
						socket.bind(new InetSocketAddress(discovery.bindPort));
						socket.configureBlocking(false);
						discovery.key = socket.register(loop.selector, SelectionKey.OP_READ, discovery);
					} catch (IOException e) {
						// The failed socket is closed and the lock released, so a later open()
						// starts from nothing.
						socket.close();
						if (discovery.lockHeld) {
							discovery.lockHeld = false;
							network.releaseDiscoveryLock();
						}
						throw e;
					}
					// Assigned only after every step has succeeded, which keeps channel == null
					// meaning "not open".
					discovery.channel = socket;
					loop.run(new HostTask(loop, new LanDiscovery.Task(discovery, (byte) 0), (byte) 26));
					// The first expiry check runs one second after opening; Task kind 1 re-arms
					// itself.
					discovery.expiryTimer = loop.schedule(1000, new LanDiscovery.Task(discovery, (byte) 1));
				}
				return null;
			}
			default:
				return new ArrayList<>(discovery.games.values());
			}
		}
	}

	/** Loop-thread tasks of {@link LanDiscovery}, selected by kind. */
	public static final class Task implements Runnable {
		public final byte kind;
		public final LanDiscovery discovery;

		public Task(LanDiscovery discovery, byte kind) {
			this.kind = kind;
			this.discovery = discovery;
		}

		@Override
		public void run() {
			switch (kind) {
			case 0:
				discovery.closeOnLoop();
				break;
			case 1: {
				// Drops games not seen for 6s and re-arms every second while the socket is open.
				long now = LanLoop.nowMs();
				LanLoop loop = discovery.loop;
				// Entries older than six seconds go. For example, at now = 10000 the deadline is
				// 4000: lastSeen 3999 is removed and 4000 is kept.
				long deadline = now - 6000L;
				Iterator<Map.Entry<Long, LanDiscovery.Found>> iterator = discovery.games.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Long, LanDiscovery.Found> entry = iterator.next();
					if (entry.getValue().lastSeen < deadline) {
						// Removed through the iterator, which avoids a
						// ConcurrentModificationException while walking the map.
						iterator.remove();
						if (discovery.listener != null) {
							discovery.listener.onGameLost(entry.getKey());
						}
					}
				}
				// Re-arms only while open, so the chain ends after closeOnLoop.
				if (discovery.channel != null) {
					discovery.expiryTimer = loop.schedule(1000, new Task(discovery, (byte) 1));
				}
				break;
			}
			case 2:
				discovery.broadcast(new LanCodec.Search(LanProtocol.PROTOCOL_VERSION));
				break;
			case 3: {
				// Withdraws the game but leaves the socket, the found games and the expiry timer
				// running.
				LanData.GameInfo announced = discovery.announced;
				if (announced != null) {
					discovery.broadcast(new LanCodec.GameGone(announced.gameId));
				}
				discovery.announced = null;
				if (discovery.announceTimer != null) {
					discovery.announceTimer.cancelled = true;
					discovery.announceTimer = null;
				}
				break;
			}
			case 4:
				discovery.announceTick();
				break;
			// Kinds 0 and every unlisted kind close discovery.
			default:
				discovery.closeOnLoop();
			}
		}
	}
}
