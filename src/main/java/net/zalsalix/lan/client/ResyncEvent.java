package net.zalsalix.lan.client;

/**
 * Delivers onResync with the kind and tick of the resync.
 */
public final class ResyncEvent implements Runnable {
	public final LanClient owner;
	public final short kind;
	public final int tick;

	public ResyncEvent(LanClient owner, int kind, int tick) {
		this.owner = owner;
		this.kind = (short) kind;
		this.tick = tick;
	}

	@Override
	public final void run() {
		owner.listener.onResync(kind, tick);
	}
}
