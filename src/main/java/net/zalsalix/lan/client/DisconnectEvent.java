/*
 * Delivers the end of a session to the listener: kind 1 as onKicked with the host's reason, any
 * other kind as onDisconnected.
 */
package net.zalsalix.lan.client;

public final class DisconnectEvent implements Runnable {
	public final byte kind;
	public final LanClient owner;
	public final String told;

	public DisconnectEvent(LanClient owner, String told, byte kind) {
		this.kind = kind;
		this.owner = owner;
		this.told = told;
	}

	@Override
	public final void run() {
		String s = told;
		switch (kind) {
			case 0 -> owner.listener.onDisconnected(s);
			case 1 -> owner.listener.onKicked(s);
			default -> owner.listener.onDisconnected(s);
		}
	}
}
