package com.normerel.zalsalix.networking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;

/**
 * The client of an online game host, over UDP: it joins the host's session and turns the game's
 * turn manager, so the game runs the turns that the host completes. Each datagram of the host is a
 * turn: its number, then the commands of each server slot (the slot, the commands' length and the
 * commands as {@link CPlayerCommandCodec} encodes them), which the game carries out for the slot's
 * player of the map when it takes the turn in.
 */
public class ZalsalixClient implements GameTurnManager {
	static final int MAX_DATAGRAM = 65507;
	private final DatagramSocket socket;
	private final War3MapViewer viewer;
	private final int[] serverSlotToMapSlot;
	private final ZalsalixClientWriter writer;
	private final Queue<byte[]> turns = new ConcurrentLinkedQueue<>();
	private int latestCompletedTurn = -1;

	public ZalsalixClient(final InetAddress host, final int port, final War3MapViewer viewer, final long sessionToken,
			final int[] serverSlotToMapSlot) throws IOException {
		this.socket = new DatagramSocket();
		this.socket.connect(host, port);
		this.viewer = viewer;
		this.serverSlotToMapSlot = serverSlotToMapSlot;
		this.writer = new ZalsalixClientWriter(this.socket, sessionToken);
		viewer.setGameTurnManager(this);
	}

	public ZalsalixClientWriter getWriter() {
		return this.writer;
	}

	/** Starts receiving the host's turns, until the socket closes. */
	public void startThread() {
		final Thread thread = new Thread(() -> {
			final byte[] buffer = new byte[MAX_DATAGRAM];
			while (!this.socket.isClosed()) {
				final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					this.socket.receive(packet);
					this.turns.add(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
				}
				catch (final IOException e) {
					if (!this.socket.isClosed()) {
						Log.error("Game host: " + e);
					}
				}
			}
		}, "game-host-client");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The turns that came are taken in one by one, the next only once the game has stepped past the
	 * last: so each turn's commands are carried out, in their order, at its own tick.
	 */
	@Override
	public int getLatestCompletedTurn() {
		byte[] turn;
		while (this.latestCompletedTurn < this.viewer.simulation.getGameTurnTick()
				&& (turn = this.turns.poll()) != null) {
			final ByteBuffer in = ByteBuffer.wrap(turn);
			final int number = in.getInt();
			if (number <= this.latestCompletedTurn) {
				continue;
			}
			while (in.hasRemaining()) {
				final int slot = this.serverSlotToMapSlot[in.getInt()];
				final byte[] commands = new byte[in.getShort() & 0xFFFF];
				in.get(commands);
				CPlayerCommandCodec.decode(commands, new CPlayerUnitOrderExecutor(this.viewer.simulation, slot));
			}
			this.latestCompletedTurn = number;
		}
		return this.latestCompletedTurn;
	}

	@Override
	public void turnCompleted(final int turnNumber) {
	}

	@Override
	public void framesSkipped(final float skippedFrames) {
	}
}
