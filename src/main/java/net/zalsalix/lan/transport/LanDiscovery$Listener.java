package net.zalsalix.lan.transport;

/**
 * Both methods run on the loop thread. Closing clears games without calling onGameLost.
 */
public interface LanDiscovery$Listener {

	/** Called on the loop thread; re-announcements arrive as repeated finds. */
	void onGameFound(LanDiscovery$Found found);

	/** Expired after 6s of silence, or withdrawn by its host. */
	void onGameLost(long gameId);
}
