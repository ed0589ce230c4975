package net.zalsalix.lan.client;

import java.io.File;
import java.util.List;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.protocol.LanData$LagEntry;
import net.zalsalix.lan.protocol.LanData$MapInfo;
import net.zalsalix.lan.protocol.LanData$TurnData;
import net.zalsalix.lan.protocol.LanMessages$Chat;
import net.zalsalix.lan.protocol.LanMessages$Desync;
import net.zalsalix.lan.protocol.LanMessages$LobbyState;
import net.zalsalix.lan.protocol.LanMessages$Reject;
import net.zalsalix.lan.protocol.LanMessages$Welcome;

/** Session events. They run on {@link LanClient$Config#events}, or on the loop thread if that is null. */
public abstract class LanClient$Listener {
	/**
	 * Every callback defaults to doing nothing. This one follows the CaughtUp message and the
	 * resend of pending commands.
	 */
	public void onCaughtUp() {}

	public void onChat(LanMessages$Chat chat) {}

	public void onCountdown(int seconds) {}

	public void onCountdownCancel() {}

	public void onDesync(LanMessages$Desync desync) {}

	/**
	 * The reason is "left" when this client was leaving.
	 */
	public void onDisconnected(String reason) {}

	public void onGameEnd(int reason) {}

	public void onGo() {}

	public void onHostChanged(int newHost, int tick) {}

	public void onKicked(String reason) {}

	public void onLag(List<LanData$LagEntry> entries) {}

	public void onLagEnd() {}

	public void onLoadProgress(int state, int crc) {}

	public void onLobby(LanMessages$LobbyState lobby) {}

	/**
	 * Also called with received equal to total once a map has loaded.
	 */
	public void onMapProgress(long received, int total) {}

	public void onMapState(int state, LanData$MapInfo map, File file, int failure) {}

	/**
	 * Once per migration, when the search for a new host begins.
	 */
	public void onMigrating() {}

	public void onPlayerState(int state, int participant) {}

	public void onPromoted(LanHost host) {}

	/**
	 * Once per reconnect window, when the connection is back.
	 */
	public void onReconnected() {}

	/**
	 * When the first drop opens a reconnect window.
	 */
	public void onReconnecting() {}

	public void onReject(LanMessages$Reject reject) {}

	public void onRejoin(LanGameSetup setup, int totalTurns, int totalSteps) {}

	public void onResync(int kind, int tick) {}

	public void onStart(LanGameSetup setup) {}

	public void onTurn(LanData$TurnData turn) {}

	/**
	 * Not repeated for a rejoin inside a reconnect window.
	 */
	public void onWelcome(LanMessages$Welcome welcome) {}
}
