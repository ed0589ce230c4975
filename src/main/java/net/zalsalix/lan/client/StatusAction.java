/*
 * Applies one status change: the ready flag, the paused state of the simulation, or leaving.
 */
package net.zalsalix.lan.client;

import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.transport.LanConnection;

public final class StatusAction implements Runnable {
	private static final byte READY = 0;
	private static final byte SIM_PAUSED = 1;
	private static final byte LEAVE = 2;

	public final byte kind;
	public final LanClient owner;
	public final boolean ready;

	/**
	 * This constructor always builds a leave; a nonzero flag is sent as Leave(1).
	 */
	public StatusAction(LanClient owner, int flag) {
		this.kind = LEAVE;
		this.owner = owner;
		this.ready = flag != 0;
	}

	public StatusAction(LanClient owner, boolean ready, byte kind) {
		this.kind = kind;
		this.owner = owner;
		this.ready = ready;
	}

	@Override
	public final void run() {
		switch (kind) {
			case READY -> {
				// Nobody may declare ready before the map is here.
				if (!ready || owner.config.mapIndex == null || owner.mapState == 3) {
					// Unready always goes out; ready only without a map index or once mapState is
					// 3.
					owner.send(new LanMessages.Ready(ready));
				}
			}
			// While this is set, reconnected sends AppState(2) after a reconnect.
			case SIM_PAUSED -> owner.simPausedNow = ready;
			default -> {
				// leaving makes onClosed report "left" and stops any retry.
				owner.leaving = true;
				LanConnection c = owner.conn;
				if (c != null) {
					c.send(new LanMessages.Leave(ready ? 1 : 0));
					owner.conn.closeAfterFlush("left");
				}
			}
		}
	}
}
