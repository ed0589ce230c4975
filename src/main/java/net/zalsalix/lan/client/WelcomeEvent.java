/*
 * Passes a Welcome to the listener: kind 0 as onWelcome, any other kind as onLobby with the lobby
 * the Welcome carries.
 */
package net.zalsalix.lan.client;

import net.zalsalix.lan.protocol.LanMessages;

public final class WelcomeEvent implements Runnable {
	public final byte kind;
	public final LanClient owner;
	public final LanMessages.Welcome welcome;

	public WelcomeEvent(LanClient owner, LanMessages.Welcome welcome, byte kind) {
		this.kind = kind;
		this.owner = owner;
		this.welcome = welcome;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0 -> owner.listener.onWelcome(welcome);
			default -> owner.listener.onLobby(welcome.lobby);
		}
	}
}
