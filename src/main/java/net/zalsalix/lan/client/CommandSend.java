package net.zalsalix.lan.client;

import net.zalsalix.lan.protocol.LanMessages;

public final class CommandSend implements Runnable {
	public final LanClient owner;
	public final int seq;
	public final byte[] data;

	public CommandSend(LanClient owner, int seq, byte[] data) {
		this.owner = owner;
		this.seq = seq;
		this.data = data;
	}

	@Override
	public final void run() {
		// Kept until a turn carries it, so it can be resent after a reconnect.
		owner.pending.put(seq, data);
		// Sent at once only when welcomed, in game and not catching up; otherwise it waits for the
		// resend in finishCatchUp.
		if (owner.conn != null && owner.welcomed && owner.inGame && !owner.catchingUp) {
			owner.conn.send(new LanMessages.Cmd(seq, data));
		}
	}
}
