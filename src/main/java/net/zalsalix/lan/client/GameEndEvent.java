/*
 * Passes the host's game end reason, held as a short, to the listener's onGameEnd.
 */
package net.zalsalix.lan.client;

public final class GameEndEvent implements Runnable {
	public final LanClient owner;
	public final short reason;

	public GameEndEvent(LanClient owner, int reason) {
		this.owner = owner;
		this.reason = (short) reason;
	}

	@Override
	public final void run() {
		owner.listener.onGameEnd(reason);
	}
}
