package net.zalsalix.lan.transport;

import java.util.Iterator;
import java.util.Map;

import net.zalsalix.lan.protocol.LanCodec$GameGone;
import net.zalsalix.lan.protocol.LanCodec$Search;
import net.zalsalix.lan.protocol.LanData$GameInfo;

/** Loop-thread tasks of {@link LanDiscovery}, selected by kind. */
public final class LanDiscovery$Task implements Runnable {
	public final byte kind;
	public final LanDiscovery discovery;

	public LanDiscovery$Task(LanDiscovery discovery, byte kind) {
		this.kind = kind;
		this.discovery = discovery;
	}

	@Override
	public void run() {
		LanDiscovery discovery = this.discovery;
		switch (kind) {
		case 0:
			discovery.closeOnLoop();
			break;
		case 1: {
			// Drops games not seen for 6s and re-arms every second while the socket is open.
			long now = LanLoop.nowMs();
			LanLoop loop = discovery.loop;
			// For example, a game last seen at 10000 is dropped by the first sweep after now
			// passes 16000.
			long deadline = now - 6000L;
			Iterator<Map.Entry<Long, LanDiscovery$Found>> iterator = discovery.games.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, LanDiscovery$Found> entry = iterator.next();
				if (entry.getValue().lastSeen < deadline) {
					// Removing through the iterator avoids ConcurrentModificationException during
					// the sweep.
					iterator.remove();
					if (discovery.listener != null) {
						discovery.listener.onGameLost(entry.getKey());
					}
				}
			}
			// Once the socket is closed, the sweep stops re-arming.
			if (discovery.channel != null) {
				discovery.expiryTimer = loop.schedule(1000, new LanDiscovery$Task(discovery, (byte) 1));
			}
			break;
		}
		case 2:
			discovery.broadcast(new LanCodec$Search(3));
			break;
		// Stops announcing and withdraws the game, but keeps the socket and the found games.
		case 3: {
			LanData$GameInfo announced = discovery.announced;
			if (announced != null) {
				discovery.broadcast(new LanCodec$GameGone(announced.gameId));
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
		default:
			discovery.closeOnLoop();
		}
	}
}
