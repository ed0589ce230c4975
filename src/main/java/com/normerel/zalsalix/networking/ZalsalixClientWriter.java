/*
 * Builds the datagrams that a client sends to its game host. Each write method appends one
 * message, a type byte and its payload, to one shared buffer, and send ships everything written so
 * far as a single packet and then empties the buffer.
 */
package com.normerel.zalsalix.networking;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;

/**
 * Writes the messages of a game host's client: joining the game with the session's token, and the
 * local player's commands ({@link CPlayerCommandCodec}); {@link #send} sends what was written as one
 * datagram.
 */
public class ZalsalixClientWriter {
	/**
	 * The type byte that opens each message, so the host can tell a join from a batch of commands.
	 */
	static final byte JOIN_GAME = 1;
	static final byte COMMANDS = 2;
	private final DatagramSocket socket;
	private final long sessionToken;
	/**
	 * Messages collect here until send. Together they may not pass MAX_DATAGRAM bytes, because a
	 * put past the buffer's end throws BufferOverflowException.
	 */
	private final ByteBuffer buffer = ByteBuffer.allocate(ZalsalixClient.MAX_DATAGRAM);
	private final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();

	ZalsalixClientWriter(final DatagramSocket socket, final long sessionToken) {
		this.socket = socket;
		this.sessionToken = sessionToken;
	}

	/** The player joins the game of the host's session. */
	public void joinGame() {
		// The join message is nine bytes: the type byte, then the token as eight big-endian bytes.
		this.buffer.put(JOIN_GAME).putLong(this.sessionToken);
	}

	/** Where the local player's commands are encoded; {@link #takeCommands} writes them. */
	public CPlayerCommandCodec.Encoder getEncoder() {
		return this.encoder;
	}

	/** Writes the commands encoded since the last time. */
	public void takeCommands() {
		final byte[] commands = this.encoder.take();
		// The two-byte length goes before the command bytes so the host can tell where this
		// message ends and the next one starts.
		this.buffer.put(COMMANDS).putShort((short) commands.length).put(commands);
	}

	/** Sends what was written to the host. */
	public void send() {
		try {
			// The packet names no address, so the socket must already be connected to the host.
			// Only the bytes before the buffer's position are sent.
			this.socket.send(new DatagramPacket(this.buffer.array(), this.buffer.position()));
		}
		catch (final IOException e) {
			throw new IllegalStateException("The game host cannot be reached", e);
		}
		finally {
			// The buffer is cleared even when the send fails, so the messages written are dropped
			// and never sent twice.
			this.buffer.clear();
		}
	}
}
